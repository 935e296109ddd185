/*
 * Map screen for changing an already chosen route point, saved with the editable flag on.
 * getEditIndex names the point. The Save button either calls getButtonAction directly or first
 * opens a dialog for housing, entrance, room and a comment. The dialog needs the newly picked
 * address from order.getTemp and fills its fields from the route entry being replaced. Continue
 * writes the typed values into that temp address through setConfirmedOrder before the same
 * getButtonAction call. The GPS button asks the presenter for the current position.
 */
package org.ta.easy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputEditText;

import es.dmoral.toasty.Toasty;

import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.map.iMap;

public class MapAddressEdit extends BaseMapActivity {

    private ImageView gpsButton;
    private TextView mapTitleAddress, placeMapTitlePoint;
    private Button mAction;
    private iMap.Presenter presenterMaps;

    public static final int REQUEST_CODE_OK = 888;
    public static final String BUNDLE_RESULT = "MapsActivityEditableResult";

    @Override
    protected int getActivityToolbarMenu() {
        return R.menu.menu_search;
    }

    @Override
    protected int getActivityIndex() {
        // -1 here, unlike the drop-off screen's 1; the point to change comes from getEditIndex
        // instead.
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenterMaps = getPresenterMaps();
    }

    @Override
    public void getInitializeView(final Order order) {
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        mAction = findViewById(R.id.btnAction);
        mAction.setText(R.string.save);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ask for address details only for the first point when extra options are shown
                if (getEditIndex() > 0) {
                    getButtonAction(order, getEditIndex(), true);
                } else if (isExtraOptionsVisible())
                    getConfirmation(order, getEditIndex(), true);
                else
                    getButtonAction(order, getEditIndex(), true);
            }
        });
        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenterMaps.doDetectPosition();
            }
        });
    }

    @Override
    public void setPlaceMapTitlePoint(String text) {
        placeMapTitlePoint.setText(text);
    }

    @Override
    public void setMapTitleAddress(String text) {
        mapTitleAddress.setHint(text);
    }

    @Override
    public void useConfirmButton(boolean confirm) {
        mAction.setEnabled(confirm);
    }

    @Override
    public void showGpsButton(boolean visible) {
        gpsButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void getConfirmation(final Order order, final int index, final boolean isEditable) {

        // The newly picked address; without one there is nothing to confirm.
        final AddressPush mAddressPush = order.getTemp();
        AddressPush mAddressEdit;

        // Existing details come from the route entry being replaced, or from a blank AddressPush
        // when that index has none, so the fields then start empty.
        if (order.isRoadExist(index))
            mAddressEdit = order.getRoad().get(index);
        else mAddressEdit = new AddressPush();


        // Checked before any dialog is built: with no picked address it shows an error and
        // returns.
        if (mAddressPush == null) {
            Toasty.error(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View conView = getLayoutInflater().inflate(R.layout.dialog_address_confirm, null);

        builder.setCancelable(true);
        builder.setView(conView);

        ((TextView) conView.findViewById(R.id.title_point)).setText(placeMapTitlePoint.getText());
        ((TextView) conView.findViewById(R.id.address_point)).setHint(mapTitleAddress.getHint());

        final TextInputEditText mHousing = conView.findViewById(R.id.housing);
        final TextInputEditText mEntrance = conView.findViewById(R.id.entrance);
        // Focus starts on the entrance field.
        mEntrance.requestFocus();
        final TextInputEditText mRoom = conView.findViewById(R.id.room);
        final TextInputEditText mComments = conView.findViewById(R.id.comments);

        if (mAddressEdit.getHousing() != null)
            mHousing.setText(mAddressEdit.getHousing());
        if (mAddressEdit.getEntrance() != null)
            mEntrance.setText(mAddressEdit.getEntrance());
        if (mAddressEdit.getRoom() != null)
            mRoom.setText(mAddressEdit.getRoom());
        // The comment is read from the whole order, not from the point.
        if (order.getComment() != null)
            mComments.setText(order.getComment());

        final AlertDialog dialog = builder.create();
        dialog.show();

        conView.findViewById(R.id.btnContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values go in a fixed order, housing, entrance, room, comment, which matches the
                // positions setConfirmedOrder reads.
                setConfirmedOrder(order, index, isEditable,
                        mHousing.getText().toString(),
                        mEntrance.getText().toString(),
                        mRoom.getText().toString(),
                        mComments.getText().toString());
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            }
        });
    }

    private void setConfirmedOrder(final Order order, final int index, final boolean isEditable, String... params) {
        final AddressPush address = order.getTemp();
        // If there is no temp address, nothing is saved and the screen stays.
        if (address != null) {
            // Reads positions 0 to 3, so four values are needed; the only caller passes exactly
            // four.
            if (params != null && params.length > 0) {
                address.setHousing(params[0]);
                address.setEntrance(params[1]);
                address.setRoom(params[2]);
                order.setComment(params[3]);
            }
            // Stores the updated address back as the order's temp before getButtonAction uses it
            // at the same index.
            order.setTemp(address);
            getButtonAction(order, index, isEditable);
        }
    }


    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_main_map3;
    }
}
