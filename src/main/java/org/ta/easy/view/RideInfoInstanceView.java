/*
 * Fills a ride-details screen from one History record. The constructor looks up every widget in
 * the activity's current layout. updateInfo then writes the driver title, the driver and car
 * photos, the date and time, the ride and waiting durations, the distance, the route addresses,
 * the price and the currency. The two photos sit on the faces of a flip view. updateInfo starts a
 * Timer whose task flips that view over and over, posting each flip to the main thread through
 * mHandler. The Timer stops itself once the activity is destroyed, and each updateInfo call
 * cancels the previous Timer first.
 */
package org.ta.easy.view;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.wajahatkarim3.easyflipview.EasyFlipView;

import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.UIUtil;

/**
 * Extends ContextWrapper around the activity's base context, so getString and
 * getApplicationContext work without a separate Context field.
 */
public class RideInfoInstanceView extends ContextWrapper {

    /**
     * Bound to the main looper because the Timer runs its task on its own background thread, and
     * views may only be changed on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private Timer mTimer;

    private ImageView mPhotoDriver;
    private ImageView mPhotoCar;
    private TextView  mDriverTitle;
    private TextView  mHistoryDate;
    private TextView  mHistoryTime;
    private TextView  mAddressStart;
    private TextView  mAddressFinish;
    private TextView  mCost;
    private TextView  mCostCurrency;
    private EasyFlipView mProfileImage;
    private TextView  mTimeRide;
    private TextView  mLength;
    private TextView  mTimeWait;

    /**
     * The activity's content view must already be set; otherwise each findViewById returns null
     * and later calls on these fields fail.
     */
    public RideInfoInstanceView(Activity activity) {
        super(activity.getBaseContext());
        mActivity = activity;
        mPhotoDriver    = activity.findViewById(R.id.photo_driver);
        mPhotoCar       = activity.findViewById(R.id.photo_car);
        mDriverTitle    = activity.findViewById(R.id.driver_title);
        mHistoryDate    = activity.findViewById(R.id.history_date);
        mHistoryTime    = activity.findViewById(R.id.history_time);
        mAddressStart   = activity.findViewById(R.id.history_address_start);
        mAddressFinish  = activity.findViewById(R.id.history_address_finish);
        mCost           = activity.findViewById(R.id.history_address_cost);
        mCostCurrency   = activity.findViewById(R.id.history_address_cost_currency);
        mProfileImage   = activity.findViewById(R.id.profile_image);
        mTimeRide       = activity.findViewById(R.id.ride_value);
        mLength         = activity.findViewById(R.id.order_lenght);
        mTimeWait       = activity.findViewById(R.id.waiting_value);
    }

    private void setDriverAvatar(String... stringUrl){
        // With the two URLs updateInfo passes, the avatar block is hidden only when both are null.
        // Otherwise both loads run, each scaled to fit inside 200 by 200 with its own drawable
        // shown while loading and on error.
        if(stringUrl.length > 0 && (stringUrl[0] != null || stringUrl[1] != null)) {
            Glide.with(getApplicationContext())
                    .load(stringUrl[0])
                    .apply(new RequestOptions()
                            .override(200,200)
                            .centerInside()
                            .error(R.drawable.ic_user)
                            .placeholder(R.drawable.ic_user))
                    .into(mPhotoDriver);
            Glide.with(getApplicationContext())
                    .load(stringUrl[1])
                    .apply(new RequestOptions()
                            .override(200,200)
                            .centerInside()
                            .error(R.drawable.title_car_taxi_list)
                            .placeholder(R.drawable.title_car_taxi_list))
                    .into(mPhotoCar);
        } else mProfileImage.setVisibility(View.GONE);
    }

    private void setDriverTitle(String auto, String gosNumber) {
        // A value counts as missing when it is null, empty or the literal text "null", and the
        // not_found string takes its place. For example, auto "A" with a null number gives "A, "
        // followed by that string.
        String aut = ( auto    != null && !auto.isEmpty() && !auto.equals("null") ?    auto : getString(R.string.not_found));
        String gos = (gosNumber != null && !gosNumber.isEmpty() && !gosNumber.equals("null") ? gosNumber : getString(R.string.not_found));
        mDriverTitle.setText(String.format("%s, %s", aut, gos));
    }

    /**
     * The flip takes 140 ms and starts at once, then repeats every 4500 ms until the activity is
     * destroyed. Each call replaces the Timer.
     */
    private void setFlippeble(){
        mProfileImage.setFlipDuration(140);
        if (mTimer != null) mTimer.cancel();
        mTimer =  new Timer() ;
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked on each tick so the timer cancels itself instead of posting flips for a
                // destroyed activity.
                if (mActivity.isDestroyed()) {
                    mTimer.cancel();
                    return;
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProfileImage.flipTheView(true);
                    }
                });
            }
        },0, 4500);
    }

    public void updateInfo(History history){
        setDriverTitle(   history.getAuto(), history.getGosNumber());
        setDriverAvatar(  TaxiService.getInstance().getUrlString( history.getImgDriver()),
                TaxiService.getInstance().getUrlString( history.getImgAuto()));
        setFlippeble();

        // getDate must hold at least three pieces separated by "-". Only the second and third are
        // shown, so "a-b-c" becomes "b/c".
        String month = history.getDate().split("-")[1];
        String date = history.getDate().split("-")[2];
        mHistoryDate.setText(String.format("%s/%s", month, date));
        // Only the text before the first "-" in the time is shown.
        mHistoryTime.setText(history.getTime().split("-")[0]);

        mTimeRide.setText(UIUtil.getFormattedTimeHTML(getBaseContext(), history.getGeneralTime()), TextView.BufferType.SPANNABLE);
        mTimeWait.setText(UIUtil.getFormattedTimeHTML(getBaseContext(), history.getWaitingTime()), TextView.BufferType.SPANNABLE);
        mLength.setText(String.format("%s%s", history.getDistance(), TaxiService.getInstance().getMeasure(getBaseContext())));
        // This setText replaces the text from the previous one, so the distance shown comes from
        // the HTML formatter.
        mLength.setText(UIUtil.getFormattedDistanceMeasureHTML(getBaseContext(), history.getDistance(), TaxiService.getInstance().getMeasure(getBaseContext())));

        // The address views change only when the route has at least one point; otherwise both keep
        // whatever text they had.
        if(history.getRoads() != null && history.getRoads().size() > 0) {
            AddressPush heading = history.getRoads().get(0);
            AddressPush finish = null;
            if(history.getRoads().size() - 1 >= 0) finish = history.getRoads().get(history.getRoads().size() - 1);
            // The first and last points are compared with equals. A route whose ends are equal,
            // including a one-point route, shows one address and clears the finish line.
            if(finish != null && !finish.equals(heading)) {
                // In the two-address case the start line ends with " -". getStreet() must be
                // non-null here.
                mAddressStart.setText(String.format("%s %s %s -", heading.getStreet().toLowerCase(),  heading.getHouse(), heading.getEntrance()));
                mAddressFinish.setText(String.format("%s %s %s", finish.getStreet().toLowerCase(),  finish.getHouse(), finish.getEntrance()));
            } else {
            mAddressStart.setText(String.format("%s %s %s", heading.getStreet().toLowerCase(),  heading.getHouse(), heading.getEntrance()));
            mAddressFinish.setText("");
            }
        }

        mCost.setText(String.valueOf(history.getPrice()));
        mCostCurrency.setText(TaxiService.getInstance().getCurrency());
    }
}
