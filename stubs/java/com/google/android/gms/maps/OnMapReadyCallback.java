// Stand-in for the Google Maps SDK (a renderer that cannot run here): told when a map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
