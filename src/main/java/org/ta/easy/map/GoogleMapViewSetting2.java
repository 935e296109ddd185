/*
 * Adds camera move and idle listening to CompatMapViewSetting by registering itself on the map,
 * then delegating the rest of the set-up.
 */
package org.ta.easy.map;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;

import org.ta.easy.activity.BaseActivity;

public abstract class GoogleMapViewSetting2 extends CompatMapViewSetting implements GoogleMap.OnCameraMoveListener,
        GoogleMap.OnCameraIdleListener {

    public GoogleMapViewSetting2(Context base) {
        super(base);
    }

    /**
     * Uses the activity's base context rather than the activity itself as the wrapped context.
     */
    public GoogleMapViewSetting2(BaseActivity base) {
        super(base.getBaseContext());
    }

    @Override
    protected GoogleMap setSettingsMap(GoogleMap googleMap, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
        // Listeners are registered before super sets up the map and connects the client.
        googleMap.setOnCameraMoveListener(this);
        googleMap.setOnCameraIdleListener(this);
        return super.setSettingsMap(googleMap, connectionCallbacks);
    }
}
