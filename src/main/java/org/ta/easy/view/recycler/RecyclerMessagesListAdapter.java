/*
 * Shows messages as title-and-text rows in a list laid out bottom-up. Reverse layout puts item 0
 * at the bottom, and stacking from the end keeps the content anchored there. The first item of the
 * list given to setDataChanged therefore sits lowest, with later items above it. setDataChanged
 * copies the list and redraws, and each row is made in onCreateViewHolder and filled by the
 * holder's bind.
 */
package org.ta.easy.view.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.Message;

public class RecyclerMessagesListAdapter extends RecyclerView.Adapter<RecyclerMessagesListAdapter.ViewItemHolder> {

    private List<Message> mItems;
    private LayoutInflater mInflater;
    private LinearLayoutManager mLinearLayoutManager;

    public RecyclerMessagesListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Together these two calls put position 0 at the bottom edge and fill the list upward from
        // there.
        mLinearLayoutManager.setStackFromEnd(true);
        mLinearLayoutManager.setReverseLayout(true);
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    public void setDataChanged(List<Message> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public ViewItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewItemHolder(mInflater.inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewItemHolder holder, int position) {
        // RecyclerView asks only for positions below getItemCount, so the modulo leaves the
        // position unchanged. With zero items no bind is requested at all.
        holder.bind(getItem(position % getItemCount()));
    }

    @Override
    public int getItemCount() {
        return mItems != null ? mItems.size() : 0;
    }

    private Message getItem(int position) {
        return getItemCount() > 0 ? mItems.get(position) : null;
    }

    class ViewItemHolder extends RecyclerView.ViewHolder {

        private AppCompatTextView mTitle, mMessage;

        ViewItemHolder(View v){
            super(v);

            mTitle = v.findViewById(R.id.title);
            mMessage = v.findViewById(R.id.message);

            // Each holder is kept out of reuse, so a row's views are never handed to another
            // message.
            setIsRecyclable(false);
        }

        void bind(final Message item){
            if (item != null){
                mTitle.setText(item.getTitle());
                mMessage.setText(item.getMessage());
            }
        }

    }

}
