/*
 * Map screen for choosing the drop-off point, which goes at position 1 of the order's route. The
 * map base class drives it through the overridden setters. getInitializeView wires the drop-off
 * button to getButtonAction with index 1 and the editable flag off, and wires the GPS button to
 * the presenter's position lookup. Back removes the point at that index, so the route returns to
 * what it held before this screen.
 */
package org.ta.easy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.ta.easy.R;
import org.ta.easy.instances.Order;
import org.ta.easy.map.iMap;

public class MapAddressDropOff extends BaseMapActivity {

    private ImageView gpsButton;
    private TextView mapTitleAddress, placeMapTitlePoint;
    private Button mAction;
    private iMap.Presenter presenterMaps;


    @Override
    protected int getActivityToolbarMenu() {
        return R.menu.menu_search;
    }

    @Override
    protected int getActivityIndex() {
        // Route position this screen writes through getButtonAction and removes on Back.
        return 1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenterMaps = getPresenterMaps();
    }

    @Override
    public void getInitializeView(Order order) {
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        mAction = findViewById(R.id.btnAction);
        mAction.setText(R.string.drop_off);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getButtonAction(order, getActivityIndex(), false);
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
    public void onBackPressed() {
        // Removes only when a second point exists. A route of size 2 loses index 1 and keeps index
        // 0, while a route of size 1 is left alone.
        if (Order.getInstance().getRoad().size() > 1)
            Order.getInstance().getRoad().remove(getActivityIndex());
        super.onBackPressed();
    }

    @Override
    public void setPlaceMapTitlePoint(String text) {
        placeMapTitlePoint.setText(text);
    }

    @Override
    public void setMapTitleAddress(String text) {
        // The address is shown as a hint, not as text.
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

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_main_map3;
    }
}
