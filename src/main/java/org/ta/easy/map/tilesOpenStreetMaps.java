/*
 * Swaps the Google base map for an overlay from the Tiles.OSMTILES source. The constructors just
 * forward to GoogleMaps, and overrideTiles runs the parent's version before blanking the base map
 * and adding the overlay.
 */
package org.ta.easy.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.ta.easy.activity.BaseMapActivity;

public final class tilesOpenStreetMaps extends GoogleMaps {

    /**
     * Constructor
     */
    public tilesOpenStreetMaps(Context context, BaseMapActivity base) {
        super(context, base);
    }

    public tilesOpenStreetMaps(Context context, BaseMapActivity base, int style) {
        super(context, base, style);
    }

    @Override
    public void overrideTiles() {
        super.overrideTiles();
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        UrlTileProviderCustom customTileProvider = new UrlTileProviderCustom(512, 512, Tiles.OSMTILES);
        // Each call of addTileOverlay adds one more overlay, so repeated calls of overrideTiles
        // stack overlays.
        mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
    }

}
