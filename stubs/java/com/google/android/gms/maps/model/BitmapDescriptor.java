// Stand-in for the Google Maps SDK (a renderer that cannot run here): a marker image, kept as its bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The image this descriptor was made from (stand-in accessor for inspection). */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
