/*
 * Shared UI helpers. Static methods check URL and email text, split a seconds count into hour,
 * minute and second parts for plain and grey HTML time strings, wrap HTML parsing, check that an
 * intent resolves and play a circular reveal on a window. The instance part ties a layout listener
 * to a container view. On each layout pass it copies the container's measured height into the
 * bottom margin of the view tagged GoogleWatermark, and the same instance must later remove that
 * listener.
 */
package org.ta.easy.utils;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.ta.easy.R;

public class UIUtil {
    // URL Addresses RegExps
    private static final String URL_REGEX = "^(ht|f)tp(s?)\\:\\/\\/[0-9a-zA-Z]([-.\\w]*[0-9a-zA-Z])*(:(0-9)*)*(\\/?)([a-zA-Z0-9\\-\\.\\?\\,\\:\\'\\/\\\\\\+=&;%\\$#_]*)?$";
    private static final Pattern URL_PATTERN = Pattern.compile(URL_REGEX);
    // Email addresses RegExps
    private static final String EMAIL_REGEX = "^[A-Za-z0-9._%'-]+@[A-Za-z0-9.-]+\\.[a-zA-Z]{2,4}$";
    // Credit card number regular expression
    private static final String CREDITCARD_REGEX = "^(\\d{4}[- ]?){3}\\d{4}$";
    // An IPv4 address regular expression
    private static final String IPADDRESS_REGEX = "^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$";
    // Safe strings
    private static final String SAFESTRING_REGEX = "^[.\\p{Alnum}\\p{Space}]{0,1024}$";
    // Social Security number
    private static final String SSN_REGEX = "^(?!000)([0-6]\\d{2}|7([0-6]\\d|7[012]))([ -]?)(?!00)\\d\\d\\3(?!0000)\\d{4}$";

    // listener registered by addViewTreeObserver, kept so it can be removed again
    private ViewTreeObserver.OnGlobalLayoutListener mContainerListener;

    public static boolean isValidURL(String url) {
        if (TextUtils.isEmpty(url))
            return false;
        // Uses the class's own pattern over the whole string, so only http, https, ftp or ftps
        // addresses pass; the CharSequence overload uses the platform web URL pattern instead.
        return URL_PATTERN.matcher(url).matches();
    }

    public static boolean isValidURL(CharSequence url) {
        if (TextUtils.isEmpty(url))
            return false;
        return Patterns.WEB_URL.matcher(url).matches();
    }

