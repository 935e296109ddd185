package org.ta.easy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.ta.easy.activity.Loader;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.stub.StartCommands;
import org.ta.stub.TaxiServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the replacement server for each test and points the app's hosts at it.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    protected TaxiServer server;

    private final List<ActivityController<?>> mScreens = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new TaxiServer();
        System.setProperty("taxi.hosts", server.start(0));
    }

    @After
    public void stopServer() {
        // stops the timers of the screens the test opened (the cars of the map screens...)
        for (ActivityController<?> screen : mScreens) {
            screen.pause().stop().destroy();
        }
        server.stop();
        System.clearProperty("taxi.hosts");
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user allows the location permissions the app asks for. */
    protected static void allowLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Service 1 as the directory gives it; this server answers its API. */
    protected TaxiService serviceOne() throws Exception {
        return new TaxiService(new JSONObject().put("id_taxi", 1).put("name", "Taxi One").put("ip", server.authority()));
    }

    /** The customer of that phone and code, as the device keeps a signed-in one. */
    protected static Customer customer(String phone, String code) {
        Customer customer = new Customer();
        customer.setPhone(phone);
        customer.setCode(code);
        return customer;
    }

    /**
     * A customer who signed in to the service on this device earlier: known to the server with its
     * phone and code, and stored on the device. Returns the server's record of the customer.
     */
    protected JSONObject savedUser(int serviceId, Customer customer) throws Exception {
        JSONObject known = StartCommands.addCustomer(server, customer.getPhone(), customer.getCode());
        new BaseHelper(app()).addUser(serviceId, customer);
        return known;
    }

    /**
     * A customer signed in to service 1 earlier: the service is saved on the device as the chosen
     * one, and location is allowed. Returns the server's record of the customer.
     */
    protected JSONObject savedCustomer(Customer customer) throws Exception {
        new BaseHelper(app()).addCompany(serviceOne().getContentValues());
        JSONObject known = savedUser(1, customer);
        app().getSharedPreferences("settingService", Context.MODE_PRIVATE).edit()
                .putInt("id", 1).putString("ip", server.authority()).commit();
        allowLocation();
        return known;
    }

    protected JSONObject savedCustomer(String phone, String code) throws Exception {
        return savedCustomer(customer(phone, code));
    }

    /** Starts the app from its launcher activity, as the home screen does. */
    protected static Loader launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(Loader.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(Loader.class, launcher).setup().get();
    }

    /** Runs the main looper until the condition holds (answers of the server arrive there). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity (or the app) to start an activity, and returns its intent. */
    public static Intent nextIntent(ContextWrapper from) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Starts the activity as Android would; it is closed when the test ends. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mScreens.add(controller);
        return controller.get();
    }

    /** Waits for the activity to start another one, and starts that one as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Activity from) {
        Intent started = nextIntent(from);
        try {
            return open((Class<T>) Class.forName(started.getComponent().getClassName()), started);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The map of the screen, once it is ready. */
    protected static GoogleMap readyMap(FragmentActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        return map[0];
    }

    /** Picks an entry of the menu of a list's row. */
    protected static void rowMenu(View row, int item) {
        row.findViewById(R.id.address_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }
}
