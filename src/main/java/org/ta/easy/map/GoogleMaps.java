/*
 * Drives the order-address map screen. When the map is ready, onMapReady runs initializeVars,
 * doDetectPosition and settingCamera in that order, so the city fallback exists before the camera
 * is placed. After that, camera events flow from onCameraMove to onCameraIdle to detectAddress.
 * That path either restores a stored road address, uses a nearby place from MarkerDrawer, or runs
 * a GeoCoding lookup, and it writes the result into the title views and the Order's temporary
 * address. The flags accessTitleEdit and doGeoCoding each skip one pass of that flow, and
 * doAcceptUpdatedOrder must supply mOrder before any address is stored.
 */
package org.ta.easy.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Locale;

import org.ta.easy.R;
import org.ta.easy.activity.BaseMapActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.GeoCoding;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.net.OkAsyncQuery;

public class GoogleMaps extends GoogleMapViewSetting2 implements iMap.Presenter {

    private int editableActivity = -1; // не равно -1 - координаты полученые только с нажатия на карте
    private int mActIndex = -1; // индекс активности
    /**
     * When false, the next detectAddress shows the stored road address instead of looking one up
     * and then sets this back to true, so only one camera stop is skipped; settingCamera and
     * updateCameraPosition clear it.
     */
    public boolean doGeoCoding = true;

    /**
     * Camera target used when no own position is known; initializeVars sets it from the taxi
     * service or a fixed point.
     */
    private LatLng currentCity;
    /**
     * Last known device position, set by the fused-location success callback and by
     * onLocationChanged; it stays null until one of them delivers a location.
     */
    private LatLng myPosition;

    /**
     * doChooseAddress sets this to false: camera moves are then ignored and the next onCameraIdle
     * only resets it to true, so the chosen address title survives its own animation.
     */
    private boolean accessTitleEdit = true; // точка карты - нельзя изменить

    protected GoogleMap mGoogleMap;
    /**
     * Null until the first onConnected, which is why onCameraIdle and doStopCars check it; each
     * connection replaces it with a new instance.
     */
    private MarkerDrawer mMarkerDrawer; // draw car places and list
    private FusedLocationProviderClient mFusedLocationClient;
    private GeoCoding geoCoding;
    private Order mOrder;
    private BaseMapActivity mMapsActivityView;

    public GoogleMaps(Context context, final BaseMapActivity activity) {
        super(context);
        this.mMapsActivityView = activity;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public GoogleMaps(Context context, final BaseMapActivity activity, int editableActivity) {
        this(context, activity);
        this.editableActivity = editableActivity;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i("GoogleMaps", "onMapReady -> GoogleMap COMPLETE");
        mGoogleMap = setSettingsMap(googleMap, getConnectionCallbacks(mMapsActivityView.getCurrentSettings()));

        initializeVars();
        doDetectPosition();
        settingCamera();

        overrideTiles();
    }

    /**
     * Separates the first onConnected, which only sets up markers, from later calls, which also
     * move the camera back to the road entry at mActIndex.
     */
    private boolean isInit = false;

    private GoogleApiClient.ConnectionCallbacks getConnectionCallbacks(final TaxiServiceSettings settings) {
        return new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                // Skipped on the first connection and while a chosen address is being shown.
                if (isInit && accessTitleEdit) {
                    updateCameraPosition(mActIndex);
                }
                isInit = true;

                // Each connection builds a fresh MarkerDrawer using the car flag from settings,
                // and loads places without a finish callback.
                mMarkerDrawer = new MarkerDrawer(mMapsActivityView, mGoogleMap, settings.isShowCarsOnMap());
                mMarkerDrawer.startTimer(false);
                mMarkerDrawer.showMapPointsInRadius(settings.isServiceAllowPlacesOnMap(), null);

            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        };
    }

