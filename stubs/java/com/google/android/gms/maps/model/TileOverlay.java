// Stand-in for the Google Maps SDK (a renderer that cannot run here): a tile layer on the map, kept as state.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> owner;
    private final TileProvider tileProvider;

    /** Made by GoogleMap.addTileOverlay; owner is the map's layer list, which remove() leaves. */
    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.owner = owner;
        tileProvider = options.getTileProvider();
    }

    public void remove() {
        owner.remove(this);
    }

    /** The provider the layer draws from (stand-in accessor for inspection). */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
