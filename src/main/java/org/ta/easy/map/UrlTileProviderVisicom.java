package org.ta.easy.map;

import java.net.URL;

/**
 * Visicom tiles: Visicom numbers tile rows from the south (TMS), the map from the north, so the
 * row is turned over: at zoom 2 row 0 becomes row 3.
 */
public class UrlTileProviderVisicom extends UrlTileProviderCustom {

    public UrlTileProviderVisicom(int width, int height, String urlTemplate) {
        super(width, height, urlTemplate);
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        return super.getTileUrl(x, (1 << zoom) - 1 - y, zoom);
    }
}
