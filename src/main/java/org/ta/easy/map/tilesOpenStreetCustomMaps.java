/*
 * Covers the Google map with a custom tile overlay fed from the Tiles.OSMTILES source instead of
 * its own base map. Both constructors only forward to GoogleMaps, and overrideTiles does the work
 * after the parent's setup has run.
 */
package org.ta.easy.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.ta.easy.activity.BaseMapActivity;

public final class tilesOpenStreetCustomMaps extends GoogleMaps{

    /**
     * Constructor
     */
    public tilesOpenStreetCustomMaps(Context context, BaseMapActivity base) {
        super(context, base);
    }

    public tilesOpenStreetCustomMaps(Context context, BaseMapActivity base, int style) {
        super(context, base, style);
    }

    @Override
    public void overrideTiles() {
        super.overrideTiles();
        // With MAP_TYPE_NONE, Google draws no base tiles, so only the added overlay is visible.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        UrlTileProviderCustom tileProvider = new UrlTileProviderCustom(512, 512, Tiles.OSMTILES);
        mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
    }
}
