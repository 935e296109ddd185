/*
 * Turns an HTML string into link text for a text view: the HTML is parsed and appended to this
 * builder, every URL span in it is swapped for a clickable span over the same range, and the text
 * view then shows the builder with link movement enabled. A tap on a link is forwarded to the
 * listener with the original URL span, so the listener decides what opening a link means.
 */
package org.ta.easy.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

public class SpannableUrl extends SpannableStringBuilder {
    public OnLinkClickListener mListener;

    public SpannableUrl(OnLinkClickListener listener) {
        mListener = listener;
    }

    /**
     * Start, end and flags are read first because once removeSpan runs, the URL span no longer
     * reports a position.
     */
    private void makeLinkClickable(final URLSpan span) {
        int start = getSpanStart(span);
        int end = getSpanEnd(span);
        int flags = getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onClick(span);
                }
            }
        };
        setSpan(clickable, start, end, flags);
        // remove old span
        removeSpan(span);
    }

    public void setTextUrlLink(AppCompatTextView textView, String text) {
        CharSequence sequence = Html.fromHtml(text);

        append(sequence);

        URLSpan[] urls = getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(span);
        }
        textView.setText(this);
        // Without this movement method the text view does not pass touches to clickable spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setTextUrlLink(Activity activity, int viewId, int originString) {
        View view = activity.findViewById(viewId);
        // A missing view, or a view of another type, leaves the screen untouched.
        if (view instanceof AppCompatTextView) {
            setTextUrlLink((AppCompatTextView)view, activity.getString(originString));
        }
    }

    public void setTextUrlLink(AppCompatTextView textView, int originString) {
        Context context = textView.getContext();
        setTextUrlLink(textView, context.getString(originString));
    }

    public interface OnLinkClickListener {
        void onClick(URLSpan span);
    }
}
