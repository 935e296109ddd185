/*
 * Shows taxi cars and map points as markers on a GoogleMap. startTimer polls InfoCars every 5
 * seconds around the camera centre taken when it starts, and moves each tick onto the main looper.
 * getMoveCarMarker then matches the reply with mMarkers by driver id: cars no longer listed are
 * removed, known visible ones get a fresh icon and glide to their new spot over about 5 s, and the
 * rest get new markers. showMapPointsInRadius does the same matching for points in mPoints, but
 * only at zoom above 16 up to 18, and keeps in mPoint a first point closer than 20 m. Animations
 * run as Handler frames on the calling thread's looper.
 */
package org.ta.easy.map;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.InfoCars;
import org.ta.easy.queries.api.InfoPoint;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.utils.net.OkAsyncQuery;

public final class MarkerDrawer {

    private static final String TAG = "MarkerDrawer";

    private GoogleMap mGoogleMap;

	/**
	 * Null whenever no poll is running; showCars reads it to drop replies that arrive after
	 * stopTimer.
	 */
	private Timer myTimer;

	/**
	 * Car markers keyed by driver id; most animations check each frame that the marker they move
	 * is still the one stored here.
	 */
	private Map<Integer, Marker> mMarkers = new HashMap<>();
	/**
	 * Point markers keyed by point id.
	 */
	private Map<Integer, Marker> mPoints  = new HashMap<>();
	/**
	 * Point from the last reply lying within 20 m; reset to null before each point query and
	 * whenever a point marker is removed.
	 */
	private ModelPoint mPoint = null;

    /**
     * When false, the timer methods and showCarsInRadius do nothing; clearCarsInRadius and the
     * point methods still work.
     */
    private boolean isNeedCarShow = true;

    /**
     * Car icons per driver status, picked by getCarImageByStatus.
     */
    private volatile BitmapDescriptor car_free;
    private volatile BitmapDescriptor car_work;
    private volatile BitmapDescriptor car_rest;

    private volatile BitmapDescriptor map_point;
    /**
     * Replaced by a new instance before each addMarker, so settings from one marker never carry
     * over to the next.
     */
    private MarkerOptions markerOptions = new MarkerOptions();

    /**
     * Shared by all car markers: while one rotateMarker run is going, further rotateMarker calls
     * for any marker are ignored.
     */
    private boolean
        isMarkerRotating = false;

    /**
     * Loads the three car icons at half size and the grey point pin at 0.7 scale with the points
     * tint colour; isNeedCarShow keeps its default true.
     */
    private MarkerDrawer(Activity context, GoogleMap mGoogleMap) {

	    this.mGoogleMap = mGoogleMap;

        Context mContext = context.getBaseContext();
        BitmapUtil bmu = new BitmapUtil();

        car_free = bmu.bitmapSizeByScale(mContext, R.drawable.car_free, 0.5f);
        car_work = bmu.bitmapSizeByScale(mContext, R.drawable.car_work, 0.5f);
        car_rest = bmu.bitmapSizeByScale(mContext, R.drawable.car_rest, 0.5f);

        map_point = bmu.bitmapSizeByScale(mContext, R.drawable.ic_map_marker_grey600_48dp, R.color.points_markers_tint_color,0.7f);
    }

    public MarkerDrawer(Activity context, GoogleMap mGoogleMap, boolean isNeedCarShow) {
        this(context, mGoogleMap);
        this.isNeedCarShow = isNeedCarShow;
    }

