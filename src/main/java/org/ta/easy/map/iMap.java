package org.ta.easy.map;

import android.location.Location;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import org.ta.easy.activity.BaseMapActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

/**
 * Contract between the address-picking map screens and their map presenter.
 */
public interface iMap {

    interface Presenter extends OnMapReadyCallback {
        /** Loads the saved service and customer when the app restarts on a map screen. */
        void doLoadPreferences(BaseMapActivity act);

        /** Gives the order being built and the route point this screen fills. */
        void doAcceptUpdatedOrder(Order order, int indexAddress);

        /** Moves the camera to the device position. */
        void doDetectPosition();

        /** Shows an address chosen in the address search and makes it the order's temp point. */
        void doChooseAddress(AddressPush address);

        AddressPush doGetAddress();

        /** The camera target. */
        LatLng getPositionOnMap();

        /** The device position, or null while unknown. */
        LatLng getPosition();

        void onLocationChanged(Location location);

        void doStartCars();

        void doStopCars();
    }
}
