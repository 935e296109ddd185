package org.ta.easy.map;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Bearings between two positions, in degrees clockwise from north, for turning car markers
 * along their way. Two equal positions give 0.
 */
public final class UtilPosition {

    private UtilPosition() {
    }

    /** Initial great-circle bearing from one position to the other, 0 to 360. */
    public static float calculateBearing(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    /** Bearing on the WGS84 ellipsoid, as Location gives it: -180 to 180. */
    public static float bearingTo(LatLng from, LatLng to) {
        Location start = new Location("");
        start.setLatitude(from.latitude);
        start.setLongitude(from.longitude);
        Location end = new Location("");
        end.setLatitude(to.latitude);
        end.setLongitude(to.longitude);
        return start.bearingTo(end);
    }

    /** Bearing on the flat map for short moves, with longitude shrunk by the latitude, 0 to 360. */
    public static float getBearing(LatLng from, LatLng to) {
        double dLat = to.latitude - from.latitude;
        double dLng = (to.longitude - from.longitude) * Math.cos(Math.toRadians(from.latitude));
        return (float) ((Math.toDegrees(Math.atan2(dLng, dLat)) + 360) % 360);
    }
}
