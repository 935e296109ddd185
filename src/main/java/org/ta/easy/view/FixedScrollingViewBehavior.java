/*
 * Coordinator behavior for a scrolling view under an AppBarLayout that measures a match_parent
 * child itself. It gives the child the parent height minus the app bar height, plus as much of the
 * bar's scroll range as fits. Any other height, a child with no dependencies, or an app bar that
 * is missing or not yet laid out returns false, leaving the child to CoordinatorLayout's default
 * measuring.
 */
package org.ta.easy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public class FixedScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {

    public FixedScrollingViewBehavior() {
    }

    public FixedScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onMeasureChild(@NonNull CoordinatorLayout parent,
                                  @NonNull View child,
                                  int parentWidthMeasureSpec,
                                  int widthUsed,
                                  int parentHeightMeasureSpec,
                                  int heightUsed) {
        final int childLpHeight = child.getLayoutParams().height;
        if (childLpHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            // A match_parent child is measured here against the app bar it depends on.

            List<View> dependencies = parent.getDependencies(child);
            if (dependencies.isEmpty()) {
                // No dependencies, so fall back to the default measuring.
                return false;
            }

            AppBarLayout appBar = findFirstAppBarLayout(dependencies);
            // The child is measured here only after the app bar has been laid out; before that the
            // method falls through to return false.
            if (appBar != null && ViewCompat.isLaidOut(appBar)) {
                // Carries the app bar's fitsSystemWindows over to the child, so both handle system
                // window insets alike.
                if (ViewCompat.getFitsSystemWindows(appBar)) {
                    ViewCompat.setFitsSystemWindows(child, true);
                }

                // Try to fit as much of the app bar in as possible.
                int availableHeight = parent.getHeight() - appBar.getMeasuredHeight();
                // Example: parent 1000, bar measured 200, scroll range 150, heightUsed 0 gives
                // 1000 - 200 = 800, plus min(150, 1000) = 950. The child is then measured at
                // exactly 950.
                availableHeight += Math.min(appBar.getTotalScrollRange(), parent.getHeight() - heightUsed);

                // Now measure the scrolling view with the correct height
                parent.onMeasureChild(child, parentWidthMeasureSpec, widthUsed,
                        View.MeasureSpec.makeMeasureSpec(availableHeight, View.MeasureSpec.EXACTLY), heightUsed);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first AppBarLayout in dependency order, or null when there is none, which makes
     * onMeasureChild return false.
     */
    private static AppBarLayout findFirstAppBarLayout(List<View> views) {
        final int size = views.size();
        for (int i = 0; i < size; i++) {
            final View view = views.get(i);
            if (view instanceof AppBarLayout) {
                return (AppBarLayout) view;
            }
        }
        return null;
    }
}
