/*
 * Drives the order screen and the pending-order screen end to end under Robolectric, against the
 * test server from AppTestBase, whose state map each test seeds before the app starts. orderScreen
 * signs in a saved customer through Loader, fills the shared Order singleton with a two-point
 * route and opens OrderActivity. place waits for the price and presses create. follow creates and
 * registers the StatusObserver service before MapPendingOrder starts, then delivers its start
 * command. The tests then poll with await until the screens reach the states the server drives,
 * and check the server's copy of the order through OrderCommands.
 */
package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppTestBase;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.service.StatusObserver;
import org.ta.easy.view.PhoneNumbersAdapter;
import org.ta.stub.OrderCommands;

import java.util.Calendar;

/**
 * J12 (confirm and place an order) and J13 (follow it to its end or cancel it).
 */
public class OrderTest extends AppTestBase {

    /**
     * The saved customer's phone; it is also the suffix of the "login." server key that some tests
     * rewrite or inspect after the start.
     */
    private static final String PHONE = "380501234567";
    private static final String CODE = "4321";

    /**
     * Set by follow and used afterwards to check that the service stopped itself; it stays null in
     * tests that never open the pending order.
     */
    private ServiceController<StatusObserver> mService;

    /**
     * A customer signed in to service 1 earlier starts the app; the login brings the service's
     * settings and tariffs and opens the map, where the route is picked into the order.
     */
    private OrderActivity orderScreen() throws Exception {
        // savedCustomer returns the stored JSONObject, filled in place here with profile fields
        // before Loader logs in.
        savedCustomer(PHONE, CODE).put("name", "Anna").put("fam", "Koval").put("email", "a@b.ua");

        // Loader must finish its login before the order screen opens, because that login brings
        // the settings and tariffs the order screen prices with; an intent to MapAddressPickUp
        // shows the login went through.
        Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        assertEquals(MapAddressPickUp.class.getName(), nextIntent(loader).getComponent().getClassName());

        Order order = Order.getInstance();
        // Order is a process-wide singleton, so cleanAll drops the route and choices an earlier
        // test left before the two points are set at indices 0 and 1.
        order.cleanAll();
        order.setItem(0, new AddressPush("Mykolaiv", "Soborna 1", 46.9750, 31.9940));
        order.setItem(1, new AddressPush("Mykolaiv", "Lazurna 20", 46.9400, 32.0550));
        // The intent carries nothing, so the screen works from the route held in the singleton.
        return Robolectric.buildActivity(OrderActivity.class, new Intent(app(), OrderActivity.class)).setup().get();
    }

    /**
     * Casts the view to TextView, so an id of any other kind of view throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Places the priced order and returns the intent that opens the pending order. */
    private Intent place(OrderActivity screen) {
        // The create button is pressed only once pricing has filled the cost; pressing earlier
        // would place an order with no price.
        await(() -> text(screen, R.id.order_cost).length() > 0);
        screen.findViewById(R.id.order_create).performClick();
        // The returned intent holds the placed order as a parcelable under "THIS_IS_WHOLE_ORDER",
        // which the tests read back.
        return nextIntent(screen);
    }

