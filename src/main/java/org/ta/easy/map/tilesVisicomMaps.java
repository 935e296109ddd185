/*
 * Replaces the Google base map with 256 by 256 tiles from the Tiles.VISICOM source.
 * UrlTileProviderVisicom supplies the tiles, and CanvasTileProvider wraps it, so the map only ever
 * talks to the wrapper.
 */
package org.ta.easy.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.ta.easy.activity.BaseMapActivity;

public final class tilesVisicomMaps extends GoogleMaps {


    /**
     * Constructor
     */
    public tilesVisicomMaps(Context context, BaseMapActivity base) {
        super(context, base);
    }

    public tilesVisicomMaps(Context context, BaseMapActivity base, int style) {
        super(context, base, style);
    }

    @Override
    public void overrideTiles() {
        super.overrideTiles();
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        UrlTileProviderVisicom tileProvider = new UrlTileProviderVisicom(256, 256, Tiles.VISICOM);
        // The map receives the canvas wrapper, not the URL provider itself.
        CanvasTileProvider canvasTileProvider = new CanvasTileProvider(tileProvider);
        mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProvider));
    }

}