    /**
     * Subclasses can override this to change tiles; this class keeps the normal map type.
     */
    protected void overrideTiles() {
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Init city and GPS status listener
     */
    private void initializeVars() {
        // The taxi service's location is preferred; the fixed coordinates below apply only when it
        // has none.
        if (TaxiService.getInstance().getLatLng() != null) {
            currentCity = TaxiService.getInstance().getLatLng();
        } else {
            currentCity = new LatLng(46.975994, 31.988948); // default Nikolaev
        }

        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Without fine-location permission no status listener is registered, so the GPS button
        // then changes only through doDetectPosition's success callback.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Android 12 and later refuse GpsStatus listeners; GnssStatus (Android 7 and later)
        // reports the same start and stop.
        if (lm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Callbacks are posted on the main looper, so showGpsButton updates the view on the UI
            // thread.
            lm.registerGnssStatusCallback(new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    mMapsActivityView.showGpsButton(true);
                }

                @Override
                public void onStopped() {
                    mMapsActivityView.showGpsButton(false);
                }
            }, new Handler(Looper.getMainLooper()));
        } else if (lm != null) {
            // Older releases use the GpsStatus listener; event codes other than start and stop are
            // ignored.
            lm.addGpsStatusListener(new GpsStatus.Listener() {
                public void onGpsStatusChanged(int event) {
                    switch (event) {
                        case GpsStatus.GPS_EVENT_STARTED:
                            mMapsActivityView.showGpsButton(true);
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            mMapsActivityView.showGpsButton(false);
                            break;

                    }
                }
            });
        }
    }

    @Override
    public void doDetectPosition() {
        // Skipped while a chosen address is shown, so the camera is not pulled away to the device
        // location.
        if (!accessTitleEdit) return;

        // Either fine or coarse permission is enough to go on.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        mGoogleMap.setMyLocationEnabled(true);

        // For an editable road point the location layer is turned on, but the camera stays on the
        // stored point that settingCamera chose.
        if (editableActivity > -1) return;
        // getLastLocation can deliver null, for example when no fix is cached, and the camera is
        // then left where it is; the listener is bound to the activity's lifecycle.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(mMapsActivityView, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    myPosition = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraPosition cameraPosition = new CameraPosition.Builder() // move camera to current location
                            .target(myPosition)
                            .zoom(15)
                            .bearing(0)
                            .tilt(0)
                            .build();
                    mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                    mMapsActivityView.showGpsButton(true);
                }
            }
        });
    }

    @Override
    public void doLoadPreferences(final BaseMapActivity act) {

        // Loads only when the shared TaxiService is empty, so a taxi that is already set is not
        // replaced; both the company and the customer are read for the activity's taxi id.
        if (TaxiService.getInstance().isEmpty()) {
            int taxiId = act.getCurrentIdTaxi();
            TaxiService taxi = new BaseHelper(getApplicationContext()).getCompanies(taxiId);
            TaxiService.getInstance().changeTaxi(taxi);

            Customer customer = new BaseHelper(getApplicationContext()).getCustomer(taxiId); // by taxi, not by user
            Customer.getInstance().changeClient(customer);
        }
    }

    @Override
    public AddressPush doGetAddress() {
        // Requires doAcceptUpdatedOrder to have set mOrder; returns whatever detectAddress,
        // doChooseAddress or updateCameraPosition stored last.
        return mOrder.getTemp();
    }

    @Override
    public LatLng getPositionOnMap() {
        // Returns (0,0) until onMapReady has assigned the map.
        return (mGoogleMap != null) ? mGoogleMap.getCameraPosition().target : new LatLng(0,0);
    }

    @Override
    public LatLng getPosition() {
        return myPosition;
    }

    @Override
    public void onCameraMove() {
        // The confirm button stays disabled and the title shows the searching text until
        // onCameraIdle.
        if (!accessTitleEdit) return;
        mMapsActivityView.useConfirmButton(false);
        mMapsActivityView.setMapTitleAddress(getString(R.string.searching_for_address));
    }

    @Override
    public void onCameraIdle() {
        // The idle that ends a doChooseAddress animation only re-enables title editing and keeps
        // the chosen address.
        if (!accessTitleEdit) {
            accessTitleEdit = true;
            return;
        }

        TaxiServiceSettings settings = mMapsActivityView.getCurrentSettings();
        if (mMarkerDrawer != null) {
            // The address lookup starts only after nearby places are loaded, so detectAddress can
            // prefer a place. Before the first onConnected, mMarkerDrawer is null and the lookup
            // runs at once, without places, so the stored point shows on this first idle.
            mMarkerDrawer.showMapPointsInRadius(settings.isServiceAllowPlacesOnMap(), new OkAsyncQuery.OnFinallyQuery() {
                @Override
                public void onFinish() {
                    detectAddress(mGoogleMap.getCameraPosition().target);
                }
            });
        } else {
            detectAddress(mGoogleMap.getCameraPosition().target);
        }

        // Enabled at once, even while the place or address lookup is still pending.
        mMapsActivityView.useConfirmButton(true);
    }

    /**
     * Detect current position
     *
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    @Override
    public void doAcceptUpdatedOrder(Order order, int indexAddress) {
        // mActIndex selects which road entry updateCameraPosition and detectAddress restore; -1
        // means none.
        mOrder = order;
        mActIndex = indexAddress;
    }

    @Override
    public void doChooseAddress(AddressPush address) {
        // Set before the animation, so the move and idle events it causes don't overwrite this
        // address.
        accessTitleEdit = false;
        mMapsActivityView.setPlaceMapTitlePoint(address.placeConstructor(AddressPush.Place.POINT));
        mMapsActivityView.setMapTitleAddress(address.placeConstructor(AddressPush.Place.ADDRESS));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(address.getLatitudeLongitude())
                .zoom(17)
                .bearing(0)
                .tilt(0)
                .build();
        if (mGoogleMap != null) mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        mOrder.setTemp(address);
    }

    @Override
    public void doStopCars() {
        // The API client is disconnected only when markers exist; doStartCars reconnects it.
        if (mMarkerDrawer != null) {
            mMarkerDrawer.stopTimer();
            mMarkerDrawer.clearMapPointsInRadius();
            setGoogleApiDisconnect();
        }
    }

    @Override
    public void doStartCars() {
        setGoogleApiConnect();
    }

    private void detectAddress(LatLng latLng) {
        if (latLng == null) return;

        // A non-null geoCoding makes the call return without a lookup; every call that gets past
        // the restore branch clears it at the end.
        if (geoCoding != null) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, getString(R.string.searching_for_address));
            return;
        }

        // Restore path: with mActIndex at -1 the editable index is used, otherwise mActIndex, and
        // each applies only if the index is inside the road list. Example: a road of 3 stops and
        // mActIndex 1 shows road[1] and stores it as the temp address.
        if (!doGeoCoding) {
            doGeoCoding = true;
            if (mActIndex == -1) {
                if (mOrder != null && editableActivity > -1 && mOrder.getRoad().size() - 1 >= editableActivity) {
                    AddressPush address = mOrder.getRoad().get(editableActivity);
                    // The generic map-point title is set first; a non-empty point name from the
                    // stop then replaces it.
                    mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point));

                    String pointMap = address.placeConstructor(AddressPush.Place.POINT);
                    if (pointMap != null && !pointMap.isEmpty()) {
                        mMapsActivityView.setPlaceMapTitlePoint(pointMap);
                    }

                    mMapsActivityView.setMapTitleAddress(address.placeConstructor(AddressPush.Place.ADDRESS));
                    mOrder.setTemp(address);
                }
            } else if (mActIndex > -1 && mOrder.getRoad().size() > mActIndex) {
                AddressPush address = mOrder.getRoad().get(mActIndex);
                mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point));

                String pointMap = address.placeConstructor(AddressPush.Place.POINT);
                if (pointMap != null && !pointMap.isEmpty()) {
                    mMapsActivityView.setPlaceMapTitlePoint(pointMap);
                }

                mMapsActivityView.setMapTitleAddress(address.placeConstructor(AddressPush.Place.ADDRESS));
                mOrder.setTemp(address);
            }

            return;
        }

        // A place that MarkerDrawer found near the camera wins over geocoding; its name and
        // coordinates, not the camera target, become the temp address.
        if (mMarkerDrawer != null && mMarkerDrawer.hasPoint()) {
            AddressPush address = new AddressPush();
            address.setDataType(4); // map point
            address.setOneStr("");
            address.setPoint(mMarkerDrawer.getPoint().getName());
            address.setLongitude(mMarkerDrawer.getPoint().getLatLng().longitude);
            address.setLatitude(mMarkerDrawer.getPoint().getLatLng().latitude);
            mMapsActivityView.setPlaceMapTitlePoint(address.placeConstructor(AddressPush.Place.POINT));
            mMapsActivityView.setMapTitleAddress(address.placeConstructor(AddressPush.Place.ADDRESS));
            mOrder.setTemp(address);
        } else {
            // Asynchronous reverse lookup of the camera target; results come back through this
            // listener.
            geoCoding = new GeoCoding(latLng, new GeoCoding.GeoCodingListener() {
                @Override
                public void onSuccess(AddressPush address) {
                    mMapsActivityView.setPlaceMapTitlePoint(address.placeConstructor(AddressPush.Place.POINT));
                    mMapsActivityView.setMapTitleAddress(address.placeConstructor(AddressPush.Place.ADDRESS));

                    mOrder.setTemp(address);
                }

                @Override
                public void onEmpty(AddressPush address) {
                    // An empty result drops any point name and shows the generic map-point title
                    // with the address text that came back.
                    if (address.isPointExist()) address.setPoint("");
                    mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point));
                    mMapsActivityView.setMapTitleAddress(address.placeConstructor(AddressPush.Place.ADDRESS));
                    mOrder.setTemp(address);
                }

                @Override
                public void onError(ServerFails error) {
                    // On error, mOrder's temp address is left unchanged.
                    mMapsActivityView.setMapTitleAddress(getString(R.string.move_the_map_or_enter_the_address_manually));
                    mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.address_not_detect));

                }
            });
        }

        geoCoding = null;
    }

    private void settingCamera() {
        // The start target is chosen in rising priority: own position or city, then road[0] if its
        // latitude is non-zero, then, for an editable point, the editable entry. myPosition is
        // filled asynchronously, so it may still be null here.
        LatLng positionOnCreate = myPosition == null ? currentCity : myPosition;

        if (mOrder != null && mOrder.getRoad() != null && mOrder.getRoad().size() != 0 && mOrder.getRoad().get(0) != null && mOrder.getRoad().get(0).getLatitude() != 0) {
            positionOnCreate = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
            // The camera already sits on a stored point, so the first idle shows that point
            // instead of geocoding it.
            doGeoCoding = false;
        }

        // Example: a road of 3 with editableActivity 2 uses road[2]; with editableActivity 5 it
        // falls back to road[0]; a one-stop road always uses road[0].
        if (editableActivity > -1) {
            if (mOrder != null && mOrder.getRoad().size() > 1) {
                if (mOrder.getRoad().size() - 1 >= editableActivity) {
                    positionOnCreate = new LatLng(mOrder.getRoad().get(editableActivity).getLatitude(), mOrder.getRoad().get(editableActivity).getLongitude());
                } else {
                    positionOnCreate = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
                }
            } else if (mOrder != null && mOrder.getRoad().size() == 1) {
                positionOnCreate = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
            }
        }

        setSettingsCamera(mGoogleMap, positionOnCreate, 17);
    }

    private void updateCameraPosition(int actIndex) {
        LatLng latLng = null;
        // doGeoCoding is cleared whenever the road has entries, even when actIndex is out of range
        // and the camera does not move.
        if (mOrder != null && mOrder.getRoad().size() > 0) {
            if (actIndex > -1 && mOrder.getRoad().size() > actIndex) {
                AddressPush address = mOrder.getRoad().get(actIndex);
                if (address != null) {
                    mMapsActivityView.setPlaceMapTitlePoint(address.placeConstructor(AddressPush.Place.POINT));
                    mMapsActivityView.setMapTitleAddress(address.placeConstructor(AddressPush.Place.ADDRESS));

                    latLng = new LatLng(address.getLatitude(), address.getLongitude());
                    mOrder.setTemp(address);
                }
            }

            doGeoCoding = false;
        }

        if (latLng == null) {
            return;
        }

        CameraPosition cameraPosition = new CameraPosition.Builder() // move camera to new position
                .target(latLng)
                .zoom(17)
                .bearing(0)
                .tilt(0)
                .build();

        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }
}
