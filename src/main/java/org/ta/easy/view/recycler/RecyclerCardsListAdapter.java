/*
 * Lists the user's payment cards vertically, each row showing a card type icon, the card number
 * and a marker for the default or unverified state. A row's menu button opens a popup of card
 * actions, and the chosen action goes to the menu listener with the row's adapter position.
 * Holders receive the menu listener when they are created. Without a listener the menu button gets
 * no click handler, so setOnRecyclerViewMenuListener must be called before rows are created.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Cards;

public class RecyclerCardsListAdapter extends
        RecyclerView.Adapter<RecyclerCardsListAdapter.ViewListItemHolder> {

    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;
    private List<Cards> mItems;
    private OnRecyclerViewMenuListener mMenuListener;

    public RecyclerCardsListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setOnRecyclerViewMenuListener(OnRecyclerViewMenuListener menuListener) {
        mMenuListener = menuListener;
    }

    public void setDataChanged(List<Cards> items) {
        // Builds a new list for every call; a null argument throws in addAll.
        mItems = new ArrayList<>();
        mItems.addAll(items);
        notifyDataSetChanged();
    }

    public List<Cards> getData() {
        return mItems;
    }

    /**
     * Also true before any data has been set, since getItemCount then returns 0.
     */
    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Public so a position reported to the menu listener can be turned back into a card; it
     * returns null only when the list is empty.
     */
    public Cards getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewListItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.item_card, parent, false);
        return new ViewListItemHolder(v, mMenuListener);
    }

    @Override
    public void onBindViewHolder(ViewListItemHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    static class ViewListItemHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        private ImageView mType;
        private TextView mCardNum;
        private TextView mDefault;
        /**
         * Set at bind time and read when the popup opens, to decide whether the menu_default entry
         * is shown.
         */
        private boolean isDefault = false;
        private OnRecyclerViewMenuListener mMenuListener;

        ViewListItemHolder(View itemView, OnRecyclerViewMenuListener listener) {
            super(itemView);
            mType = itemView.findViewById(R.id.type);
            mCardNum = itemView.findViewById(R.id.card_number);
            mDefault = itemView.findViewById(R.id.marker);
            mMenuListener = listener;
            if (listener != null)
                itemView.findViewById(R.id.address_menu).setOnClickListener(this);
        }

        void onBind(Cards item) {
            if (item != null) {
                // A verified card that is not the default gives true; the default card or any
                // unverified card gives false.
                isDefault = !item.isDefault() && item.isVerified();
                mType.setImageResource(item.getCardTypeIcon());
                // A verified card shows its number as text and shows the marker only if it is the
                // default. An unverified card shows its number as a hint, with a verification hint
                // on the marker. A reused row drops what the other kind of card set.
                if (item.isVerified()) {
                    mCardNum.setText(item.getCardNumber());
                    mDefault.setHint(null);
                    mDefault.setVisibility(item.isDefault() ? View.VISIBLE : View.GONE);
                } else {
                    // Clearing the text lets the number show as the hint instead of any text left
                    // from a verified card.
                    mCardNum.setText(null);
                    mCardNum.setHint(item.getCardNumber());
                    mDefault.setHint(R.string.verification);
                    mDefault.setVisibility(View.VISIBLE);
                }
            }
        }

        private void onCreateContextMenu(View view) {
            PopupMenu contextMenu = new PopupMenu(view.getContext(), view);
            contextMenu.getMenuInflater().inflate(R.menu.menu_cards_manage,
                    contextMenu.getMenu());
            contextMenu.setOnMenuItemClickListener((MenuItem menuItem) -> {
                // The position is read when an item is chosen, not when the menu opened, so a row
                // that moved in the meantime reports its current position.
                int position = getAdapterPosition();
                if (mMenuListener != null && position != RecyclerView.NO_POSITION)
                    mMenuListener.onMenuItemClick(view, position, menuItem);
                // Returning false tells the popup that this listener did not consume the click.
                return false;
            });
            // The entry's visibility comes from the last bind and is set just before the popup is
            // shown.
            contextMenu.getMenu().findItem(R.id.menu_default).setVisible(isDefault);
            contextMenu.show();
        }

        @Override
        public void onClick(View view) {
            // Only the menu button has this holder as its click listener; the id check keeps any
            // other view from opening the menu.
            if (view.getId() == R.id.address_menu) {
                onCreateContextMenu(view);
            }
        }
    }
}
