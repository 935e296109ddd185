package org.ta.easy.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

/**
 * Fits tiles drawn in the ellipsoidal Mercator projection (Yandex, EPSG:3395) to the map's
 * spherical Mercator grid: the same latitude lies lower on an ellipsoidal tile, so each map tile
 * is drawn from the one or two wrapped tiles that cover its latitudes, shifted on a canvas.
 */
public class CanvasTileProviderTest implements TileProvider {

    private static final int SIZE = 256;
    /** Eccentricity of the WGS84 ellipsoid. */
    private static final double E = 0.0818191908426;

    private final TileProvider mTileProvider;

    public CanvasTileProviderTest(TileProvider tileProvider) {
        mTileProvider = tileProvider;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        int count = 1 << zoom;
        double top = ellipsoidalY(sphericalLatitude(y, count), count);
        double bottom = ellipsoidalY(sphericalLatitude(y + 1, count), count);
        double scale = SIZE / (bottom - top);

        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        boolean drawn = false;
        int last = Math.min(count - 1, (int) Math.floor((bottom - 1e-9) / SIZE));
        for (int row = Math.max(0, (int) Math.floor(top / SIZE)); row <= last; row++) {
            Tile part = mTileProvider.getTile(x, row, zoom);
            // null means "not available now": the map asks again later.
            if (part == null) return null;
            Bitmap image = CanvasTileProvider.decode(part);
            if (image != null) {
                int from = (int) Math.round((row * SIZE - top) * scale);
                int to = (int) Math.round(((row + 1) * SIZE - top) * scale);
                canvas.drawBitmap(image, null, new Rect(0, from, SIZE, to), null);
                drawn = true;
            }
        }
        return drawn ? CanvasTileProvider.encode(bitmap) : NO_TILE;
    }

    /** Latitude in radians of the north edge of spherical tile row y. */
    private static double sphericalLatitude(int y, int count) {
        return Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / count)));
    }

    /** Pixel row of a latitude on the ellipsoidal world map of count tiles. */
    private static double ellipsoidalY(double latitude, int count) {
        double sin = Math.sin(latitude);
        double m = Math.log(Math.tan(Math.PI / 4 + latitude / 2) * Math.pow((1 - E * sin) / (1 + E * sin), E / 2));
        return (1 - m / Math.PI) / 2 * SIZE * count;
    }
}
