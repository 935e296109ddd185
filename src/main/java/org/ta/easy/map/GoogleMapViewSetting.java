/*
 * Older, deprecated form of the map set-up, kept as an abstract ContextWrapper. The subclass
 * itself is the map's camera-move and camera-idle listener. setSettingsMap registers those
 * listeners and applies the same UI limits and zoom-8–18 range as CompatMapViewSetting, then
 * animates to zoom 12. It also builds and connects a location GoogleApiClient. The connect and
 * disconnect helpers act only after that client exists.
 */
package org.ta.easy.map;

import android.content.Context;
import android.content.ContextWrapper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

@Deprecated
public abstract class GoogleMapViewSetting extends ContextWrapper implements GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener {
    private GoogleApiClient mGoogleApiClient;

    public GoogleMapViewSetting(Context base) {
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
        // The subclass must implement onCameraMove and onCameraIdle, because the map calls them on
        // this object.
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraIdleListener(this);
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.getUiSettings().setRotateGesturesEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setTiltGesturesEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMinZoomPreference(8);
        googleMap.setMaxZoomPreference(18);
        googleMap.animateCamera(CameraUpdateFactory.zoomIn(), 1500, null);
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(12), 1500, null);
        // The callbacks argument is passed straight to the builder, with no null check here.
        mGoogleApiClient = new GoogleApiClient.Builder(getBaseContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(connectionCallbacks)
                .build();

        mGoogleApiClient.connect();
        return googleMap;
    }

}
