/*
 * Row holder for one optional tariff extra, shown as a checkable line of text. The code that
 * creates it passes the item, its check state and the currency to bind. Each tap flips the check
 * and reports the new state with the row position.
 */
package org.ta.easy.view.recycler;

import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiServiceTariffs;

public class ViewAdditionalItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private CheckedTextView mTariff;
    private OnRecyclerViewCheckListener mListener;

    ViewAdditionalItemHolder(View v, OnRecyclerViewCheckListener listener) {
        super(v);

        mListener = listener;
        mTariff = v.findViewById(R.id.item_service);

        v.setOnClickListener(this);
        // Kept out of reuse, so a row's check state is never carried over to another item.
        setIsRecyclable(false);
    }

    /**
     * A positive value is added in brackets: as a whole percent, so 15.0 gives 'Name (15%)', or
     * with the currency after the value. A zero or negative value shows the name alone.
     */
    void bind(final TaxiServiceTariffs.Additional item, boolean isChecked, String currency) {
        if (mTariff != null) {
            if (item.getValue() > 0) {
                mTariff.setText(String.format(Locale.getDefault(),
                        item.isPercents() ? "%s (%.0f%s)" : "%s (%s %s)", item.getName(),
                        item.getValue(), item.isPercents() ? "%" : currency));
            } else if (item.getValue() <= 0) {
                mTariff.setText(String.format("%s", item.getName()));
            }
            mTariff.setChecked(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (mTariff != null) {
            // The check is flipped before the listener runs, so onCheck receives the new state.
            mTariff.setChecked(!mTariff.isChecked());
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION) {
                mListener.onCheck(v, position, mTariff.isChecked());
            }
        }
    }

}
