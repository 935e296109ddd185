package org.ta.easy.view.recycler;

import android.view.View;

/**
 * A list row checked or unchecked, with the row's adapter position and its new state.
 */
public interface OnRecyclerViewCheckListener {

    void onCheck(View view, int position, boolean isChecked);

}
