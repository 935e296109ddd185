/*
 * Lists drivers in select_car_item rows in a vertical list and hands each bound Driver to
 * ViewCarsItemHolder.setRecentView. Each holder receives the click listener when it is created, so
 * the listener must be set before the first rows are created. setDataChanged replaces the rows
 * with a copy of the given list and getData returns that copy.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Driver;

public class RecyclerCarsListAdapter extends
        RecyclerView.Adapter<ViewCarsItemHolder> {
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private List<Driver> mItems;
    private OnRecyclerViewClickListener mListener;

    public RecyclerCarsListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    public void setDataChanged(List<Driver> items) {
        // The copy keeps later changes to the caller's list out of the adapter; a null argument
        // throws in the ArrayList constructor.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public List<Driver> getData() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private Driver getItem(int position) {
        // Returns null only when the list is empty.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewCarsItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewCarsItemHolder(
                mInflater.inflate(R.layout.select_car_item, parent, false), mListener);
    }

    @Override
    public void onBindViewHolder(ViewCarsItemHolder holder, int position) {
        // Bound positions are below getItemCount, so the modulo leaves them unchanged; with 3
        // drivers, positions 0 to 2 map to themselves.
        holder.setRecentView(getItem(position % getItemCount()));
    }

    @Override
    public void onViewRecycled(ViewCarsItemHolder holder) {
        super.onViewRecycled(holder);
    }
}
