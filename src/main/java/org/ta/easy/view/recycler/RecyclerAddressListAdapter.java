/*
 * Adapter for an ordered route of addresses in a vertical list. The first item gets a begin
 * marker, the last an end marker and any item between them a middle marker. It works on its own
 * copy of the list passed to setDataChanged, and getData hands out that copy. onItemDismiss and
 * getAddItem change the copy and notify the RecyclerView so the markers are redrawn.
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
import org.ta.easy.instances.AddressPush;

public class RecyclerAddressListAdapter extends RecyclerView.Adapter<ViewAddressItemHolder> {

    private List<AddressPush> mItems;
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private OnRecyclerViewClickListener mListener;
    private OnRecyclerViewMenuListener mMenuListener;

    private static final int POINT_BEGIN = R.drawable.ic_point_begin;
    private static final int POINT_END   = R.drawable.ic_point_end;

    public RecyclerAddressListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener){
        mListener = listener;
    }

    public void setOnRecyclerViewMenuListener(OnRecyclerViewMenuListener listener){
        mMenuListener = listener;
    }

    public void setDataChanged(List<AddressPush> items){
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public List<AddressPush> getData(){
        return mItems;
    }

    /**
     * Removes an item only while the list is longer than minSize. For example, with 3 items and
     * minSize 2, removing position 1 reports that removal and re-binds from position 1 onward.
     * Removing position 2 leaves position equal to the new size, which triggers a full refresh so
     * the new last item gets the end marker.
     */
    public void onItemDismiss(int position, int minSize) {
        if(position != RecyclerView.NO_POSITION && position < mItems.size()) {
            if(mItems.size() > minSize){
                mItems.remove(position);
                if(position < mItems.size()){
                    notifyItemRemoved(position);
                    notifyItemRangeChanged(position, getItemCount());
                } else if (position == mItems.size()) notifyDataSetChanged();
            }
        }
    }

    public void getAddItem(AddressPush address){
        // A full refresh is needed because the previous last item must switch from the end marker
        // to a middle one.
        mItems.add(address);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (mItems != null ? mItems.size() : 0);
    }

    private AddressPush getItem(int position){
        return (getItemCount() > 0 ? mItems.get(position) : null);
    }

    @Override
    public ViewAddressItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_address_list, parent, false);
        return new ViewAddressItemHolder(view, mListener, mMenuListener);
    }

    @Override
    public void onBindViewHolder(ViewAddressItemHolder holder, int position) {
        if(holder != null) {
            int index = position % getItemCount();
            // A single item has index 0, so it gets the begin marker.
            if(index == 0) holder.setRecentView(getItem(index), POINT_BEGIN);
            else if(index == (getItemCount()-1)) holder.setRecentView(getItem(index), POINT_END);
            else holder.setRecentView(getItem(index), R.drawable.ic_point3);
        }
    }

    @Override
    public void onViewRecycled(ViewAddressItemHolder holder) {
        super.onViewRecycled(holder);
    }
}
