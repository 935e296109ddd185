/*
 * Lists the map providers the app can use; getMapType turns a numeric setting into one of them.
 */
package org.ta.easy.map;

public enum MapType {
    GOOGLE,
    YANDEX,
    VISICOM,
    OSM,
    OSMPERSONAL,
    OSMCUSTOMTILE,
    GOOGLE_YANDEX;

    public static MapType getMapType(int mapID) {
        MapType mapType;

        // Id 2, unlisted ids such as 0 or 6, and any other value all fall back to GOOGLE.
        switch (mapID) {
            case 1:
                mapType = YANDEX;
                break;
            case 3:
                mapType = VISICOM;
                break;
            case 4:
                mapType = OSMPERSONAL;
                break;
            case 5:
                mapType = OSM;
                break;
            case 7:
                mapType = OSMCUSTOMTILE;
                break;
            case 8:
                mapType = GOOGLE_YANDEX;
                break;
            case 2:
            default:
                mapType = GOOGLE;
                break;
        }

        return mapType;
    }

    public boolean isGoogle() {
        return this == GOOGLE;
    }

    /**
     * Returns the position of the constant in the enum, not the id that getMapType reads: VISICOM
     * gives 2, while id 3 selects it.
     */
    public int getCurrent() {
        return this.ordinal();
    }
}
