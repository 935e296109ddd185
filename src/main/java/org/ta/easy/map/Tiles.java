package org.ta.easy.map;

/**
 * Tile URL templates; {z}, {x} and {y} are filled in for each tile.
 */
public final class Tiles {

    /** OpenStreetMap raster tiles. */
    public static final String OSMTILES = "https://tile.openstreetmap.org/{z}/{x}/{y}.png";

    /** Visicom raster tiles, numbered from the south (TMS). */
    public static final String VISICOM = "https://tms.visicom.ua/2.0.0/planet3/base/{z}/{x}/{y}.png";

    private Tiles() {
    }
}
