/*
 * Zooms a view from a thumbnail's on-screen bounds to fill a container, and back again. Only one
 * AnimatorSet is tracked at a time, in mCurrentAnimator. zoomImage runs the expand animation and
 * installs a click listener on the expanded view that runs the reverse animation and hides it.
 * isAnimate cancels whatever is running.
 */
package org.ta.easy.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class Animate  extends ContextWrapper{

    /**
     * Holds the running set or null; the end and cancel listeners reset it, so non-null means an
     * animation is under way.
     */
    private AnimatorSet mCurrentAnimator;
    private  int SHORT_DURATION = 200;

    public Animate(Context context) {
        super(context);
    }

    /**
     * Returns whether a zoom was running and cancelled; the view is hidden in either case.
     */
    public boolean isAnimate(View view){
        boolean itBusy = (mCurrentAnimator!=null);
        if(itBusy) {
            mCurrentAnimator.cancel();
            mCurrentAnimator = null;
        }
        view.setVisibility(View.INVISIBLE);
        return itBusy;
    }
    public void zoomImage(final View container, final View thumbView, final View expanded) {
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        thumbView.getGlobalVisibleRect(startBounds);
        container.getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rectangles are moved into the container's coordinates, since the animated X and Y
        // are relative to the parent.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        float startScale;
        // The start bounds are stretched to the final aspect ratio so scaling stays uniform. For
        // example, a 100x100 thumbnail and a 400x800 container (ratio 0.5, not above 1) take the
        // else branch: startScale is 100/400 = 0.25, the start height becomes 0.25*800 = 200, and
        // top and bottom each move out by 50.
        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScale = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScale * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            // Compound assignment casts back to int, so a fractional half-delta is truncated.
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScale = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScale * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        expanded.setVisibility(View.VISIBLE);
        // The pivot is at the top-left so scaling grows from the animated X and Y corner.
        expanded.setPivotX(0f);
        expanded.setPivotY(0f);
        AnimatorSet set = new AnimatorSet();
        set
                .play(ObjectAnimator.ofFloat(expanded, View.X,
                        startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expanded, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expanded, View.SCALE_X,
                        startScale, 1f))
                .with(ObjectAnimator.ofFloat(expanded,
                        View.SCALE_Y, startScale, 1f));
        set.setDuration(SHORT_DURATION);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCurrentAnimator = null;
            }
        });
        set.start();
        mCurrentAnimator = set;
        // A final copy for the click listener, which shrinks back to the same start bounds.
        final float startScaleFinal = startScale;
        expanded.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping mid-expand cancels it and reverses from the current position, because
                // the reverse animators give only end values.
                if (mCurrentAnimator != null) {
                    mCurrentAnimator.cancel();
                }
                AnimatorSet set = new AnimatorSet();
                set.play(ObjectAnimator
                        .ofFloat(expanded, View.X, startBounds.left))
                        .with(ObjectAnimator
                                .ofFloat(expanded,
                                        View.Y,startBounds.top))
                        .with(ObjectAnimator
                                .ofFloat(expanded,
                                        View.SCALE_X, startScaleFinal))
                        .with(ObjectAnimator
                                .ofFloat(expanded,
                                        View.SCALE_Y, startScaleFinal));
                set.setDuration(SHORT_DURATION);
                set.setInterpolator(new DecelerateInterpolator());
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Hidden on both end and cancel, so an interrupted collapse still removes
                        // the view.
                        expanded.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        expanded.setVisibility(View.GONE);
                        mCurrentAnimator = null;
                    }
                });
                set.start();
                mCurrentAnimator = set;
            }
        });
    }
}
