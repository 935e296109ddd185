/*
 * A numeric stepper inflated from dialog_propose_price. The plus and minus buttons move a float
 * value by mIncrease while keeping it between mMin and mMax. The value is shown through a
 * TextFormatter whose output is parsed as HTML. A tap steps once through the click listener. A
 * long press sets an auto flag and starts RptUpdater, which keeps stepping every 100 ms until the
 * touch listener clears the flag on release or cancel, or until a step reaches a limit.
 */
package org.ta.easy.view;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.ta.easy.R;

public class SwitchPriceView extends LinearLayout {

    protected float mMin = 0;
    protected float mMax = Float.MAX_VALUE;
    protected float mIncrease = 1;

    private float    mCurrentValue = 0.0f;
    private TextView mTextValue;
    private TextFormatter textFormatter = new LocalFormatter();

    private Handler repeatUpdateHandler = new Handler();
    private boolean mAutoIncrement = false;
    private boolean mAutoDecrement = false;

    public SwitchPriceView(Context context) {
        this(context, null);
    }

    public SwitchPriceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.dialog_propose_price, this);
        mTextValue = findViewById(R.id.value);

        // The same listener types serve both buttons and tell them apart by view id.
        findViewById(R.id.plus).setOnClickListener(getButtonsLister());
        findViewById(R.id.minus).setOnClickListener(getButtonsLister());

        findViewById(R.id.plus).setOnLongClickListener(getButtonHoldListener());
        findViewById(R.id.minus).setOnLongClickListener(getButtonHoldListener());

        findViewById(R.id.plus).setOnTouchListener(getButtonTouchListener());
        findViewById(R.id.minus).setOnTouchListener(getButtonTouchListener());
    }

    private OnClickListener getButtonsLister() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                getIncrease(id);
            }
        };
    }

    private View.OnLongClickListener getButtonHoldListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                switch (v.getId()) {
                    case R.id.plus:
                        mAutoIncrement = true;
                        repeatUpdateHandler.post( new RptUpdater() );
                        break;
                    case R.id.minus:
                        mAutoDecrement = true;
                        repeatUpdateHandler.post( new RptUpdater() );
                        break;
                }
                return false;
            }
        };
    }

    private OnTouchListener getButtonTouchListener() {
        return new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Release or cancel only clears the flag; the pending RptUpdater sees the cleared
                // flag on its next run and stops reposting. Returning false lets the normal click
                // and long-press handling go on.
                if( (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)) {
                    switch (v.getId()) {
                        case R.id.plus:
                            mAutoIncrement = false;
                            break;
                        case R.id.minus:
                            mAutoDecrement = false;
                            break;
                    }
                }
                return false;
            }
        };
    }

    public void setMax(float mMax) {
        this.mMax = mMax;
    }

    public void setMin(float mMin) {
        this.mMin = mMin;
    }

    /**
     * Stores the value without range checks and without updating which buttons are enabled.
     */
    public void setCurrentValue(float mCurrentValue) {
        this.mCurrentValue = mCurrentValue;
        mTextValue.setText(Html.fromHtml(formatValue(this.mCurrentValue)), TextView.BufferType.SPANNABLE);
    }

    public void setIncrease(float mIncrease) {
        this.mIncrease = mIncrease;
    }

    public float getCurrentValue() {
        return mCurrentValue;
    }

    public void setTextFormatter(TextFormatter textFormatter) {
        this.textFormatter = textFormatter;
    }

    private String formatValue(float value){
        return textFormatter.format(value);
    }

    private void getIncrease(int v) {
        float mNewValue = mCurrentValue;
        // A value already outside min..max, for example one set through setCurrentValue, makes
        // every step return with no change.
        if(mCurrentValue < mMin || mCurrentValue > mMax) return;

        switch (v){
            case R.id.plus:
                // Past a limit the value is clamped and auto-repeat stops. For example, value 9
                // with increase 2 and max 10 gives 10 rather than 11, and the plus button is then
                // disabled below.
                if(mCurrentValue + mIncrease <= mMax) mNewValue = mCurrentValue + mIncrease;
                else if( mCurrentValue + mIncrease > mMax) {
                    mAutoIncrement = false;
                    mNewValue = mMax;
                }
                break;
            case R.id.minus:
                if(mCurrentValue - mIncrease >= mMin) mNewValue = mCurrentValue - mIncrease;
                else if( mCurrentValue - mIncrease < mMin) {
                    mAutoDecrement = false;
                    mNewValue = mMin;
                }
                break;
        }
        mCurrentValue = mNewValue;

        mTextValue.setText(Html.fromHtml(formatValue(mCurrentValue)), TextView.BufferType.SPANNABLE);
        // Enabled states use exact float equality with the limits. This matches after clamping
        // because the limit itself is assigned.
        findViewById(R.id.plus).setEnabled(mCurrentValue != mMax);
        findViewById(R.id.minus).setEnabled(mCurrentValue != mMin);
    }

    /**
     * Each run does one step and schedules a fresh instance 100 ms later while its flag is set.
     * Increment wins if both flags are set, and the chain ends on the first run that finds both
     * cleared.
     */
    class RptUpdater implements Runnable {
        public void run() {
            if( mAutoIncrement ){
                getIncrease( R.id.plus);
                repeatUpdateHandler.postDelayed( new RptUpdater(), 100 );
            }
            else if( mAutoDecrement ){
                getIncrease( R.id.minus);
                repeatUpdateHandler.postDelayed( new RptUpdater(), 100 );
            }
        }
    }

    /**
     * Interface to be used to format the text value in the TextView
     */
    public interface TextFormatter {
        String format(float value);
    }

    private class LocalFormatter implements TextFormatter {
        @Override
        public String format(float value) {
            // Prints six decimals in the device locale. For example, 12.5 becomes 12.500000, or
            // 12,500000 where a comma is the decimal separator.
            return String.format(Locale.getDefault(), "%f", value);
        }
    }

}
