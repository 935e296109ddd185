package org.ta.easy.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.map.GoogleMapsHistory;
import org.ta.easy.map.MarkerDrawer;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.service.OnStatusObserverListener;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.utils.ServiceConnectionManager;
import org.ta.easy.view.CustomViewHelper;
import org.ta.easy.view.DriverView;

/**
 * The order being followed ("THIS_IS_WHOLE_ORDER"): starts StatusObserver and binds to it while
 * shown, then shows the status, the car and the route on the map and the ride, and cancels the
 * order. A finished order goes on to the rating (or the map), a canceled one to the map; an
 * unpaid one is paid in PaymentActivity.
 */
public class MapPendingOrder extends BaseActivity implements OnStatusObserverListener, OnMapReadyCallback {

    public static final String BUNDLE_KEY_ORDER = "THIS_IS_WHOLE_ORDER";

    private Order mOrder;
    private StatusObserver mObserver;
    private ServiceConnectionManager mConnection;

    private SupportMapFragment mMapFragment;
    private MarkerDrawer mMarkerDrawer;
    private boolean mRouteShown = false;

    private TextView mStatus, mArrival, mRoute, mCost;
    private DriverView mDriverView;
    private int mDriverShown = -1;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_map_pending_order;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pending_title);
        mOrder = getIntent().getParcelableExtra(BUNDLE_KEY_ORDER);
        if (mOrder == null) {
            finish();
            return;
        }
        if (mOrder.getStatus() != null && mOrder.getStatus().isUnpaid()) {
            startActivity(new Intent(this, PaymentActivity.class)
                    .putExtra(PaymentActivity.BUNDLE_KEY_ORDER, mOrder)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }

        mStatus = findViewById(R.id.pending_status);
        mArrival = findViewById(R.id.pending_arrival);
        mRoute = findViewById(R.id.pending_route);
        mCost = findViewById(R.id.pending_cost);
        mDriverView = findViewById(R.id.pending_driver);
        findViewById(R.id.pending_call).setOnClickListener(v -> callTo());
        findViewById(R.id.pending_cancel).setOnClickListener(v -> confirmCancel());
        showOrder(mOrder);
        if (mOrder.getStatus() != null) showStatus(mOrder.getStatus());

        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);
        // the route priced for this order, kept by the order screen until the order ends
        String saved = PreferenceManager.getDefaultSharedPreferences(this).getString("route", null);
        if (saved != null) {
            showRoute(new Gson().fromJson(saved, new TypeToken<List<LatLng>>() {}.getType()));
        }

        StatusObserver.loadService(this, StatusObserver.class);
        mConnection = new ServiceConnectionManager(this, StatusObserver.class) {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                super.onServiceConnected(className, iBinder);
                mObserver = ((StatusObserver.LocalBinder) iBinder).getService(MapPendingOrder.this);
                mObserver.setBindValue(true);
                mObserver.start(mOrder);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                super.onServiceDisconnected(componentName);
                mObserver = null;
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mConnection != null) mConnection.bindToService();
    }

    @Override
    protected void onStop() {
        // while the screen is away the service shows the status in its notification
        if (mObserver != null) {
            mObserver.setBindValue(false);
            mObserver.removeListener();
            mObserver = null;
        }
        if (mConnection != null) mConnection.unbindFromService();
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMarkerDrawer = new MarkerDrawer(this, googleMap, true);
        showCar(mOrder.getDriverModel());
    }

    @Override
    public void onSuccess(Order order) {
        mOrder = order;
        showOrder(order);
        showCar(order.getDriverModel());
    }

    @Override
    public void onRoute(List<LatLng> route) {
        showRoute(route);
    }

    @Override
    public void onStatusChange(OrderStatus status, boolean evaluate) {
        showStatus(status);
        switch (status) {
            case ORDER_COMPLETE:
                Intent next = new Intent(this, MapAddressPickUp.class);
                if (evaluate && getCurrentSettings().isUseDriverRate()) {
                    next = new Intent(this, EvaluateActivity.class)
                            .putExtra(EvaluateActivity.BUNDLE_KEY_EVALUATE, mOrder.getIdOrder());
                }
                Order.getInstance().cleanAll();
                startActivity(next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                break;
            case ORDER_CANCELED:
                Order.getInstance().cleanAll();
                Toasty.info(this, R.string.pending_canceled, Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, MapAddressPickUp.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                break;
            case ORDER_UNPAID:
            case ORDER_PAY_FAILED:
                // StatusObserver has opened the payment of this order
                finish();
                break;
            default:
                break;
        }
    }

    private void showStatus(OrderStatus status) {
        switch (status) {
            case CAR_SEARCH:
                mStatus.setText(R.string.searching_car);
                break;
            case CAR_ASSIGNED_NOT_CONFIRMED:
                mStatus.setText(R.string.order_in_process);
                break;
            case CAR_CONFIRMED:
                mStatus.setText(R.string.car_on_theway);
                break;
            case CAR_ON_PLACE:
            case CAR_ON_PLACE_CLIENT_NOTIFY:
                mStatus.setText(R.string.car_has_arrived);
                break;
            case PASSENGER_IN_CAR:
                mStatus.setText(R.string.nice_trip);
                break;
            default:
                break;
        }
        boolean coming = status == OrderStatus.CAR_CONFIRMED && mOrder.getTimeOnPost() > 0;
        mArrival.setVisibility(coming ? View.VISIBLE : View.GONE);
        mArrival.setText(getString(R.string.pending_arrival, mOrder.getTimeOnPost()));
        // a car on its way or in the ride can no longer be canceled from here
        findViewById(R.id.pending_cancel).setVisibility(status == OrderStatus.PASSENGER_IN_CAR ? View.GONE : View.VISIBLE);
    }

    private void showOrder(Order order) {
        if (!order.isRoadEmpty()) {
            mRoute.setText(getString(R.string.pending_route,
                    order.getRoad(0).placeConstructor(AddressPush.Place.POINT),
                    order.getRoad(order.getRoad().size() - 1).placeConstructor(AddressPush.Place.POINT)));
        }
        if (order.getCost() > 0) {
            String payment = getString(order.getPaymentType() == PaymentType.PAY_CARD ? R.string.pay_card
                    : order.getPaymentType() == PaymentType.CASHLESS ? R.string.order_pay_cashless : R.string.order_pay_cash);
            mCost.setText(getString(R.string.order_cost, String.format(Locale.getDefault(), "%.2f", order.getCost()),
                    TaxiService.getInstance().getCurrency()) + ", " + payment);
        }
        Driver driver = order.getDriverModel();
        boolean hasDriver = driver != null && driver.getId() > 0;
        mDriverView.setVisibility(hasDriver ? View.VISIBLE : View.GONE);
        // each setDriverInfo starts the view's flip timer, so only a new driver is set
        if (hasDriver && driver.getId() != mDriverShown) {
            mDriverShown = driver.getId();
            mDriverView.setDriverInfo(driver);
            if (!driver.getImageDriver().isEmpty())
                Glide.with(this).load(TaxiService.getInstance().getUrlString(driver.getImageDriver())).into(mDriverView.viewDriverPhoto());
            if (!driver.getImageCar().isEmpty())
                Glide.with(this).load(TaxiService.getInstance().getUrlString(driver.getImageCar())).into(mDriverView.viewCarPhoto());
        }
    }

    private void showCar(Driver driver) {
        if (mMarkerDrawer == null) return;
        if (driver != null && driver.getId() > 0) mMarkerDrawer.showCarsInRadius(Collections.singletonList(driver));
        else mMarkerDrawer.clearCarsInRadius();
    }

    private void showRoute(List<LatLng> route) {
        if (mRouteShown || route == null || route.isEmpty()) return;
        mRouteShown = true;
        new GoogleMapsHistory(this, mMapFragment, new ArrayList<>(route), getCurrentSettings());
    }

    private void callTo() {
        getQueryPermission(PERMISSION_PHONE_CALL).getCheckPermission(this, new PermissionApplication.OnPermissionListener() {
            @Override
            public void onPermissionGranted() {
                Driver driver = mOrder.getDriverModel();
                String driverPhone = driver != null && getCurrentSettings().isShowDriverPhone() ? driver.getPhone() : "";
                new CustomViewHelper(MapPendingOrder.this).getCallTo(getCurrentInfo().getPhones(), driverPhone);
            }

            @Override
            public void onPermissionDenied(String[] permissions) {
            }
        });
    }

    private void confirmCancel() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.pending_cancel_confirm)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> cancelOrder())
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    /**
     * The server ends the order; the next status poll brings ORDER_CANCELED, which stops the
     * service and leaves this screen.
     */
    private void cancelOrder() {
        findViewById(R.id.pending_cancel).setEnabled(false);
        new OrderQuery(new Options(TaxiService.getInstance(), Customer.getInstance()), mOrder.getIdOrder(),
                new OrderQuery.OnCancelOrderListener() {
                    @Override
                    public void onSuccess() {
                        mStatus.setText(R.string.pending_canceled);
                    }

                    @Override
                    public void onError(ServerFails failsApi) {
                        findViewById(R.id.pending_cancel).setEnabled(true);
                        failsApi.getWhichOne(MapPendingOrder.this);
                    }
                });
    }
}
