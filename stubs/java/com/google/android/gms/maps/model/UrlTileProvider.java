// Stand-in for the Google Maps SDK (a renderer that cannot run here): tiles fetched from URLs.
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The URL of the tile at x, y and zoom, or null when there is none. */
    public abstract URL getTileUrl(int x, int y, int zoom);

    /** Reads the tile from getTileUrl; NO_TILE when the URL is null, null when it cannot be read. */
    @Override
    public final Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) return NO_TILE;
        try (InputStream in = throughHosts(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new Tile(width, height, out.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    /** The host setting (system property taxi.hosts, see utils.net.ClientConfig) applies to tiles too. */
    private static URL throughHosts(URL url) throws IOException {
        String hosts = System.getProperty("taxi.hosts", "");
        if (hosts.isEmpty()) return url;
        URL base = new URL(hosts);
        return new URL(base.getProtocol(), base.getHost(), base.getPort(), url.getFile());
    }
}