    void stopTimer() {
	    if( isNeedCarShow ) {
            try {
                // cancel() stops future ticks. A poll already posted or in flight still runs, but
                // its reply is dropped, as myTimer is null from here on.
                if (myTimer != null) {
                    myTimer.cancel();
                    myTimer = null;
                }
                // Only car markers are removed here; point markers in mPoints stay on the map.
                if (mGoogleMap != null && !mMarkers.isEmpty()) {
                    for (Marker m : mMarkers.values()) {
                        m.remove();
                    }
                    mMarkers.clear();
                }
            } catch (Exception e) {
                // Failures are only logged, so the caller never sees them.
                Log.e(TAG, "StopTimer error: " + e.getMessage());
            }
        }
	}
    void startTimer(boolean showOnlyOrder) {
        if( isNeedCarShow ) {
            // Polls around the camera centre as it is at this call; later panning does not move
            // the polled spot until the timer is started again.
            startTimer(mGoogleMap.getCameraPosition().target, showOnlyOrder);
        }
	}
    private void startTimer(final LatLng latLng, final boolean showOnlyOrder) {
        myTimer = new Timer();
        Log.i("infoCars", "startTimer");

        // The TimerTask runs on the timer's background thread, so each tick posts showCars to the
        // main looper, where Google Maps markers may be changed. The first tick fires at once,
        // then every 5000 ms.
        myTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						showCars(latLng, showOnlyOrder);
					}
				});
			}
		}, 0, 5 * 1000L);
	}


	public void showCarsInRadius(List<Driver> drivers) {
	    if( isNeedCarShow ) {
            // An empty list returns at once, so no car marker is removed or moved.
            if (!drivers.isEmpty()) {
                getMoveCarMarker(drivers);
            }
        }
	}
    public void clearCarsInRadius() {
        if (mGoogleMap != null && !mMarkers.isEmpty()) {
            for (Marker m : mMarkers.values()) {
                m.remove();
            }
            mMarkers.clear();
        }
    }
    void showMapPointsInRadius(final boolean addOnMap, final OkAsyncQuery.OnFinallyQuery onFinallyQuery) {
	    // Clearing mPoint first makes hasPoint false until a reply picks a new close point.
	    mPoint = null;
	    // Query is centred on the camera target at call time; onFinallyQuery is handed on to
	    // InfoPoint.
	    new InfoPoint(new Options(TaxiService.getInstance(), Customer.getInstance()), mGoogleMap.getCameraPosition().target
                , new InfoPoint.OnPointMapListener() {
                    @Override
                    public void onPointsFound(List<ModelPoint> list) {
                        // Zoom is read when the reply arrives: at 17 the points are drawn, at 16
                        // or 18.5 all point markers are cleared. An empty list at a valid zoom
                        // keeps the existing markers.
                        if (mGoogleMap.getCameraPosition().zoom > 16f && mGoogleMap.getCameraPosition().zoom <=18f ) {
                            if (list != null && list.size()>0) {
                                getPlaceMarker(list, addOnMap);
                            }
                        } else {
                            clearMapPointsInRadius();
                        }
                    }
                    @Override
                    public void onPointsEmpty() {
                        // Only the selected point is dropped; point markers already on the map
                        // stay.
                        mPoint = null;
                    }
                    @Override
                    public void onError(ServerFails errorMessage) {
                    }
                }, onFinallyQuery);
    }
    public ModelPoint getPoint() {
        return mPoint;
    }
    public boolean hasPoint() {
        // True only for a non-null point that also reports itself non-empty.
        return mPoint != null && !mPoint.isEmpty();
    }
    public void clearMapPointsInRadius() {
        if (mPoints != null && !mPoints.isEmpty()) {
            // Loops over a copy because removing from mPoints while walking its own key set would
            // throw ConcurrentModificationException.
            Map<Integer, Marker> mList = new HashMap<>(mPoints);
            for (int idKey : mList.keySet()) {
                mPoints.get(idKey).remove();
                mPoints.remove(idKey);
                mPoint = null;
            }
            mList.clear();
        }
    }
	private void showCars(LatLng latLng, final boolean showOnlyOrder){
		// Options wraps the TaxiService and Customer singletons for the request; errors are
		// ignored, leaving the markers as they were.
		new InfoCars(new Options(TaxiService.getInstance(), Customer.getInstance()), latLng, new InfoCars.OnCarPositionListener() {
			@Override
			public void onSuccess(List<Driver> drivers) {
				// A null or empty reply keeps the markers from the last poll. Removing vanished
				// cars needs a non-empty list. A reply after stopTimer draws nothing.
				if( myTimer != null && drivers != null && !drivers.isEmpty() ) {
				    getMoveCarMarker(drivers);
                }
			}
			@Override
			public void onError(ServerFails errorMessage) { }
		});
	}



    /**
     * Matches mPoints with a non-empty reply in two passes, then picks the selected point.
     * Example: mPoints holds ids 4 and 7 and the reply has 7 and 9: marker 4 is removed and mPoint
     * cleared, 7 is kept, and 9 is added when addOnMap is true.
     */
    private void getPlaceMarker(List<ModelPoint> points, boolean addOnMap) {
	    try {
            boolean needRemove = true;
            // удаляем точки, которых больше нет в ответе
            Map<Integer, Marker> pointsMarker = new HashMap<>(mPoints);
            for (int idMarker : pointsMarker.keySet()) {
                needRemove = true;
                for (ModelPoint p : points) {
                    if (idMarker == p.getId()) { // если есть добавленный маркер точки на карте
                        needRemove = false;
                    }
                }
                if (needRemove) {
                    mPoints.get(idMarker).remove(); // удаляем пропавшие точки
                    mPoints.remove(idMarker);
                    mPoint = null;
                }
            }
            pointsMarker.clear();

            // добавляем новые точки...
            for (ModelPoint p : points) {
                needRemove = true;
                Marker marker = mPoints.get(p.getId()); // если такого нет, то добавляем
                // An existing but hidden marker counts as missing and gets a new marker under the
                // same id.
                if( marker != null && marker.isVisible() ) {
                    needRemove = false;
                }
                if(  needRemove ){ // добавить маркер
                    markerOptions = new MarkerOptions(); //necessary for add multiple markers

                    markerOptions.icon(map_point);
                    markerOptions.alpha(0.8f);
                    markerOptions.position(p.getLatLng());
                    markerOptions.draggable(false);
                    // Puts the bottom centre of the pin icon on the location, so the pin tip marks
                    // the spot; zIndex 50 draws points above cars whose id is below 50.
                    markerOptions.anchor(0.5f, 1);
                    markerOptions.zIndex(50.0f);

                    // With addOnMap false no marker is drawn, yet stale ones are still removed and
                    // mPoint is still chosen.
                    if (addOnMap) {
                        Marker mMarker = mGoogleMap.addMarker(markerOptions);
                        mMarker.setFlat(true);
                        mPoints.put(p.getId(), mMarker);
                    }
                }
            }

            // Only the first point of the reply is tested; it becomes mPoint when it is non-empty
            // and nearer than 20 m, so 12 m qualifies and 25 m leaves mPoint as it was.
            ModelPoint p = points.get(0);
            if( p!= null && !p.isEmpty() && p.getDistanceInMeter() < 20 ) {
                mPoint = p;
            }

        } catch (Exception e) {
            // Any failure stops the rest of the matching and is only logged.
            Log.e("infoPoints", "Ups error: " + e.getMessage());
        }
    }


    /**
     * Same two-pass matching as getPlaceMarker, keyed by driver id. Example: mMarkers has 3 and 5
     * and the reply has 5 and 8: car 3 is removed, car 5 animates to its new spot, and car 8 gets
     * a new marker.
     */
    private void getMoveCarMarker(List<Driver> drivers) {
	    try {
            boolean needRemove = true;
		    // удаляем ненужные машинки (moveMarker), если машины разбежались за радиус
            Map<Integer, Marker> cars = new HashMap<>(mMarkers);
            for (int idMarker : cars.keySet()) {
                needRemove = true;
                for (Driver d : drivers) {
                    if (idMarker == d.getId()) { // если есть добавленный маркер машины на карте
                        needRemove = false;
                    }
                }
                if (needRemove) {
                    mMarkers.get(idMarker).remove(); // удаляем пропавшие с экрана машины
                    mMarkers.remove(idMarker);
                }
            }
            cars.clear();

		    // добавляем отображающиеся на экране машины...
            for (Driver d : drivers) {
                Marker marker = mMarkers.get(d.getId()); // если такого нет, то добавляем

                // The icon is set again on every poll, so a status change shows at once.
                BitmapDescriptor image = getCarImageByStatus(d.getStatus());

                if( marker != null ) { // car
                    if (marker.isVisible()) {
                        marker.setIcon(image);
                        // Transfer cars turn to face their path of travel; the others move and
                        // turn toward the heading given by getVector.
                        if( d.isTransfer() ) {
                            animateByBearing(marker, d.getId(), d.getLatLng(), false);
                        } else {
                            animateMarker2_1(marker, d.getId(), d.getLatLng(), d.getVector(), false);
                        }
                        continue;
                    }
                }

                { // добавить маркер

                    markerOptions = new MarkerOptions(); //necessary for add multiple markers
                    markerOptions.icon(image);
                    markerOptions.rotation(d.getVector());
                    markerOptions.position(d.getLatLng());
                    // A centre anchor makes rotation spin the car about its middle; a zIndex equal
                    // to the driver id draws higher ids on top.
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.zIndex(d.getId());

                    Marker mMarker = mGoogleMap.addMarker(markerOptions);
                    // Flat markers lie on the map surface, so their rotation stays relative to the
                    // map when the camera turns.
                    mMarker.setFlat(true);
                    // The Driver object is kept on the marker as its tag.
                    mMarker.setTag(d);
                    mMarkers.put(d.getId(), mMarker);
                }

            }
        } catch (Exception e) {
            Log.e("infoCars", "Ups error: " + e.getMessage());
        }
    }


    /**
     * Status 1 is free, 2 working, 3 resting; any other value shows the working icon.
     */
    private BitmapDescriptor getCarImageByStatus(int status) {
	    switch( status ) {
            case 1: return car_free;
            case 2: return car_work;
            case 3: return car_rest;
            default: return car_work;
        }
    }

    /**
     * Moves a car in a straight lat/lng line from its current spot to finalPosition over 4998 ms,
     * just under the 5 s poll period, and turns it to the bearing from start to the current frame.
     */
    private void animateByBearing(final Marker marker,
                                  final int id,
                                  final LatLng finalPosition,
                                  final boolean hideMarker) {

        // The Handler binds to the calling thread's looper; the timer path calls this on the main
        // thread.
        final Handler handler = new Handler();

        final long start = SystemClock.uptimeMillis();
        final Projection proj = mGoogleMap.getProjection();
        // The round trip through screen pixels takes the start as the position is drawn on screen.
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final int duration = 4998;

        final Interpolator interpolator = new LinearInterpolator();
        final LatLng endPosition = finalPosition;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A move under 0.00003 degrees on both axes (about 3 m of latitude) is skipped: no
                // frame is drawn and the marker keeps its rotation.
                if (Math.abs(startLatLng.latitude - endPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - endPosition.longitude) < 0.00003) {
                    return;
                }

                long elapsed = SystemClock.uptimeMillis() - start;
                // LinearInterpolator returns its input, so t is elapsed/4998; at 2499 ms t is 0.5
                // and the marker sits halfway.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * endPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * endPosition.latitude + (1 - t) * startLatLng.latitude;
                LatLng newPosition = new LatLng(lat, lng);
                marker.setPosition(newPosition);
                marker.setRotation(UtilPosition.calculateBearing(startLatLng, newPosition));


                // A marker that clearCarsInRadius, stopTimer or a newer reply took off the map
                // stops here, so it is not put back into mMarkers.
                if (t < 1.0 && mMarkers.get(id) == marker) {
                    // About 60 frames per second; putting the marker back keeps its map entry.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    // Callers pass false, so the marker ends visible.
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }
    /**
     * Like animateByBearing, but the heading comes from final_vector via rotateMarker, and frames
     * do not check whether the marker is still stored in mMarkers.
     */
    private void animateMarker2_1(final Marker marker,
                                  final int id,
                                  final LatLng finalPosition,
                                  final float final_vector,
                                  final boolean hideMarker
    ) {
        final Handler handler = new Handler();

        final long start = SystemClock.uptimeMillis();
        final Projection proj = mGoogleMap.getProjection();
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final int duration = 4998;

        final Interpolator interpolator = new LinearInterpolator();
        final LatLng endPosition = finalPosition;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(startLatLng.latitude - endPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - endPosition.longitude) < 0.00003) {
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed/( duration));
                double lng = t * endPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * endPosition.latitude + (1 - t) * startLatLng.latitude;
                LatLng newPosition = new LatLng(lat, lng);

                marker.setPosition(newPosition);

                if( t < 1.0 ) {
                    // Called on every frame; while another rotation is running the call does
                    // nothing, so a new turn starts only after that one ends.
                    rotateMarker(marker, id, final_vector);
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }
    /**
     * Turns from the current rotation to toRotation over 500 ms in 10 ms steps.
     */
    private void rotateMarker(final Marker marker, final int id, final float toRotation) {
        if(!isMarkerRotating ) {

            final Handler handler = new Handler();

            final long start = SystemClock.uptimeMillis();

            final float startRotation = marker.getRotation();
            final long duration = 500;
            final Interpolator interpolator = new LinearInterpolator();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Set on the first frame, not at call time.
                    isMarkerRotating = true;

                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    float rotation = t * toRotation + (1 - t) * startRotation;
                    // Example: start 0 and target -300 give -240 at t 0.8; its negation exceeds
                    // 180, so -120 is applied.
                    marker.setRotation(-rotation > 180 ? rotation / 2 : rotation);

                    // Stops and clears the flag once done, or when the marker is no longer the one
                    // stored for id.
                    if( t < 1.0 && mMarkers.get(id) == marker ) {
                        handler.postDelayed(this, 10);
                        mMarkers.put(id, marker);
                    } else {
                        isMarkerRotating = false;
                    }
                }
            });
        }
    }

    /**
     * Driven by a ValueAnimator over 4995 ms instead of Handler frames; a null marker returns at
     * once. Position is interpolated linearly in lat/lng and rotation follows the bearing from the
     * start.
     */
    public void animateMarker3(final Marker marker, final int id, LatLng finalPosition) {
        if (marker == null) return;
        final LatLng endPosition = finalPosition;

        final Projection proj = mGoogleMap.getProjection();
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));

        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        final long duration = 4995;

        valueAnimator.setDuration(duration);

        valueAnimator.setInterpolator(new LinearInterpolator());

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = animation.getAnimatedFraction();
                // Same 0.00003-degree skip as the Handler variants, checked on every update.
                if (Math.abs(startLatLng.latitude - endPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - endPosition.longitude) < 0.00003) {
                    return;
                }
                double lng = v * endPosition.longitude + (1 - v) * startLatLng.longitude;
                double lat = v * endPosition.latitude + (1 - v) * startLatLng.latitude;
                LatLng newPos = new LatLng(lat, lng);
                marker.setPosition(newPos);
                marker.setRotation(UtilPosition.bearingTo(startLatLng, newPos));
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Stores the marker under id when the animation finishes.
                mMarkers.put(id, marker);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    /**
     * Moves like animateByBearing but turns by the shortest angle from the current rotation to
     * finalRotationAngle, spread over the whole move.
     */
    private void animateMarker4(final Marker marker,
                                final int id, final LatLng finalPosition,
                                final float finalRotationAngle,
                                final boolean hideMarker) {
        final Handler handler = new Handler();

        final long start = SystemClock.uptimeMillis();


        final float startRotation = marker.getRotation();

        // Example: from 350 to 10, diff is -340 and step 340, so the turn is 20 with sign +1, a
        // 20-degree clockwise turn through 0.
        float diff = finalRotationAngle - startRotation;
        float step = Math.abs(diff) % 360;
        // shortest turn angle, signed by direction
        final float rotationAngle = (step > 180 ? 360 - step : step) * ((diff >= 0f && diff <= 180f) || (diff <= -180f && diff >= -360f) ? 1 : -1);


        final Projection proj = mGoogleMap.getProjection();
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final int duration = 4998;

        final Interpolator interpolator = new LinearInterpolator();
        final LatLng endPosition = finalPosition;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(startLatLng.latitude - endPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - endPosition.longitude) < 0.00003) {
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * endPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * endPosition.latitude + (1 - t) * startLatLng.latitude;
                LatLng newPosition = new LatLng(lat, lng);
                marker.setPosition(newPosition);

                // Java % keeps the sign, so a turn from 10 to 350 (angle -20) ends at -10, the
                // same heading as 350.
                marker.setRotation((startRotation + t * rotationAngle) % 360);


                if (t < 1.0 && mMarkers.get(id) == marker) {
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /**
     * Same as animateByBearing, except the heading comes from UtilPosition.bearingTo.
     */
    private void animateMarkerTest(final Marker marker, final int id, final LatLng finalPosition,
                                   final boolean hideMarker) {
        final Handler handler = new Handler();

        final long start = SystemClock.uptimeMillis();

        final Projection proj = mGoogleMap.getProjection();
        float startRotation = marker.getRotation();

        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final int duration = 4998;

        final Interpolator interpolator = new LinearInterpolator();
        final LatLng endPosition = finalPosition;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(startLatLng.latitude - endPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - endPosition.longitude) < 0.00003) {
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * endPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * endPosition.latitude + (1 - t) * startLatLng.latitude;
                LatLng newPosition = new LatLng(lat, lng);
                marker.setPosition(newPosition);

                marker.setRotation(UtilPosition.bearingTo(startLatLng, newPosition));

                if (t < 1.0 && mMarkers.get(id) == marker) {
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /**
     * Same frame loop, but positions come from LatLngInterpolator.LinearFixed and the heading from
     * UtilPosition.getBearing.
     */
    private void animateMarker1(final Marker marker, final int id, final LatLng finalPosition,
                                final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = mGoogleMap.getProjection();
        final LatLng startLatLng = proj.fromScreenLocation(proj.toScreenLocation(marker.getPosition()));
        final int duration = 4998;

        final Interpolator interpolator = new LinearInterpolator();
        final LatLng endPosition = finalPosition;

        final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (Math.abs(startLatLng.latitude - endPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - endPosition.longitude) < 0.00003) {
                    return;
                }
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                LatLng newPosition = latLngInterpolator.interpolate(t, startLatLng, endPosition);
                marker.setPosition(newPosition);
                marker.setRotation(UtilPosition.getBearing(startLatLng, newPosition));

                if (t < 1.0 && mMarkers.get(id) == marker) {
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

}
