/*
 * Holds the shared set-up for a Google map screen as a ContextWrapper. setSettingsMap turns off
 * most UI controls and gestures, limits zoom to 8–18 and animates to zoom 12. It then builds and
 * connects a GoogleApiClient for the location API. That client is stored in a field, so
 * setGoogleApiConnect and setGoogleApiDisconnect do nothing until setSettingsMap has run once.
 * setSettingsCamera moves the camera at once to a target and zoom, facing north with no tilt.
 */
package org.ta.easy.map;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public abstract class CompatMapViewSetting extends ContextWrapper {
    /**
     * Null until setSettingsMap builds it; a later call to setSettingsMap replaces it with a new
     * client.
     */
    private GoogleApiClient mGoogleApiClient;

    public CompatMapViewSetting(Context base) {
        super(base);
    }

    protected void setGoogleApiConnect() {
        if (mGoogleApiClient != null)
            if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting())
                mGoogleApiClient.connect();
    }

    protected void setGoogleApiDisconnect() {
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    protected GoogleMap setSettingsMap(GoogleMap googleMap, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        googleMap.setBuildingsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        //Toolbar
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        // Zoom limits are set before the animations, so the zoom-12 target lies inside the 8–18
        // range.
        googleMap.setMinZoomPreference(8);
        googleMap.setMaxZoomPreference(18);
        googleMap.animateCamera(CameraUpdateFactory.zoomIn(), 1500, null);
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 1500, null);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getBaseContext());
        builder.addApi(LocationServices.API);
        // Callbacks are optional: a null argument builds the client without any.
        if (connectionCallbacks != null) builder.addConnectionCallbacks(connectionCallbacks);
        mGoogleApiClient = builder.build();
        // Connects at once, so registered callbacks can fire right after set-up.
        mGoogleApiClient.connect();
        return googleMap;
    }

    protected void setSettingsCamera(GoogleMap googleMap, LatLng latLng, float zoomLevel) {
        try {
            // bearing 0 and tilt 0 keep the camera facing north and flat, matching the rotate and
            // tilt gestures turned off in setSettingsMap.
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(zoomLevel) // Sets the zoom
                    .bearing(0) // Camera points north
                    .tilt(0) // No tilt
                    .build(); // Creates a CameraPosition from the builder

            // A null map skips the move, but the position is still built.
            if (googleMap != null)
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } catch (Exception ex) {
            // Appending "" makes a null exception message log as the text "null".
            Log.e("Error", ex.getMessage() + "");
        }
    }
}
