// Stand-in for the Google Maps SDK (a renderer that cannot run here): keeps state only.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing: it keeps the camera, map type, markers, lines and tile layers, and
 * tells its camera listeners of each camera change on the main thread, as the SDK does: one
 * onCameraMove after the change, then onCameraIdle when the move ends (at once for moveCamera,
 * after the duration for animateCamera). A new change cancels a running animation.
 */
public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final int DEFAULT_ANIMATION_MS = 300;

    private final View mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private float minZoom = 2;
    private float maxZoom = 21;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildingsEnabled;
    private boolean myLocationEnabled;

    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private CancelableCallback runningCallback;
    private final Runnable idleTask = new Runnable() {
        @Override
        public void run() {
            CancelableCallback callback = runningCallback;
            runningCallback = null;
            if (callback != null) callback.onFinish();
            if (idleListener != null) idleListener.onCameraIdle();
        }
    };

    /** Made by SupportMapFragment; the view (may be null) gives the map its size and context. */
    public GoogleMap(View mapView) {
        this.mapView = mapView;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        changeCamera(update, 0, null);
    }

    public final void animateCamera(CameraUpdate update) {
        changeCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (durationMs <= 0) throw new IllegalArgumentException("durationMs must be positive");
        changeCamera(update, durationMs, callback);
    }

    private void changeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        CameraPosition next = update.apply(camera, getWidth(), getHeight());
        handler.removeCallbacks(idleTask);
        CancelableCallback cancelled = runningCallback;
        runningCallback = callback;
        if (cancelled != null) cancelled.onCancel();
        // The camera jumps to its end position at once, so getCameraPosition and getProjection
        // already give it while an animation is still running; the SDK moves through intermediate
        // positions and reports onCameraMove for each step.
        camera = clamp(next);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (moveListener != null) moveListener.onCameraMove();
            }
        });
        handler.postDelayed(idleTask, durationMs);
    }

    private CameraPosition clamp(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        return zoom == position.zoom ? position : new CameraPosition.Builder(position).zoom(zoom).build();
    }

    public final void setMinZoomPreference(float minZoomPreference) {
        minZoom = minZoomPreference;
        if (maxZoom < minZoom) maxZoom = minZoom;
        camera = clamp(camera);
    }

    public final void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = maxZoomPreference;
        if (minZoom > maxZoom) minZoom = maxZoom;
        camera = clamp(camera);
    }

    public final Projection getProjection() {
        return new Projection(camera, getWidth(), getHeight());
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public final boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    /** Like the SDK, enabling needs a granted location permission, else SecurityException. */
    public final void setMyLocationEnabled(boolean enabled) {
        // With no view there is no context to ask, so enabling succeeds without the permission
        // check, which the SDK always makes.
        if (enabled && mapView != null
                && mapView.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mapView.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Markers now on the map (stand-in accessor for inspection). */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Lines now on the map (stand-in accessor for inspection). */
    public final List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** Tile layers now on the map (stand-in accessor for inspection). */
    public final List<TileOverlay> getTileOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(tileOverlays));
    }

    /**
     * No move-started listener is kept or called here, unlike the SDK, which also offers
     * setOnCameraMoveStartedListener before onCameraMove.
     */
    public final void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    private int getWidth() {
        return mapView != null ? mapView.getWidth() : 0;
    }

    private int getHeight() {
        return mapView != null ? mapView.getHeight() : 0;
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