    public static boolean isValidEmail(CharSequence email) {
        if (TextUtils.isEmpty(email))
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns {hours, minutes, seconds} indexed by TIME; for 3725 seconds the hours are 1, the
     * remaining 125000 ms give 2 minutes and 125 % 60 = 5 seconds. Hours are not capped at 24.
     */
    private static long[] parsingTime(long seconds) {
        long[] result = new long[3];
        long time = seconds * 1000; // millisecond
        result[TIME.HOUR] = TimeUnit.MILLISECONDS.toHours(time);
        time = time - TimeUnit.HOURS.toMillis(result[TIME.HOUR]);
        result[TIME.MINUTES] = TimeUnit.MILLISECONDS.toMinutes(time) % TimeUnit.HOURS.toMinutes(1);
        result[TIME.SECONDS] = TimeUnit.MILLISECONDS.toSeconds(time) % TimeUnit.MINUTES.toSeconds(1);
        return result;
    }

    public static String getFormattedTimeZoneDate(long timeInMilliseconds) {
        TimeZone tz = TimeZone.getDefault();
        Calendar calendar = Calendar.getInstance(tz, Locale.getDefault());
        // The argument is multiplied by 1000, so it is read as seconds since the epoch, then
        // printed in the default time zone and locale.
        calendar.setTimeInMillis(timeInMilliseconds * 1000);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(calendar.getTime());
    }

    public static String getFormattedTime (String format, long timeInSeconds) {
        long[] _parsings = parsingTime(timeInSeconds);
        // Only hours and minutes are passed, so format needs two long specifiers; "%02d:%02d"
        // gives "01:02" for 3725 seconds.
        return String.format(Locale.getDefault(), format, _parsings[TIME.HOUR], _parsings[TIME.MINUTES]);
    }

    public static Spanned getFormattedDistanceMeasureHTML(@NonNull Context context, double result, String measure) {
        // Masking with 0x00ffffff drops the alpha byte, so only the RGB part is written as hex
        // after the #.
        String hex = "#" + Integer.toHexString(context.getResources().getColor(R.color.greyLight) & 0x00ffffff);
        // The double goes through %s, so it prints in its Double.toString form, such as 2.5,
        // followed by the measure word in grey.
        return fromHtml(String.format(Locale.getDefault(),"%2$s<font color=%1$s>%3$s</font>",
                hex, result, measure));
    }

    public static Spanned getFormattedTimeHTML (@NonNull Context context, long timeInSeconds) {
        long[] _parsings = parsingTime(timeInSeconds);
        String hex = "#" + Integer.toHexString(context.getResources().getColor(R.color.greyLight) & 0x00ffffff);

        String hour = context.getString(R.string.hour);
        String minutes = context.getString(R.string.minutes);
        String seconds = context.getString(R.string.seconds);

        // Shows the two largest units present: hours and minutes when there are hours, else
        // minutes and seconds, else seconds only; 3725 gives 1 hour 2 minutes, 125 gives 2 minutes
        // 5 seconds, and 0 gives 0 seconds.
        if (_parsings[TIME.HOUR] > 0)
            return fromHtml(String.format(Locale.getDefault(),
                    "%2$d<font color=%1$s>%3$s</font></b>%4$d<font color=%1$s>%5$s</font>",
                    hex, _parsings[TIME.HOUR], hour, _parsings[TIME.MINUTES], minutes));

        if (_parsings[TIME.MINUTES] > 0)
            return fromHtml(String.format(Locale.getDefault(),
                    "%2$d<font color=%1$s>%3$s</font></b>%4$d<font color=%1$s>%5$s</font>",
                    hex, _parsings[TIME.MINUTES], minutes, _parsings[TIME.SECONDS], seconds));

        return fromHtml(String.format(Locale.getDefault(),"%2$d<font color=%1$s>%3$s</font>",
                hex, _parsings[TIME.SECONDS], seconds));
    }

    public static Spanned fromHtml(String html) {
        // From Android N the overload with a mode flag is used; older versions only have the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(html);
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept the default category, which
        // implicit startActivity calls need; isAvailable below does the same check.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static void revealAnimDialog(View activator, Window window, boolean flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && window != null) {
            View decorView = window.getDecorView();
            // The decor view's diagonal covers the whole window from any centre inside it;
            // 1080x1920 gives 2202.
            int finalRadius = (int) Math.hypot(decorView.getWidth(), decorView.getHeight());
            // The centre is the activator's horizontal middle and 56 px below its bottom edge, in
            // the parent coordinates that getX and getY report.
            int cx = (int) (activator.getX() + (activator.getWidth() / 2));
            int cy = (int) activator.getY() + activator.getHeight() + 56;

            Animator anim;
            // true grows the circle from 60 px to full size; false shrinks it back to 60 px. Below
            // Lollipop or without a window nothing runs.
            if (flag) {
                anim =
                    ViewAnimationUtils.createCircularReveal(decorView, cx, cy, 60, finalRadius);
            } else {
                anim =
                    ViewAnimationUtils.createCircularReveal(decorView, cx, cy, finalRadius, 60);
            }
            anim.setDuration(500);
            anim.start();
        }
    }

    private void setNextGoogleWatermarkPosition(Activity activity, int offset) {
        // A zero height, as before the container is laid out, leaves the margin unchanged.
        if (offset > 0) // if next position exists
        {
            LinearLayout parent = activity.findViewById(R.id.mapcontainergoogle);
            if (parent != null) {
                View watermark = parent.findViewWithTag("GoogleWatermark");
                if (watermark != null) {
                    // The watermark must sit in a RelativeLayout; other layout params make this
                    // cast throw ClassCastException.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) watermark.getLayoutParams();
                    params.bottomMargin = offset;
                    watermark.setLayoutParams(params);
                }
            }
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener getContainerViewTreeObserver(Activity activity, final View container) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every global layout pass, so the margin follows the container's height
                // as it changes.
                int height = container.getMeasuredHeight();
                setNextGoogleWatermarkPosition(activity, height);
            }
        };
    }

    public void addViewTreeObserver (Activity activity, View container) {
        if (container != null) {
            // Only the latest listener is kept, so call removeViewTreeObserver before adding one
            // for another container.
            mContainerListener = getContainerViewTreeObserver(activity, container);
            container.getViewTreeObserver().addOnGlobalLayoutListener(mContainerListener);
        }
    }

    public void removeViewTreeObserver (Activity activity, View container) {
        if (container != null && mContainerListener != null) {
            // Before Jelly Bean the method had the older name. Clearing the field makes a second
            // removal do nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                container.getViewTreeObserver().removeGlobalOnLayoutListener(mContainerListener);
            }
            else {
                container.getViewTreeObserver().removeOnGlobalLayoutListener(mContainerListener);
            }
            mContainerListener = null;
        }
    }

    /**
     * Index constants for the array that parsingTime returns.
     */
    private class TIME {
        static final int HOUR = 0;
        static final int MINUTES = 1;
        static final int SECONDS = 2;
    }

    public static boolean isAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
