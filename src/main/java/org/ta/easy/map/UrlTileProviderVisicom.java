package org.ta.easy.map;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Visicom tiles: Visicom numbers tile rows from the south (TMS), the map from the north, so the
 * row is turned over: at zoom 2 row 0 becomes row 3.
 */
public class UrlTileProviderVisicom extends UrlTileProvider {

    private final String mUrlTemplate;

    public UrlTileProviderVisicom(int width, int height, String urlTemplate) {
        super(width, height);
        mUrlTemplate = urlTemplate;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        int row = (1 << zoom) - 1 - y;
        try {
            return new URL(mUrlTemplate.replace("{z}", String.valueOf(zoom))
                    .replace("{x}", String.valueOf(x))
                    .replace("{y}", String.valueOf(row)));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
