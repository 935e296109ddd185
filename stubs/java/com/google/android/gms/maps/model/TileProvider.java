// Stand-in for the Google Maps SDK (a renderer that cannot run here): source of tile images.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile at a position. */
    Tile NO_TILE = new Tile(-1, -1, null);

    /** Returns the tile, NO_TILE when there is none, or null when it is not available now. */
    Tile getTile(int x, int y, int zoom);
}
