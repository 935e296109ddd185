package org.ta.easy.view.recycler;

import android.view.MenuItem;
import android.view.View;

/**
 * An item picked from a list row's popup menu, with the row's adapter position.
 */
public interface OnRecyclerViewMenuListener {

    void onMenuItemClick(View view, int position, MenuItem item);

}