    /**
     * Opens the pending order as the order screen does, with the status service as Android runs
     * it for the screen: started by it, and bound.
     */
    private MapPendingOrder follow(Intent intent) {
        // The service is created and its binder registered with the shadow application first, so
        // the bindService call the screen makes during setup connects to this very instance.
        mService = Robolectric.buildService(StatusObserver.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), StatusObserver.class),
                mService.get().onBind(new Intent(app(), StatusObserver.class)));
        // setup runs create, start and resume, so the screen has both started and bound the
        // service by the next line.
        MapPendingOrder pending = Robolectric.buildActivity(MapPendingOrder.class, intent).setup().get();
        // Takes the started-service intent the screen queued, which also proves the screen started
        // it and not only bound it.
        assertEquals(StatusObserver.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Robolectric does not run onStartCommand on startService by itself, so it is delivered
        // here after the screen is bound: flags 0, start id 1.
        mService.startCommand(0, 1);
        return pending;
    }

    @Test
    public void routeWithTariffIsPricedAndPlaced() throws Exception {
        // select_car turns on the car choice used further down.
        server.state.put("setup", new JSONObject().put("select_car", true).toString());
        OrderActivity screen = orderScreen();
        await(() -> text(screen, R.id.order_cost).length() > 0);
        // The price for the default tariff, kept so the wait below can tell when the new price for
        // Comfort has arrived.
        String economy = text(screen, R.id.order_cost);

        // the tariff dialog: Comfort on its first tab, then Done
        screen.findViewById(R.id.order_tariff).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Idling the main looper lets the dialog's list lay out its rows; before that getChildAt
        // finds no children.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView tariffs = dialog.findViewById(R.id.range_list);
        // The default login offers two tariffs; row 1 is Comfort.
        assertEquals(2, tariffs.getAdapter().getItemCount());
        tariffs.getChildAt(1).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: a changed cost alone could be read while the progress still
        // shows a price request in flight.
        await(() -> !text(screen, R.id.order_cost).equals(economy) && screen.findViewById(R.id.order_progress).getVisibility() == View.GONE);
        assertTrue(text(screen, R.id.order_tariff).contains("Comfort"));
        assertTrue(text(screen, R.id.order_distance).contains("km"));

        // the service lets the customer choose one of the free cars
        screen.findViewById(R.id.order_car).performClick();
        // The free cars load asynchronously, so the wait is for a new dialog other than the tariff
        // one, and for it to be showing.
        await(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView cars = (RecyclerView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.select_car_list);
        shadowOf(Looper.getMainLooper()).idle();
        cars.getChildAt(0).performClick();
        // The clicked row's driver text; the car field then starts with it.
        String chosen = ((TextView) cars.getChildAt(0).findViewById(R.id.driver)).getText().toString();
        assertTrue(text(screen, R.id.order_car).startsWith(chosen));

        // The car chosen above goes with the order, so the server records a positive id_car.
        Intent pending = place(screen);

        assertEquals(MapPendingOrder.class.getName(), pending.getComponent().getClassName());
        Order placed = pending.getParcelableExtra("THIS_IS_WHOLE_ORDER");
        // The server's record found by the id the app received back.
        JSONObject onServer = OrderCommands.order(server, placed.getIdOrder());
        assertNotNull(onServer);
        assertEquals(OrderStatus.CAR_SEARCH, placed.getStatus());
        // car_type "1" is the car type of the Comfort tariff chosen above.
        assertEquals("1", onServer.getString("car_type"));
        assertEquals(2, onServer.getJSONArray("route").length());
        // Both sums are doubles, so they are compared within 0.01.
        assertEquals(placed.getCost(), onServer.getDouble("sum"), 0.01);
        assertEquals(placed.getIdCar(), onServer.getInt("id_car"));
        assertTrue(placed.getIdCar() > 0);
        // Placing the order closes the order screen as well as opening the pending one.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void preOrderTimeOutsideFifteenMinutesToSevenDaysIsRefused() throws Exception {
        // use_advanced_order turns on the pre-order field.
        server.state.put("setup", new JSONObject().put("use_advanced_order", true).toString());
        OrderActivity screen = orderScreen();
        await(() -> text(screen, R.id.order_cost).length() > 0);
        // The field's text before any pick, expected back unchanged after a refused pick.
        String now = text(screen, R.id.order_pre_order);

        Calendar tooLate = Calendar.getInstance();
        // Eight days ahead lies beyond the seven-day limit, so the pick is refused with a toast
        // and nothing changes.
        tooLate.add(Calendar.DATE, 8);
        pickTime(screen, tooLate);
        assertEquals(app().getString(R.string.travel_not_support), ShadowToast.getTextOfLatestToast());
        assertEquals(now, text(screen, R.id.order_pre_order));
        assertFalse(screen.getOrder().getPreOrderTime().isPreOrder());

        Calendar tooSoon = Calendar.getInstance();
        // Five minutes ahead is inside the first fifteen minutes, so no pre-order is set.
        tooSoon.add(Calendar.MINUTE, 5);
        pickTime(screen, tooSoon);
        assertFalse(screen.getOrder().getPreOrderTime().isPreOrder());

        Calendar tomorrow = Calendar.getInstance();
        // A day ahead falls inside the window; the field then shows its hour and minute as
        // two-digit HH:mm.
        tomorrow.add(Calendar.DATE, 1);
        pickTime(screen, tomorrow);
        assertTrue(screen.getOrder().getPreOrderTime().isPreOrder());
        assertTrue(text(screen, R.id.order_pre_order).contains(String.format("%02d:%02d",
                tomorrow.get(Calendar.HOUR_OF_DAY), tomorrow.get(Calendar.MINUTE))));
        Order placed = place(screen).getParcelableExtra("THIS_IS_WHOLE_ORDER");
        // The server keeps the pre-order time in "advanced", which is non-empty only when the
        // order went out as a pre-order.
        assertFalse(OrderCommands.order(server, placed.getIdOrder()).getString("advanced").isEmpty());
    }

    @Test
    public void defaultTariffThatNeedsACardAsksForCardPayment() throws Exception {
        // the default car type 3 is the first of the list and is paid by card only
        server.state.put("setup", new JSONObject().put("tariff_default", 3).toString());
        // The login replaces the tariff list and turns on card payment; Business with car type 3
        // comes first and matches tariff_default.
        server.state.put("login." + PHONE, new JSONObject().put("card_pay_enable", true).put("tarif", new JSONArray()
                .put(new JSONObject().put("id", 5).put("name", "Business").put("car_type", "3").put("order_type_in_app", "2"))
                .put(new JSONObject().put("id", 1).put("name", "Econom").put("car_type", "0").put("order_type_in_app", "0"))));
        // Both car types get prices, so pricing succeeds and only the payment prompt is under
        // test.
        server.state.put("prices", new JSONObject()
                .put("car_types", new JSONObject().put("3", new JSONObject().put("start", 90).put("km", 15).put("min", 120))
                        .put("0", new JSONObject().put("start", 30).put("km", 8).put("min", 45)))
                .put("add_tariffs", new JSONObject()));
        OrderActivity screen = orderScreen();

        // The prompt appears during setup, so it is the latest dialog without any click.
        androidx.appcompat.app.AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.default_requires_payment_by_card, "Business"),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // Accepting switches the order to card payment; idling runs the posted work so
        // getPaymentType sees the change.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PaymentType.PAY_CARD, screen.getOrder().getPaymentType());
    }

    @Test
    public void failedPricingHidesTheProgress() throws Exception {
        // the default tariff is one the service has no prices for
        server.state.put("setup", new JSONObject().put("tariff_default", 7).toString());
        // The only tariff has car type 7, which the default prices lack, so the price request
        // fails.
        server.state.put("login." + PHONE, new JSONObject().put("tarif", new JSONArray()
                .put(new JSONObject().put("id", 9).put("name", "Van").put("car_type", "7").put("order_type_in_app", "0"))));
        OrderActivity screen = orderScreen();

        // Waits for the error toast; the progress must then be hidden rather than left showing.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app().getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.order_progress).getVisibility());
    }

    /** Picks the date, then the time, in the pickers the pre-order field opens. */
    private static void pickTime(OrderActivity screen, Calendar time) {
        // The date picker opens first; confirming it and idling the looper brings up the time
        // picker as the latest dialog.
        screen.findViewById(R.id.order_pre_order).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this idle the date listener has not run yet, and the latest dialog would still
        // be the date picker.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog clock = (TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the time listener check the chosen time and update the order before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pendingOrderFollowsTheServerToDone() throws Exception {
        Intent intent = place(orderScreen());
        int id = ((Order) intent.getParcelableExtra("THIS_IS_WHOLE_ORDER")).getIdOrder();
        // Placed with the default setup, so the order is paid in cash.
        MapPendingOrder pending = follow(intent);

        // Awaited in this order, so each text must appear at some point after the one before it.
        String[] steps = {app().getString(R.string.order_in_process), app().getString(R.string.car_on_theway),
                app().getString(R.string.car_has_arrived), app().getString(R.string.nice_trip)};
        for (String step : steps) {
            await(() -> text(pending, R.id.pending_status).equals(step));
        }
        assertEquals(View.VISIBLE, pending.findViewById(R.id.pending_driver).getVisibility());
        assertFalse(text(pending, R.id.driver).isEmpty());
        // the priced route and the car on the map
        GoogleMap map = readyMap(pending);
        await(() -> !map.getPolylines().isEmpty());
        // The car is the marker tagged with a Driver object.
        assertTrue(map.getMarkers().stream().anyMatch(marker -> marker.getTag() instanceof Driver));
        // calling: the driver's number first, then the dispatcher's
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        pending.findViewById(R.id.pending_call).performClick();
        PhoneNumbersAdapter phones = (PhoneNumbersAdapter) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // Row 0 is the phone from the server's car record for this order; the count of 2 leaves
        // the dispatcher's number as the second row.
        assertEquals(OrderCommands.order(server, id).getJSONObject("car").getString("phone"), phones.getItem(0).getPhone());
        assertEquals(2, phones.getCount());
        ShadowDialog.getLatestDialog().dismiss();

        // The screen finishes itself when the server reports the trip over.
        await(pending::isFinishing);
        JSONObject onServer = OrderCommands.order(server, id);
        // Status 6 is the completed order, and price_fact is the final price set by the server.
        assertEquals(6, onServer.getInt("status"));
        assertTrue(onServer.getDouble("price_fact") > 0);
        // A cash order ends on the rating screen, which receives the order id.
        Intent rating = shadowOf(pending).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(id, rating.getIntExtra(EvaluateActivity.BUNDLE_KEY_EVALUATE, -1));
        // The service stops itself once the order has ended.
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
    }

    @Test
    public void cardOrderEndsUnpaidInThePayment() throws Exception {
        // card_pay_enable makes the card payment choice available.
        server.state.put("login." + PHONE, new JSONObject().put("card_pay_enable", true));
        OrderActivity screen = orderScreen();
        // Card payment is chosen before the order is placed.
        screen.findViewById(R.id.order_pay_card).performClick();
        Intent intent = place(screen);
        int id = ((Order) intent.getParcelableExtra("THIS_IS_WHOLE_ORDER")).getIdOrder();
        MapPendingOrder pending = follow(intent);

        await(() -> text(pending, R.id.pending_status).equals(app().getString(R.string.nice_trip)));
        await(pending::isFinishing);
        // Status 12 marks the order unpaid; the login record also gains "unpaid", which tells the
        // next start of the app to ask for payment.
        assertEquals(12, OrderCommands.order(server, id).getInt("status"));
        assertTrue(((JSONObject) server.state.get("login." + PHONE)).has("unpaid"));
        // The payment screen is read from the application's shadow, not the pending screen's, so
        // this covers a start from either context.
        Intent payment = shadowOf(app()).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // PaymentActivity receives the whole order, and its id matches the one placed.
        assertEquals(id, ((Order) payment.getParcelableExtra(PaymentActivity.BUNDLE_KEY_ORDER)).getIdOrder());
    }

    @Test
    public void cancelledOrderEndsOnTheServerAndInTheApp() throws Exception {
        Intent intent = place(orderScreen());
        int id = ((Order) intent.getParcelableExtra("THIS_IS_WHOLE_ORDER")).getIdOrder();
        MapPendingOrder pending = follow(intent);

        // Cancel asks first; the positive button of that dialog sends the cancel.
        pending.findViewById(R.id.pending_cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        await(pending::isFinishing);
        // Status 11 is the cancelled order, and the login no longer reports an active "order".
        assertEquals(11, OrderCommands.order(server, id).getInt("status"));
        assertFalse(((JSONObject) server.state.get("login." + PHONE)).has("order"));
        // After a cancel the app returns to picking a new route.
        assertEquals(MapAddressPickUp.class.getName(), shadowOf(pending).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(mService.get()).isStoppedBySelf());
        // The default true means a missing key fails as well; only an explicit false passes.
        assertFalse(app().getSharedPreferences("settingService", Context.MODE_PRIVATE).getBoolean("inorder", true));
    }
}
