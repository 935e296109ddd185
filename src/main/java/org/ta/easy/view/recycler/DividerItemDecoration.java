/*
 * Draws a divider drawable under each visible RecyclerView child. The drawable comes either from
 * the theme's listDivider attribute or from a given drawable resource.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    private Drawable mDivider;

    public DividerItemDecoration(Context context) {
        super();
        // The TypedArray is recycled right after index 0 is read; index 0 matches the single
        // attribute in ATTRS.
        final TypedArray typedArray = context.obtainStyledAttributes(ATTRS);
        mDivider = typedArray.getDrawable(0);
        typedArray.recycle();
    }

    public DividerItemDecoration(Context context, int resId) {
        super();
        mDivider = ContextCompat.getDrawable(context, resId);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft(), right = parent.getWidth() - parent.getPaddingRight();
        int top, bottom;
        RecyclerView.LayoutParams params;
        for(int i = 0, count = parent.getChildCount(); i < count; i++){
            View child = parent.getChildAt(i);
            params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Each divider spans the parent's width inside its horizontal padding, starts below
            // the child's bottom margin and has the drawable's intrinsic height. For example,
            // child bottom 100, margin 4 and height 2 give top 104 and bottom 106.
            top = child.getBottom() + params.bottomMargin;
            bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
