// Stand-in for the Google Maps SDK (a renderer that cannot run here): a camera change to apply.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after this change, from the current one and the map size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
