// Replacement for the EasyFlipView library (not served by the registry): a frame that flips between its two children.
package com.wajahatkarim3.easyflipview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds two children, as the library does: the first is the back side, the second the front
 * side, which shows first. Each flip shows the other side, turning the view about its vertical
 * axis when animated.
 */
public class EasyFlipView extends FrameLayout {
    private int flipDuration = 400;
    private boolean frontShown = true;

    public EasyFlipView(Context context) {
        super(context);
    }

    public EasyFlipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        showSide();
    }

    public void setFlipDuration(int flipDuration) {
        this.flipDuration = flipDuration;
    }

    public void flipTheView(boolean withAnimation) {
        if (getChildCount() < 2) return;
        frontShown = !frontShown;
        if (!withAnimation) {
            showSide();
            return;
        }
        animate().cancel();
        animate().rotationY(90).setDuration(flipDuration / 2).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showSide();
                setRotationY(-90);
                animate().rotationY(0).setDuration(flipDuration / 2).setListener(null);
            }
        });
    }

    private void showSide() {
        if (getChildCount() < 2) return;
        getChildAt(0).setVisibility(frontShown ? View.GONE : View.VISIBLE);
        getChildAt(1).setVisibility(frontShown ? View.VISIBLE : View.GONE);
    }
}
