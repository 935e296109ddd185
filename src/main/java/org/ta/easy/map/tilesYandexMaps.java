/*
 * Draws the map from an external tile server in place of Google's base tiles. overrideTiles blanks
 * the base map type and adds an overlay whose tiles come from an inner provider, wrapped in
 * CanvasTileProviderTest. The provider keeps one URL template and builds a new URL for each tile
 * the map asks for.
 */
package org.ta.easy.map;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

import org.ta.easy.activity.BaseMapActivity;

public final class tilesYandexMaps extends GoogleMaps {

    public tilesYandexMaps(Context context, BaseMapActivity base) {
        super(context, base);
    }

    public tilesYandexMaps(Context context, BaseMapActivity base, int style) {
        super(context, base, style);
    }

    @Override
    public void overrideTiles() {
        super.overrideTiles();
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        CustomUrlTileProvider customUrlTileProvider = new CustomUrlTileProvider(256, 256,"https://vec03.maps.yandex.net/tiles?l=map&v=18.06.07-0&x={x}&y={y}&z={z}");
        CanvasTileProviderTest canvasTileProviderTest = new CanvasTileProviderTest(customUrlTileProvider);
        mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(canvasTileProviderTest));
    }

    class CustomUrlTileProvider extends UrlTileProvider {

        /**
         * A template with {x}, {y} and {z} placeholders, fixed at construction.
         */
        private String baseUrl;

        CustomUrlTileProvider(int width, int height, String baseUrl) {
            super(width, height);
            this.baseUrl = baseUrl;
        }

        @Override
        public URL getTileUrl(int x, int y, int zoom) {
            try {
                // Every instance of each placeholder is replaced. With x=3, y=5 and zoom=4 the
                // template's x, y and z fields become 3, 5 and 4. The order of the replacements
                // does not matter, because the inserted digits contain no braces.
                String tileUrl = baseUrl.replace("{z}", String.valueOf(zoom));
                tileUrl = tileUrl.replace("{x}", String.valueOf(x));
                tileUrl = tileUrl.replace("{y}", String.valueOf(y));
                // Writes one error-level log line for every tile URL it builds.
                Log.e("Yandex", "tile >> "+tileUrl);
                return new URL(tileUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // A null URL tells the Maps library that there is no tile at this coordinate, so
                // that square stays blank and the rest of the overlay still loads.
                return null;
            }
        }
    }
}
