/*
 * Lists taxi services for choosing one and marks the currently selected service with a checked
 * box. putServices sorts the given list by TaxiService's natural order and shows it. Each row
 * displays the name, the city as a hint, and the name's first character as a sign. Row taps report
 * the position to the click listener, and getItem lets the caller map that position back to a
 * service.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;

public class RecyclerTaxiServiceListAdapter extends RecyclerView.Adapter<RecyclerTaxiServiceListAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private OnRecyclerViewClickListener mListener;

    private LinearLayoutManager mLayoutManager;
    private List<TaxiService> mServices;
    /**
     * The selected service, fixed at construction; rows match it by id and by IP ignoring case,
     * and it must not be null once rows bind.
     */
    private TaxiService mTaxiService;

    public RecyclerTaxiServiceListAdapter(Context context, TaxiService selectedTaxiService) {
        mServices = new ArrayList<>();
        mInflater = LayoutInflater.from(context);
        mLayoutManager = new LinearLayoutManager(context);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mTaxiService = selectedTaxiService;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLayoutManager;
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener){
        mListener = listener;
    }

    /**
     * Sorts the caller's list in place and keeps that same list, so the caller's order changes
     * too, and later edits to it show after the next notify.
     */
    public void putServices(List<TaxiService> taxiServices){
        Collections.sort(taxiServices);
        mServices = taxiServices;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give zero rows.
        return mServices != null && !mServices.isEmpty() ? mServices.size() : 0;
    }

    public TaxiService getItem(int position) {
        return getItemCount() > 0 ? mServices.get(position) : null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.item_taxi_service_list, viewGroup, false), mListener);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private OnRecyclerViewClickListener mListener;
        private TextView mTitle, mCity, mSign;
        private ImageView mCheck;

        ViewHolder(View v, OnRecyclerViewClickListener listener){
            super(v);

            mListener = listener;
            mTitle = v.findViewById(R.id.title_taxi_service);
            mCity = v.findViewById(R.id.city_taxi_service);
            mCheck = v.findViewById(R.id.checkbox);
            mSign = v.findViewById(R.id.main_sign);

            v.setOnClickListener(this);
        }

        void onBind(final TaxiService item){
            if (item != null){

                mTitle.setText(item.getName());
                mCity.setHint(item.getCity());
                // Takes the first character of the trimmed name, so 'Taxi One' gives 'T'; the name
                // needs at least one non-space character.
                mSign.setText(item.getName().trim().substring(0, 1));

                // Both id and IP must match, so two services with the same id at different IPs are
                // told apart. The box is set on every bind, so a reused row does not keep an old
                // check.
                if (item.getId() == mTaxiService.getId() &&
                        item.getIp().equalsIgnoreCase(mTaxiService.getIp())){
                    mCheck.setImageResource(R.drawable.chk_box_checked);
                } else {
                    mCheck.setImageResource(R.drawable.chk_box_unchecked);
                }
            }
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onClick(v, position);
            }
        }

    }

}
