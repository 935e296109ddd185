/*
 * A RecyclerView that can cap its measured height, keeps its layout manager's scroll state across
 * save and restore, and swaps visibility with an empty view based on the adapter's item count.
 * Saved state is a Bundle holding the superclass state and the layout-manager state side by side.
 * Restoring only stores the layout-manager part, and setAdapter applies it, so the scroll position
 * returns once an adapter is attached. One observer is moved to each new adapter and re-runs the
 * empty check on change, insert and remove events.
 */
package org.ta.easy.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import org.ta.easy.R;

/**
 *
 * StatefulRecyclerView is an implementation to solve some basic
 * requirements of RecyclerView:
 *  - An emptyView can be set, and it is set to visible when the recyclerview
 *  has no items
 *  - The scroll position can be saved in onSaveInstanceState
 *  - The scroll position is restored when the adapter is set
 */

public final class StatefulRecyclerView extends RecyclerView {

    /**
     * Separate keys let onRestoreInstanceState split the Bundle back into the superclass state and
     * the layout-manager state.
     */
    private final static String SAVED_SUPER_STATE = "super-state";
    private final static String SAVED_LAYOUT_MANAGER = "layout-manager-state";

    private int mMaxHeight;

    private View emptyView;

    /**
     * Held from onRestoreInstanceState until the next setAdapter, then cleared after one use so
     * later adapter swaps do not jump back to the old scroll position.
     */
    private Parcelable mLayoutManagerSavedState;

    public StatefulRecyclerView(Context context) {
        this(context, null);
    }

    public StatefulRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StatefulRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            // Without the attribute, mMaxHeight keeps its field default of 0, which means no cap.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView, 0, 0);

            try {
                // getLayoutDimension may also return negative layout constants such as
                // MATCH_PARENT; onMeasure caps only positive values, so those act as no cap.
                mMaxHeight = a.getLayoutDimension(R.styleable.MaxHeightScrollView_maxHeight, mMaxHeight);
            } finally {
                a.recycle();
            }
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.mMaxHeight = maxHeight;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a cap, the parent's spec is replaced by AT_MOST mMaxHeight. For example, with 300px
        // the list can shrink to fit its content but never grows past 300px.
        heightMeasureSpec = mMaxHeight > 0
                ? MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST)
                : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(SAVED_SUPER_STATE, super.onSaveInstanceState());

        // Without a layout manager only the super state is saved, so nothing is pending on
        // restore.
        if (getLayoutManager() != null)
            bundle.putParcelable(SAVED_LAYOUT_MANAGER, getLayoutManager().onSaveInstanceState());

        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle goes to the superclass unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            mLayoutManagerSavedState = bundle.getParcelable(SAVED_LAYOUT_MANAGER);
            state = bundle.getParcelable(SAVED_SUPER_STATE);
        }

        super.onRestoreInstanceState(state);
    }

    private void restorePosition() {
        if (mLayoutManagerSavedState != null) {
            // A layout manager must be set before the adapter whenever state is pending, since it
            // is used here without a null check.
            getLayoutManager().onRestoreInstanceState(mLayoutManagerSavedState);
            mLayoutManagerSavedState = null;
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter oldAdapter = getAdapter();

        // Detaching from the old adapter first stops its later changes from toggling this view's
        // visibility.
        if (oldAdapter != null)
            oldAdapter.unregisterAdapterDataObserver(observer);

        super.setAdapter(adapter);

        if (adapter != null)
            adapter.registerAdapterDataObserver(observer);

        // Runs after super.setAdapter so the position is applied with the new adapter in place.
        restorePosition();
        checkIfEmpty();
    }

    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override public void onChanged() { checkIfEmpty(); }
        @Override public void onItemRangeInserted(int positionStart, int itemCount) { checkIfEmpty(); }
        @Override public void onItemRangeRemoved(int positionStart, int itemCount) { checkIfEmpty(); }
    };

    /**
     * If the recyclerview has no items, the recyclerview is hidden and the empty
     * view is visible
     */
    private void checkIfEmpty() {
        if (emptyView != null && getAdapter() != null) {
            // Zero items shows the empty view and sets this list to GONE; any items reverse that.
            boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            setVisibility(emptyViewVisible ? GONE : VISIBLE);
        }
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    public void setEmptyMessage(@IdRes int id, @StringRes int messageId) {
        // Only a LinearLayout empty view is changed; the child with that id is cast to TextView
        // and the message is set as its hint.
        if (emptyView != null && emptyView instanceof LinearLayout)
            ((TextView)emptyView.findViewById(id)).setHint(messageId);
    }

}
