/*
 * Shows map tiles from a tile source chosen by the caller rather than a built-in one. The source
 * string is stored in either constructor and read once per overrideTiles call, which blanks the
 * Google base map and adds a single overlay built from it.
 */
package org.ta.easy.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.ta.easy.activity.BaseMapActivity;

public class tilesPersonalOpenStreetMaps extends  GoogleMaps {

    /**
     * Passed unchanged to UrlTileProviderCustom; it is assigned only after super returns, so any
     * parent code that runs during construction cannot see it yet.
     */
    private String mPersonalTiles;

    /**
     * Constructor
     */
    public tilesPersonalOpenStreetMaps(Context context, BaseMapActivity base, String personalTiles) {
        super(context, base);
        mPersonalTiles = personalTiles;
    }

    public tilesPersonalOpenStreetMaps(Context context, BaseMapActivity base, int style, String personalTiles) {
        super(context, base, style);
        mPersonalTiles = personalTiles;
    }

    @Override
    public void overrideTiles() {
        super.overrideTiles();
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        UrlTileProviderCustom customTileProvider = new UrlTileProviderCustom(512, 512, mPersonalTiles);
        mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(customTileProvider));
    }
}
