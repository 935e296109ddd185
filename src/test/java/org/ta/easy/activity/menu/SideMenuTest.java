/*
 * Robolectric tests of the map's side menu and the screens it opens, for a customer whose saved
 * login brings the Loader to the map. Each test seeds the fake server first: the service setup,
 * the customer, and for the trip tests a finished order. It then opens the map through the Loader,
 * picks a menu entry and waits for the asynchronous screens to show what the server holds. Later
 * assertions read back the server's customer record and the settingService preferences. The
 * deletion test also catches the app's process exit.
 */
package org.ta.easy.activity.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.ta.easy.AppTestBase;
import org.ta.easy.R;
import org.ta.easy.activity.Loader;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.activity.OrderActivity;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.service.GcmInstanceMessageService;
import org.ta.stub.OrderCommands;

import java.security.Permission;
import java.util.List;

/**
 * J8 and J17-J20: the side menu of the map and the screens it opens (trips, bonuses and promo
 * codes, messages, profile settings), for a customer the login brought to the map.
 */
public class SideMenuTest extends AppTestBase {

    /**
     * Phone and code for the test customer that saved() creates.
     */
    private static final String PHONE = "380509876543";
    private static final String CODE = "1357";

    /**
     * The fake server's record of the customer. JSONObject.put returns the same object, so this is
     * the object savedCustomer returned, and the consent tests await changes on it.
     */
    private JSONObject mCustomer;

    /**
     * The preferences file that the deletion test checks for the saved service's id and ip keys.
     */
    private static SharedPreferences preferences() {
        return app().getSharedPreferences("settingService", Context.MODE_PRIVATE);
    }

    /** A customer signed in to service 1 earlier starts the app; the login opens the map. */
    private MapAddressPickUp signedIn(JSONObject setup) throws Exception {
        // The order matters: the server and the device must know the customer before the Loader
        // runs.
        saved(setup);
        return start();
    }

    /** The customer of service 1, known to the server and saved on the device. */
    private void saved(JSONObject setup) throws Exception {
        // put also changes the caller's setup object, which gets map_type 5 before it is stored as
        // a string.
        server.state.put("setup", setup.put("map_type", 5).toString());
        Customer customer = customer(PHONE, CODE);
        customer.setName("Anna");
        // The record starts with consent given (privacy true), so the consent tests can wait for
        // it to turn false.
        mCustomer = savedCustomer(customer).put("name", "Anna").put("privacy", true);
    }

    private MapAddressPickUp start() throws Exception {
        // Clears whatever the Order instance holds before the Loader runs, so the road counted in
        // the repeated-order test comes only from that test.
        Order.getInstance().cleanAll();
        // next is given the Loader and returns the screen it went on to, here expected to be the
        // map.
        return next(Robolectric.buildActivity(Loader.class).setup().get());
    }

    /** Picks an entry of the map's side menu and opens the screen it starts. */
    private <T extends Activity> T menu(MapAddressPickUp map, int item) throws Exception {
        Menu menu = ((NavigationView) map.findViewById(R.id.navigation)).getMenu();
        // Fails at once if the setup has hidden the entry, instead of silently starting nothing.
        assertTrue(menu.findItem(item).isVisible());
        // Runs the entry as if it had been tapped (flags 0), so the map starts its screen;
        // next(map) then returns that screen.
        menu.performIdentifierAction(item, 0);
        return next(map);
    }

