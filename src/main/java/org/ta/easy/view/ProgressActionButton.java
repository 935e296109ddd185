package org.ta.easy.view;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The round action button of the code screen (ask for a call); it is disabled while the
 * request's cooldown runs.
 */
public class ProgressActionButton extends FloatingActionButton {

    public ProgressActionButton(Context context) {
        super(context);
    }

    public ProgressActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // a disabled button is dimmed, so the cooldown shows
        setAlpha(enabled ? 1f : 0.4f);
    }
}
