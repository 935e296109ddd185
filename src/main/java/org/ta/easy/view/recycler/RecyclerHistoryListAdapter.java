/*
 * Lists past orders as rows showing date, start time, route ends and price, each row with its own
 * menu button. setDataChanged copies the given list and redraws, and onBindViewHolder passes the
 * item at each position to the holder's onBind, which formats it. A tap on the row goes to the
 * click listener with its position. A tap on the menu button opens a popup whose choice goes to
 * the menu listener with the position and the chosen item. Both listeners are handed to a holder
 * when it is created, so they need to be set before rows are made.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;

public class RecyclerHistoryListAdapter extends RecyclerView.Adapter<RecyclerHistoryListAdapter.ViewListItemHolder> {

    /**
     * Copy of the last list given to setDataChanged; it is null before that, which counts as zero
     * rows.
     */
    private List<History> mItems;
    private LayoutInflater mInflater;
    private OnRecyclerViewClickListener mListener;
    private OnRecyclerViewMenuListener mMenuListener;
    private LinearLayoutManager mLinearLayoutManager;

    public void setOnRecyclerViewClickListener(OnRecyclerViewClickListener listener) {
        mListener = listener;
    }

    public void setOnRecyclerViewMenuListener(OnRecyclerViewMenuListener listener) {
        mMenuListener = listener;
    }

    public RecyclerHistoryListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    /**
     * Copies the list, so the caller can keep changing its own without touching the rows, then
     * redraws all rows.
     */
    public void setDataChanged(List<History> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public List<History> getData() {
        return mItems;
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    /**
     * Null only for an empty or unset list; onBind skips a null item.
     */
    private History getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    @Override
    public ViewListItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewListItemHolder(mInflater.inflate(R.layout.item_order_history_list, viewGroup, false), mListener, mMenuListener);
    }

    @Override
    public void onBindViewHolder(ViewListItemHolder holder, int position) {
        holder.onBind(getItem(position));
    }

    @Override
    public void onViewRecycled(ViewListItemHolder holder) {
        super.onViewRecycled(holder);
    }

    class ViewListItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnRecyclerViewClickListener mListener;
        private OnRecyclerViewMenuListener mMenuListener;
        private TextView mDate, mTime, mStart, mFinish, mCost;

        ViewListItemHolder(View v, OnRecyclerViewClickListener listener, OnRecyclerViewMenuListener menuListener) {
            super(v);

            mListener = listener;
            mMenuListener = menuListener;

            mDate = v.findViewById(R.id.history_date);
            mTime = v.findViewById(R.id.history_time);
            mStart = v.findViewById(R.id.start);
            mFinish = v.findViewById(R.id.finish);
            mCost = v.findViewById(R.id.cost);

            v.setOnClickListener(this);
            v.findViewById(R.id.address_menu).setOnClickListener(this);
        }

        void onBind(final History item) {

            if (item != null) {

                // The date is split on '-' as year-month-day, and parts 1 and 2 become month/day.
                // A date with fewer than three parts throws here.
                String month = item.getDate().split("-")[1];
                String day = item.getDate().split("-")[2];

                mDate.setText(String.format("%s/%s", month, day));
                // Only the text before the first '-' of the time is shown.
                mTime.setText(item.getTime().split("-")[0]);

                // With no roads, the start and finish views are cleared.
                if (item.getRoads().size() > 0) {
                    // When the first and last roads are equal, for example a trip with a single
                    // road, the start is shown alone. Otherwise it gets a trailing ' -' that leads
                    // on to the finish line.
                    String start = item.getRoads(0).equals(item.getRoads(item.getRoads().size() - 1)) ?
                            String.format("%s %s", item.getRoads(0).getStreet(), item.getRoads(0).getHouse()) :
                            String.format("%s %s -", item.getRoads(0).getStreet(), item.getRoads(0).getHouse());

                    String finish = String.format("%s %s", item.getRoads(item.getRoads().size() - 1).getStreet(),
                            item.getRoads(item.getRoads().size() - 1).getHouse());

                    // The finish line is hidden when the trip's ends match and made visible again
                    // otherwise, because a reused row may have hidden it.
                    if (item.getRoads(0).equals(item.getRoads(item.getRoads().size() - 1))) {
                        mFinish.setVisibility(View.GONE);
                    } else {
                        mFinish.setVisibility(View.VISIBLE);
                        mFinish.setText(finish);
                    }

                    // Lower case is applied to the start text only.
                    mStart.setText(start.toLowerCase());
                } else {
                    mStart.setText("");
                    mFinish.setText("");
                }

                // The price is drawn large and the service currency small after a space, using
                // HTML tags that Html.fromHtml turns into spans.
                String price = String.format("<big>%s</big>&nbsp<small>%s</small>", item.getPrice(), TaxiService.getInstance().getCurrency());
                mCost.setText(Html.fromHtml(price), TextView.BufferType.SPANNABLE);
            }
        }

        @Override
        public void onClick(View v) {
            int vId = v.getId();
            // The row and its menu button share this listener, and the view id tells which one was
            // tapped.
            if (vId != R.id.address_menu) {
                int position = getAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    mListener.onClick(v, position);
                }
            } else {
                onCreateContextMenu(v);
            }
        }

        /**
         * Builds a popup anchored at the menu button and fills it from menu_history.
         */
        private void onCreateContextMenu(final View v){
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.menu_history, popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The position is read when a choice is made, not when the menu opened, so a
                    // list change in between gives the row's current position or drops the choice.
                    int position = getAdapterPosition();
                    if (mMenuListener != null && position != RecyclerView.NO_POSITION){
                        mMenuListener.onMenuItemClick(v, position, item);
                    }
                    // Returning false leaves the menu click unconsumed by this handler.
                    return false;
                }
            });
            popupMenu.show();

        }
    }

}
