// Stand-in for the Google Maps SDK (a renderer that cannot run here): Web-Mercator screen mapping.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Maps points to pixels of the map view for the camera it was made with: the world is 256
 * pixels wide at zoom 0 and doubles with each zoom level; the camera target is the view centre.
 * Bearing and tilt are not applied.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double scale = Math.pow(2, camera.zoom);
        double x = (worldX(location.longitude) - worldX(camera.target.longitude)) * scale + width / 2.0;
        double y = (worldY(location.latitude) - worldY(camera.target.latitude)) * scale + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = Math.pow(2, camera.zoom);
        double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / scale;
        double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / scale;
        return toLatLng(x, y);
    }

    /** World x in pixels at zoom 0. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * 256.0;
    }

    /** World y in pixels at zoom 0. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256.0;
    }

    static LatLng toLatLng(double worldX, double worldY) {
        double longitude = worldX / 256.0 * 360.0 - 180.0;
        double n = Math.PI - 2.0 * Math.PI * worldY / 256.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(latitude, longitude);
    }
}
