/*
 * Lists bonus history entries in a vertical list, one row each for the operation sign, the amount
 * and the date. Each row shows a plus or minus sign coloured by the operation type, the amount,
 * and the date as a hint. The owner replaces the rows with setDataChanged and attaches the list
 * through getLayoutManager.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Bonus;

public class RecyclerBonusesListAdapter extends
        RecyclerView.Adapter<RecyclerBonusesListAdapter.ViewListItemHolder> {

    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private List<Bonus> mItems;

    private int mGreen, mRed;

    public RecyclerBonusesListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Both colours are resolved once here, so binding does not look them up again for every
        // row.
        mGreen = context.getResources().getColor(R.color.md_green_500);
        mRed = context.getResources().getColor(R.color.md_red_500);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setDataChanged(List<Bonus> items) {
        // Keeps a copy of the caller's list, and getData returns this copy; before the first call
        // getData returns null.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public List<Bonus> getData() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private Bonus getItem(int position) {
        // Returns null only when the list is empty.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewListItemHolder(mInflater.inflate(R.layout.item_bonus_history, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewListItemHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    @Override
    public void onViewRecycled(ViewListItemHolder holder) {
        super.onViewRecycled(holder);
    }

    class ViewListItemHolder extends RecyclerView.ViewHolder {

        private TextView mType;
        private TextView mCount;
        private TextView mDate;

        ViewListItemHolder(View itemView) {
            super(itemView);
            mType = itemView.findViewById(R.id.operation_type);
            mCount = itemView.findViewById(R.id.count);
            mDate = itemView.findViewById(R.id.date_time);
        }

        void onBind(Bonus item) {
            // A null item leaves whatever the row showed before in place.
            if (item != null) {
                // true gives a green "+", false a red U+2212 minus sign, which is wider than a
                // hyphen.
                mType.setText(item.getOperation_type() ? "+" : "\u2212");
                mType.setTextColor(item.getOperation_type() ? mGreen : mRed);
                mCount.setText(item.getCount());
                mDate.setHint(item.getDataTime());
            }
        }
    }
}