    /** A list laid out, so that its rows exist. */
    private static RecyclerView laidOut(RecyclerView list) {
        // RecyclerView creates its view holders only when laid out, so before this
        // findViewHolderForAdapterPosition gives null. The list is measured and laid out at an
        // exact 480 by 800.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static String text(View row, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Whether a text of the view tree starts with the text. */
    private static boolean shows(View view, String text) {
        // A prefix match: a longer text that begins with the given one counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return true;
        }
        // Depth-first. A view that is neither a TextView nor a ViewGroup, or an empty group, gives
        // false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** A complete order of the customer's, as OrderCommands keeps it. */
    private void finishedOrder() throws Exception {
        // The trip screen joins auto and gos_number into its title, and the drivers list shows
        // fio.
        JSONObject car = new JSONObject().put("id", 7).put("auto", "Skoda Octavia").put("color", "white")
                .put("gos_number", "BE 1234 AA").put("fio", "Ivan Petrenko").put("call", "12")
                .put("phone", "+380500000007").put("car_rate", 4.8).put("car_image_url", "").put("driver_image_url", "");
        // status 6 is what this test data uses for a complete order. The route has two points
        // (list row and repeated order) and the polyline three (the trip map). The date is shown
        // in the list as month/day.
        JSONObject order = new JSONObject().put("id", 1501).put("phone", PHONE).put("id_taxi", "1").put("status", 6)
                .put("route", new JSONArray()
                        .put(new JSONObject().put("city", "Mykolaiv").put("street", "Soborna St").put("lat", 46.976).put("lng", 31.994))
                        .put(new JSONObject().put("city", "Mykolaiv").put("street", "Railway Station").put("lat", 46.96102).put("lng", 32.04698)))
                .put("polyline", new JSONArray().put("46.976000,31.994000").put("46.968510,32.020490").put("46.961020,32.046980"))
                .put("car_type", "0").put("add_tariff", new JSONArray()).put("pay_type", 0).put("sum", 93)
                .put("date", "2024-05-14").put("time", "10:30")
                .put("price_fact", 93).put("distance_fact", 4.1).put("time_wait_fact", 2).put("general_time", 600)
                .put("car", car);
        // The fake server's orders map is keyed by order id.
        OrderCommands.orders(server).put(1501, order);
    }

    private TripsListActivity2 tripsList(MapAddressPickUp map) throws Exception {
        // The menu entry opens SwitchTripsLists first, and next of that gives this list screen.
        TripsListActivity2 trips = next(menu(map, R.id.item_trips));
        // The null check comes first, so the cast only happens once the list exists. The wait ends
        // only when the list holds exactly one row, the one seeded order.
        await(() -> trips.findViewById(R.id.range_list) != null
                && ((RecyclerView) trips.findViewById(R.id.range_list)).getAdapter().getItemCount() == 1);
        return trips;
    }

    @Test
    public void sideMenuEntriesOpenTheirScreens() throws Exception {
        // This setup turns on use_bonus_system and payment_system 5, which these entries are
        // expected to need; menu() asserts that each one is visible.
        MapAddressPickUp map = signedIn(new JSONObject().put("use_bonus_system", true).put("payment_system", 5));
        NavigationView navigation = map.findViewById(R.id.navigation);
        assertEquals("Anna", text(navigation.getHeaderView(0), R.id.header_name));
        map.findViewById(R.id.about).performClick();
        // The about button opens a dialog, and its whole view tree is searched for the text.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Taxi service of the city."));

        // Each pick starts from the same map; menu() returns whichever screen that pick started.
        assertEquals(ProfileSettings.class, menu(map, R.id.item_settings).getClass());
        assertEquals(SwitchTripsLists.class, menu(map, R.id.item_trips).getClass());
        assertEquals(BonusActivity.class, menu(map, R.id.item_bonus).getClass());
        assertEquals(ActivityPromo.class, menu(map, R.id.item_promo).getClass());
        assertEquals(PaymentCards.class, menu(map, R.id.item_payment).getClass());
    }

    @Test
    public void finishedOrdersShowInTheHistoryAndATripOpensWithItsRoute() throws Exception {
        finishedOrder();
        TripsListActivity2 trips = tripsList(signedIn(new JSONObject()));

        View row = laidOut(trips.findViewById(R.id.range_list)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("05/14", text(row, R.id.history_date));
        // The exact strings pin down the row's format: the first street in lower case followed by
        // two spaces and a dash, and the last street followed by a trailing space.
        assertEquals("soborna st  -", text(row, R.id.start));
        assertEquals("Railway Station ", text(row, R.id.finish));
        ViewGroup pages = trips.findViewById(R.id.range_pager);
        // The pager's second page holds its own list, which shows the order's driver.
        RecyclerView drivers = laidOut(pages.getChildAt(1).findViewById(R.id.range_list));
        assertEquals("Ivan Petrenko", text(drivers.findViewHolderForAdapterPosition(0).itemView, R.id.driver));
        row.performClick();

        TripsActivity trip = next(trips);
        assertEquals("Skoda Octavia, BE 1234 AA", text(trip.getWindow().getDecorView(), R.id.driver_title));
        // readyMap gives the trip's map; the route line is drawn asynchronously, hence the wait.
        GoogleMap map = readyMap(trip);
        await(() -> !map.getPolylines().isEmpty());
        List<LatLng> route = map.getPolylines().get(0).getPoints();
        // Three points, one for each polyline string. For example "46.976000,31.994000" becomes
        // the first point, with latitude 46.976.
        assertEquals(3, route.size());
        assertEquals(46.976, route.get(0).latitude, 1e-6);
        assertEquals(32.04698, route.get(2).longitude, 1e-6);
    }

    @Test
    public void aRepeatedOrderReachesTheOrderScreenWithItsRoute() throws Exception {
        finishedOrder();
        TripsListActivity2 trips = tripsList(signedIn(new JSONObject()));

        // rowMenu is handed the first row and the menu_order entry; the order screen is expected
        // to start from it.
        rowMenu(laidOut(trips.findViewById(R.id.range_list)).findViewHolderForAdapterPosition(0).itemView, R.id.menu_order);

        OrderActivity order = next(trips);
        assertEquals(2, Order.getInstance().getRoad().size());
        // The road keeps the street's original case, unlike the lower-case text in the list row.
        assertEquals("Soborna St", Order.getInstance().getRoad().get(0).getStreet());
        assertEquals("Railway Station", Order.getInstance().getRoad().get(1).getStreet());
        assertFalse(order.isFinishing());
    }

    @Test
    public void aValidPromoRaisesTheBalanceAndAnUnknownOneIsRefused() throws Exception {
        MapAddressPickUp map = signedIn(new JSONObject().put("use_bonus_system", true));
        ActivityPromo promo = menu(map, R.id.item_promo);
        EditText code = promo.findViewById(R.id.promo_code);
        TextView result = promo.findViewById(R.id.promo_result);

        code.setText("SUMMER");
        promo.findViewById(R.id.btnAction).performClick();
        // The fake server refuses SUMMER and accepts welcome. Both answers arrive asynchronously,
        // so each result text is awaited.
        await(() -> result.getText().toString().startsWith("Unknown promo code"));
        code.setText("welcome");
        promo.findViewById(R.id.btnAction).performClick();
        await(() -> result.getText().toString().contains("accepted"));

        BonusActivity bonus = menu(map, R.id.item_bonus);
        TextView balance = bonus.findViewById(R.id.bonus_balance);
        // The accepted code adds 50, which shows up both as the balance and as one "+" row in the
        // history.
        await(() -> balance.getText().toString().equals("Balance: 50"));
        RecyclerView history = laidOut(bonus.findViewById(R.id.list));
        assertEquals(1, history.getAdapter().getItemCount());
        assertEquals("+", text(history.findViewHolderForAdapterPosition(0).itemView, R.id.operation_type));
        assertEquals("50", text(history.findViewHolderForAdapterPosition(0).itemView, R.id.count));
    }

    @Test
    public void aStoredMessageIsListed() throws Exception {
        Bundle push = new Bundle();
        push.putString("type", "notification");
        push.putString("body", "Rides at half price today");
        push.putString("id", "1");
        // The customer is saved before the push arrives, and the message is received before the
        // app starts, so it is already stored when the map opens.
        saved(new JSONObject());
        Robolectric.setupService(GcmInstanceMessageService.class).onMessageReceived(new RemoteMessage(push));
        MapAddressPickUp map = start();

        Messages messages = menu(map, R.id.item_messages);
        RecyclerView list = laidOut(messages.findViewById(R.id.list));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rides at half price today", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.message));
    }

    @Test
    public void withdrawingConsentReachesTheServer() throws Exception {
        ProfileSettings settings = menu(signedIn(new JSONObject()), R.id.item_settings);
        // The settings screen repeats the saved name in its header.
        assertEquals("Anna", text(settings.getWindow().getDecorView(), R.id.header_name));

        TextView privacy = settings.findViewById(R.id.privacy);
        ((Spanned) privacy.getText()).getSpans(0, privacy.length(), ClickableSpan.class)[0].onClick(privacy);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // optBoolean also gives false when the key is gone, so a removed privacy field passes as
        // well.
        await(() -> !mCustomer.optBoolean("privacy"));
    }

    @Test
    public void deletingMyDataClearsTheSavedServiceAndCustomer() throws Exception {
        ProfileSettings settings = menu(signedIn(new JSONObject()), R.id.item_settings);
        // Service 1 from saved(); a missing id would read as the default 0 and fail.
        assertEquals(1, preferences().getInt("id", 0));

        settings.findViewById(R.id.delete_data).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the app ends its process once the data is gone: keep the test's
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The condition never holds, so the wait only ends when the app's exit throws through
            // it; the status must be 0.
            await(() -> false);
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            // Removes the manager even if the assertion fails, so later tests in the same JVM can
            // exit normally.
            System.setSecurityManager(null);
        }
        // Deleting the data also withdraws consent on the server and removes the saved service's
        // id and ip.
        assertFalse(mCustomer.optBoolean("privacy"));
        assertFalse(preferences().contains("id"));
        assertFalse(preferences().contains("ip"));
    }
}
