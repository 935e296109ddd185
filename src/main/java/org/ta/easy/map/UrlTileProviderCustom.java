package org.ta.easy.map;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles from a URL template with {z}, {x} and {y}. A template that is empty or no URL gives no
 * tiles.
 */
public class UrlTileProviderCustom extends UrlTileProvider {

    private final String mUrlTemplate;

    public UrlTileProviderCustom(int width, int height, String urlTemplate) {
        super(width, height);
        mUrlTemplate = urlTemplate;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        if (mUrlTemplate == null) return null;
        try {
            return new URL(mUrlTemplate.replace("{z}", String.valueOf(zoom))
                    .replace("{x}", String.valueOf(x))
                    .replace("{y}", String.valueOf(y)));
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
