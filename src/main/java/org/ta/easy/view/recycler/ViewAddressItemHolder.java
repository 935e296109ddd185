/*
 * Row holder for an address, showing an icon, a header and an address line, with an edit button
 * and a popup menu. Which controls respond depends on the listeners passed in. The edit button is
 * wired only when there is a click listener, and without a menu listener the menu container is
 * hidden. setRecentView fills the row with a given icon and the address's parts. Menu choices go
 * to the menu listener with the row position and the chosen item.
 */
package org.ta.easy.view.recycler;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;

public class ViewAddressItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private OnRecyclerViewClickListener mListener;
    private OnRecyclerViewMenuListener mMenuListener;
    private ImageView mImage;
    private TextView mHeader, mLabel;

    ViewAddressItemHolder(View v, OnRecyclerViewClickListener listener, OnRecyclerViewMenuListener menuListener) {
        super(v);

        mImage = v.findViewById(R.id.imgPoint);
        mHeader = v.findViewById(R.id.header);
        mLabel = v.findViewById(R.id.label);

        mListener = listener;
        mMenuListener = menuListener;

        // Only the edit button is registered here, so onClick's non-menu branch handles edit taps.
        if (mListener != null) {
            v.findViewById(R.id.edit).setOnClickListener(this);
        }

        if (mMenuListener != null) {
            v.findViewById(R.id.address_menu).setOnClickListener(this);
        } else {
            v.findViewById(R.id.container_menu).setVisibility(View.GONE);
        }
    }

    void setRecentView(final AddressPush item, int resource) {
        if (item == null){
            return;
        }

        mImage.setImageResource(resource);
        // The header starts as the generic map point text and is replaced only by a non-empty
        // POINT place.
        mHeader.setText(R.string.map_point);

        String place = item.placeConstructor(AddressPush.Place.POINT);
        if (place != null && !place.isEmpty()) {
            mHeader.setText(place);
        }
        mLabel.setText(item.placeConstructor(AddressPush.Place.ADDRESS));
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId != R.id.address_menu) {
            // The position comes from getAdapterPosition and is passed on unchanged.
            int position = getAdapterPosition();
            if (mListener != null) {
                mListener.onClick(v, position);
            }
        } else {
            onCreateContextMenu(v);
        }
    }

    private void onCreateContextMenu(final View v){
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_address, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The position is read when a choice is made; a choice made after the row left the
                // list is dropped.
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
