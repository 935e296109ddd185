/*
 * Loads the stored messages into a list that shows its own empty view when there are no rows.
 * onCreate wires the adapter, layout manager and empty view once. onStart reloads the rows each
 * time the screen becomes visible, so messages stored while it was hidden appear on return.
 */
package org.ta.easy.activity.menu;

import android.os.Bundle;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.view.recycler.RecyclerMessagesListAdapter;
import org.ta.easy.view.widget.StatefulRecyclerView;

/**
 * The messages that pushes have stored in the local messages table, all types, newest first.
 */
public class Messages extends BaseActivity {

    private RecyclerMessagesListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new RecyclerMessagesListAdapter(this);
        StatefulRecyclerView list = findViewById(R.id.list);
        // The list itself switches the empty view, so this activity never toggles its visibility
        // by hand.
        list.setEmptyView(findViewById(R.id.empty_view));
        list.setLayoutManager(mAdapter.getLayoutManager());
        list.setAdapter(mAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The load happens here, not in onCreate, because onStart runs after mAdapter is built and
        // again on every return. The -1 argument is passed to getMessages as it stands.
        mAdapter.setDataChanged(new BaseHelper(getApplicationContext()).getMessages(-1));
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_messages;
    }
}
