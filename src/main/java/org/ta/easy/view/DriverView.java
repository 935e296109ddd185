/*
 * Card inflated from the car-confirm layout that shows a driver's name, car model, colour, plate
 * number and call sign. It exposes the driver and car photo views so callers can load images into
 * them. Filling the card starts a timer that flips it over repeatedly, and detaching the card from
 * its window cancels that timer.
 */
package org.ta.easy.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.wajahatkarim3.easyflipview.EasyFlipView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;
import org.ta.easy.view.widget.AutoScrollableTextView;

public class DriverView extends LinearLayout {

    /**
     * At most one timer is live: setAutoFlip cancels the old one before creating a new one, and
     * detaching cancels it.
     */
    private Timer mFlipTimer;

    public DriverView(Context context) {
        this(context, null);
    }

    public DriverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Inflates the layout into this view, so the findViewById lookups below search its
        // children.
        inflate(getContext(), R.layout.dialog_car_confirm, this);
    }

    /**
     * driver must not be null. Each call replaces the flip timer.
     */
    public void setDriverInfo(Driver driver) {
        ((AutoScrollableTextView) findViewById(R.id.driver)).setText(driver.getDriverName());
        ((TextView) findViewById(R.id.model)).setText(driver.getModelCar());
        ((TextView) findViewById(R.id.color)).setText(driver.getColor());
        ((TextView) findViewById(R.id.number)).setText(driver.getNumber());
        ((TextView) findViewById(R.id.call_number)).setText(driver.getCallsign());
        // R.id.flip_view must resolve to an EasyFlipView, because the view found here is passed
        // straight to setAutoFlip.
        setAutoFlip(findViewById(R.id.flip_view));
    }

    public CircleImageView viewDriverPhoto() {
        return findViewById(R.id.photo_driver);
    }

    public CircleImageView viewCarPhoto() {
        return findViewById(R.id.photo_car);
    }

    /**
     * TimerTask runs on a background thread, so each flip is posted to the main looper. The first
     * flip is immediate, then one every 4500 ms, until the view leaves its window.
     */
    private void setAutoFlip(final EasyFlipView view) {
        if (mFlipTimer != null) mFlipTimer.cancel();
        mFlipTimer = new Timer();
        mFlipTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        view.flipTheView(true);
                    }
                });
            }
        }, 0, 4500);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling the timer stops its background thread from posting flips to a view that is no
        // longer attached. Flipping does not resume on reattach until setDriverInfo is called
        // again.
        if (mFlipTimer != null) mFlipTimer.cancel();
    }
}
