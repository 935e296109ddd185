// Stand-in for the Google Maps SDK (a renderer that cannot run here): makes camera changes.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        if (position == null) throw new NullPointerException("cameraPosition must not be null");
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition.Builder(current).zoom(current.zoom + 1).build();
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition.Builder(current).zoom(zoom).build();
            }
        };
    }

    /**
     * Centres the bounds and takes the largest zoom that fits them into the map less padding on
     * each side. Like the SDK, it throws IllegalStateException when the map has no size yet.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                            + "Most likely, layout has not yet occured for the map view.");
                }
                double x1 = Projection.worldX(bounds.southwest.longitude);
                double x2 = Projection.worldX(bounds.northeast.longitude);
                double y1 = Projection.worldY(bounds.northeast.latitude);
                double y2 = Projection.worldY(bounds.southwest.latitude);
                double spanX = Math.max(x2 - x1, 1e-9);
                double spanY = Math.max(y2 - y1, 1e-9);
                double fitX = Math.max(width - 2 * padding, 1) / spanX;
                double fitY = Math.max(height - 2 * padding, 1) / spanY;
                float zoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2));
                LatLng centre = Projection.toLatLng((x1 + x2) / 2, (y1 + y2) / 2);
                return new CameraPosition(centre, zoom, 0, 0);
            }
        };
    }
}
