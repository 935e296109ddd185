package org.ta.easy.view.recycler;

import android.view.View;

/**
 * A click on a list row, with the row's adapter position.
 */
public interface OnRecyclerViewClickListener {

    void onClick(View view, int position);

}
