/*
 * Shows the taxi tariffs as a single-choice vertical list. The checked row marks the selection,
 * and the card and cash icons are hidden according to the settings and each tariff's payment type.
 * setDataChanged replaces the rows and the selected index together. A tap moves the selection to
 * the tapped row, reports it through the check listener and rebinds every row so that only that
 * row stays checked. mLastSelectedPosition is shared by the adapter and its holders.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;

public class RecyclerCarTariffListAdapter extends
        RecyclerView.Adapter<RecyclerCarTariffListAdapter.ViewTestItemHolder> {

    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private OnRecyclerViewCheckListener mListener;
    private List<TaxiServiceTariffs.Tariff> mItems;
    /**
     * Read at bind time to know whether card payment is enabled at all.
     */
    private TaxiServiceSettings settings;

    private String mTariffNameDefault;
    /**
     * Index of the checked row; binding compares each row's index with it.
     */
    private int mLastSelectedPosition = 0;

    public RecyclerCarTariffListAdapter(Context context, TaxiServiceSettings settings) {
        this.settings = settings;
        mInflater = LayoutInflater.from(context);
        mTariffNameDefault = context.getString(R.string.defaults);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewCheckListener(OnRecyclerViewCheckListener listener) {
        mListener = listener;
    }

    public void setDataChanged(List<TaxiServiceTariffs.Tariff> items, int selected) {
        // The selected index is stored as given, with no check against the size of the new list.
        mLastSelectedPosition = selected;
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public ViewTestItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewTestItemHolder(mInflater.inflate(R.layout.item_addtariffs_list, parent, false),
                mListener);
    }

    @Override
    public void onBindViewHolder(ViewTestItemHolder holder, int position) {
        if (holder != null) {
            // The modulo keeps the index inside the list; for a position already below the item
            // count it equals the position.
            int index = position % getItemCount();
            TaxiServiceTariffs.Tariff item = getItem(index);
            // A negative id marks the default tariff, whose name is replaced with the localized
            // default label; this renames the Tariff object held in the list itself.
            if (item != null && item.getId() < 0)
                item.setName(mTariffNameDefault);
            holder.bind(index, item);
        }
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private TaxiServiceTariffs.Tariff getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    public class ViewTestItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private CheckedTextView mTariff;
        private ImageView icon_card, icon_money;
        private OnRecyclerViewCheckListener mListener;


        ViewTestItemHolder(View itemView, OnRecyclerViewCheckListener listener) {
            super(itemView);
            mListener = listener;
            mTariff = itemView.findViewById(R.id.additional);
            icon_card = itemView.findViewById(R.id.icon_card);
            icon_money = itemView.findViewById(R.id.icon_money);
            itemView.setOnClickListener(this);
            // The holder is not returned to the recycled pool, so it is not reused for another
            // position.
            setIsRecyclable(false);
        }

        void bind(int position, TaxiServiceTariffs.Tariff item) {
            if (mTariff != null) {
                mTariff.setText(item.getName());
                mTariff.setChecked(mLastSelectedPosition == position);

                // The card icon is hidden when card payment is off; type "1" also hides it and
                // type "2" hides the cash icon, while "0" or any other value changes nothing.
                if (!settings.isCardPayEnable()) {
                    icon_card.setVisibility(View.INVISIBLE);
                }
                switch (item.getOrder_type_in_app()) {
                    case "0":
                        break;
                    case "1":
                        icon_card.setVisibility(View.INVISIBLE);
                        break;
                    case "2":
                        icon_money.setVisibility(View.INVISIBLE);
                        break;
                }

            }
        }

        @Override
        public void onClick(View view) {
            if (mTariff != null) {
                mLastSelectedPosition = getAdapterPosition();
                // The listener receives this checked state, also when the row was checked already,
                // as the rebind afterwards keeps it checked.
                mTariff.setChecked(true);
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION)
                    mListener.onCheck(view, position, mTariff.isChecked());
                // Rebinds every row so the previously checked one is cleared and only
                // mLastSelectedPosition stays checked.
                notifyDataSetChanged();
            }
        }
    }
}
