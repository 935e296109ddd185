package org.ta.easy.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

/**
 * Draws each map tile from the four tiles of the next zoom level of the wrapped provider, so a
 * provider of 256-px tiles gives 512-px tiles with twice the detail on dense screens.
 */
public class CanvasTileProvider implements TileProvider {

    private static final int SIZE = 512;

    private final TileProvider mTileProvider;

    public CanvasTileProvider(TileProvider tileProvider) {
        mTileProvider = tileProvider;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int half = SIZE / 2;
        boolean drawn = false;
        for (int i = 0; i < 4; i++) {
            int dx = i % 2;
            int dy = i / 2;
            Tile part = mTileProvider.getTile(2 * x + dx, 2 * y + dy, zoom + 1);
            // null means "not available now": the map asks again later.
            if (part == null) return null;
            Bitmap image = decode(part);
            if (image != null) {
                canvas.drawBitmap(image, null, new Rect(dx * half, dy * half, (dx + 1) * half, (dy + 1) * half), null);
                drawn = true;
            }
        }
        return drawn ? encode(bitmap) : NO_TILE;
    }

    static Bitmap decode(Tile tile) {
        if (tile.data == null || tile.data.length == 0) return null;
        return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
    }

    /** The drawn bitmap as a PNG tile. */
    static Tile encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new Tile(bitmap.getWidth(), bitmap.getHeight(), out.toByteArray());
    }
}
