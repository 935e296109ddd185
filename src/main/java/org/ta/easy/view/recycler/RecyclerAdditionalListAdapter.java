/*
 * Adapter for a vertical list of tariff extras, each with a checked flag. setDataChanged takes a
 * LinkedHashMap from extra to checked state and snapshots its keys into an array, so positions
 * follow the map's insertion order. Each bound holder gets the extra, its flag and the currency
 * label, and receives the check listener when it is created.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiServiceTariffs;

public class RecyclerAdditionalListAdapter extends RecyclerView.Adapter<ViewAdditionalItemHolder>{

    private LinkedHashMap<TaxiServiceTariffs.Additional, Boolean> mItems = new LinkedHashMap<>();
    private TaxiServiceTariffs.Additional[] mArray;
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private OnRecyclerViewCheckListener mListener;
    private String mCurrencyName;

    public RecyclerAdditionalListAdapter(Context context) {

        // Until setCurrencyName receives a non-empty name, the not_found string is shown as the
        // currency.
        mCurrencyName = context.getString(R.string.not_found);
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setCurrencyName(String currencyName){
        if(currencyName != null && !currencyName.isEmpty()) mCurrencyName = currencyName;
    }

    public void setOnRecyclerViewCheckListener(OnRecyclerViewCheckListener listener){
        mListener = listener;
    }

    public void setDataChanged(LinkedHashMap<TaxiServiceTariffs.Additional, Boolean> items){
        // The map is kept by reference, so flag changes the caller makes in it show up on the next
        // bind. The key array is rebuilt only when setDataChanged runs again.
        mItems = items;
        mArray = items.keySet().toArray(new TaxiServiceTariffs.Additional[items.size()]);
        notifyDataSetChanged();
    }

    @Override
    public ViewAdditionalItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_services_list, parent, false);
        return new ViewAdditionalItemHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ViewAdditionalItemHolder holder, final int position) {
        if(holder != null) {
            boolean checked = false;
            int index = position % getItemCount();

            // A missing or null flag counts as unchecked, which avoids unboxing a null Boolean.
            if(mItems.get(getItem(index)) != null)
            checked = mItems.get(getItem(index));

            holder.bind(getItem(index), checked, mCurrencyName);
            // Marking the holder non-recyclable keeps it out of the pool, so it is not reused for
            // another item.
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public int getItemCount() {
        return (mArray != null ? mArray.length : 0);
    }

    private TaxiServiceTariffs.Additional getItem(int position){
        return (getItemCount() > 0 ? mArray[position] : null);
    }
}
