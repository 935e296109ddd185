/*
 * Shows a finished route on a map. The constructor copies the points and requests the map.
 * onMapReady applies the map settings, centres on the taxi service location at zoom 15 and passes
 * the map to ChooserMap. The route itself is drawn in the API client's onConnected. drawRoad adds
 * a green polyline through every point, fits the camera to their bounds and marks the first and
 * last points.
 */
package org.ta.easy.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.utils.BitmapUtil;

public class GoogleMapsHistory extends CompatMapViewSetting implements OnMapReadyCallback{
    private BitmapUtil mBitmapUtil;
    private List<LatLng> item;
    private GoogleMap mapG;
    private TaxiServiceSettings mSettings;

    public GoogleMapsHistory(Context context, SupportMapFragment mapFragment, List<LatLng> item, TaxiServiceSettings settings) {
        super(context);

        mBitmapUtil = new BitmapUtil();

        mapFragment.getMapAsync( this );
        // The list is copied, so later changes to the caller's list don't change the drawn route.
        this.item = new ArrayList<>(item);
        this.mSettings = settings;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapG = googleMap;

        mapG = setSettingsMap(googleMap, new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Each onConnected call draws again, adding another polyline and pair of markers.
                drawRoad(item);
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        });


        setSettingsCamera(googleMap, TaxiService.getInstance().getLatLng(), 15);
        new ChooserMap(googleMap, mSettings).chooserMap();
    }

    private void drawRoad(List<LatLng> list){
        // A null or empty list draws nothing and leaves the camera on the initial view.
        if (list == null || list.isEmpty()) return;

        Log.i("newOrder", "road: " + mapG.getCameraPosition().target);

        PolylineOptions rectLine = new PolylineOptions();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i = 0; i < list.size(); i++) {
            rectLine.add(new LatLng(list.get(i).latitude, list.get(i).longitude));
            builder.include(new LatLng(list.get(i).latitude, list.get(i).longitude));
        }

        Polyline polyline = mapG.addPolyline(rectLine);
        // The high z-index draws the route above overlays with a lower z-index.
        polyline.setZIndex(5000.0f);
        polyline.setColor(Color.argb(255, 5, 200, 0));

        // Uses 120 px of padding around the bounds; with a single point the bounds shrink to that
        // point and both markers land on it.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 120);
        mapG.moveCamera(cu);

        // Both icons are scaled to 0.8 of their size; the start icon goes on list[0] and the end
        // icon on the last point.
        Bitmap bitmapFrom = mBitmapUtil.getBitmap(getApplicationContext(), R.drawable.ic_point_begin);
        Bitmap bitmapTo = mBitmapUtil.getBitmap(getApplicationContext(), R.drawable.ic_point_end);

        mapG.addMarker(new MarkerOptions()
                .position(new LatLng(list.get(0).latitude, list.get(0).longitude))
                .icon(mBitmapUtil.bitmapSizeByScale(bitmapFrom, 0.8f)));

        mapG.addMarker(new MarkerOptions()
                .position(new LatLng(list.get(list.size() - 1).latitude, list.get(list.size() - 1).longitude))
                .icon(mBitmapUtil.bitmapSizeByScale(bitmapTo, 0.8f)));

    }




}
