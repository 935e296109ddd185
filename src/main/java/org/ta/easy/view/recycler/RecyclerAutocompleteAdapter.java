/*
 * Shows address suggestions in a vertical list, one row per AddressPush, with a marker icon, a
 * main line and an address hint line. The owner replaces the rows with setDataChanged and attaches
 * the list through getLayoutManager. When binding, the holder picks one of three fill rules from
 * the item's data type. A tap reports the row's current adapter position to the click listener.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;

public class RecyclerAutocompleteAdapter extends
        RecyclerView.Adapter<RecyclerAutocompleteAdapter.ViewListItemHolder> {

    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Each holder takes this listener when it is created, so it must be set before rows are
     * created; setting it later leaves existing holders with the old one.
     */
    private OnRecyclerViewClickListener mListener;
    private List<AddressPush> mItems;
    private Drawable[] mDrawables;

    public RecyclerAutocompleteAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
    }

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setDataChanged(List<AddressPush> items) {
        // Copies the list, so later changes to the caller's list reach the adapter only when it is
        // passed in again; a null argument throws NullPointerException in the ArrayList
        // constructor.
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own copy, which is null until setDataChanged first runs.
     */
    public List<AddressPush> getData() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private AddressPush getItem(int position) {
        // Returns null only for an empty list; otherwise the position must be in range or List.get
        // throws.
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewListItemHolder(mInflater.inflate(R.layout.item_autocomplete_list2, parent, false),
                mListener);
    }

    @Override
    public void onBindViewHolder(ViewListItemHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    @Override
    public void onViewRecycled(ViewListItemHolder holder) {
        super.onViewRecycled(holder);
    }

    class ViewListItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private ImageView mLogo;
        private TextView mPoint;
        private TextView mAddress;
        /**
         * POINT is the icon for rows that show a place name, ROAD the icon for rows built from
         * street and house in autoComplete.
         */
        private int POINT = R.drawable.ic_map_marker_grey600_48dp;
        private int ROAD = R.drawable.ic_map_marker_distance_grey600_48dp;
        private OnRecyclerViewClickListener mListener;

        ViewListItemHolder(View itemView, OnRecyclerViewClickListener listener) {
            super(itemView);
            mListener = listener;
            mPoint = itemView.findViewById(R.id.point);
            mAddress = itemView.findViewById(R.id.address);
            mLogo = itemView.findViewById(R.id.logo);

            itemView.setOnClickListener(this);
        }

        void onBind(AddressPush item) {
            // recycled holders may have hidden the address line before
            mAddress.setVisibility(View.VISIBLE);

            // 1 - nearest places, 2 - autocomplete, anything else - google places
            switch (item.getDataType()) {
                case 1:
                    nearestPlaces(item);
                    break;
                case 2:
                    autoComplete(item);
                    break;
                default:
                    googlePlaces(item);
                    break;
            }
        }

        @Override
        public void onClick(View view) {
            // Read at click time because the row may have moved since binding; NO_POSITION means a
            // layout change is pending, and the click is then dropped.
            int position = getAdapterPosition();
            if (mListener != null && position != RecyclerView.NO_POSITION)
                mListener.onClick(view, position);
        }

        private void autoComplete(AddressPush item) {
            // A non-empty point name makes the row a named place; otherwise the row is built from
            // the street address.
            if (item.getPoint() != null && !item.getPoint().isEmpty()) {
                mLogo.setImageResource(POINT);
                mPoint.setText(item.getPoint());
                // The address line is hidden only when the city is an empty string. Without a
                // city, it shows the street alone.
                if (item.getCity() != null && item.getCity().isEmpty())
                    mAddress.setVisibility(View.GONE);
                else if (item.getCity() == null) mAddress.setHint(item.getStreet());
                else mAddress.setHint(String.format("%s %s", item.getCity(), item.getStreet()));

            } else {
                mLogo.setImageResource(ROAD);
                // With a house number the main line reads street then house, so street "Main" and
                // house "5" give "Main 5"; without one it falls back to getOneStr.
                if (item.getHouse() != null && !item.getHouse().isEmpty())
                    mPoint.setText(String.format("%s %s", item.getStreet(),
                            item.getHouse()));
                else mPoint.setText(item.getOneStr());
                // Unlike the point branch above, an empty city is treated like a missing one here,
                // so the hint shows the street alone.
                if (item.getCity() != null && !item.getCity().isEmpty())
                    mAddress.setHint(String.format("%s %s", item.getCity(),
                            item.getStreet()));
                else mAddress.setHint(item.getStreet());
            }
        }

        private void nearestPlaces(AddressPush item) {
            mLogo.setImageResource(POINT);
            mPoint.setText(item.getPoint());
            // Only an empty street hides the address line; a null street is passed on to setHint.
            if (item.getStreet() != null && item.getStreet().isEmpty())
                mAddress.setVisibility(View.GONE);
            else mAddress.setHint(item.getStreet());
        }

        private void googlePlaces(AddressPush item) {
            mLogo.setImageResource(POINT);
            // Uses the same street rule as nearestPlaces; only the main line differs, taken from
            // getOneStr instead of getPoint.
            mPoint.setText(item.getOneStr());
            if (item.getStreet() != null && item.getStreet().isEmpty())
                mAddress.setVisibility(View.GONE);
            else mAddress.setHint(item.getStreet());
        }
    }
}
