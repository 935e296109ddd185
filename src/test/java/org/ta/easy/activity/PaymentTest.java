/*
 * Checks the payment, rating and saved-card screens reached when a customer signed in earlier
 * starts the app. Each test seeds the server's setup, mostly payment_system, and a finished order
 * with its own id, starts Loader, and follows the screens it opens through next and nextIntent
 * from AppTestBase. Results are read from the order's status in the server state, from toasts and
 * from the list of saved cards. Card binding repeats the web view's form posts over HTTP and then
 * calls the page's JavaScript bridge by reflection. The @After method resets the testPaid flag and
 * the default locale, which some tests change.
 */
package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.simpleratingbar.SimpleRatingBar;
import com.braintreepayments.api.dropin.DropInActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppTestBase;
import org.ta.easy.R;
import org.ta.easy.activity.menu.PaymentCards;
import org.ta.easy.activity.menu.ViewPayCard;
import org.ta.easy.activity.menu.WebPayCard;
import org.ta.stub.OrderCommands;
import org.ta.stub.PaymentCommands;
import org.ta.stub.WayForPayStandIn;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * J14 (pay a finished order), J15 (rate the driver) and J16 (saved cards), from the start of the
 * app of a customer signed in earlier, whose login reports the unpaid or unrated order.
 */
public class PaymentTest extends AppTestBase {

    private static final String PHONE = "380671112233";
    private static final String CODE = "5511";
    /** Each test's order has its own id: the payment screens of earlier tests go on asking for theirs. */
    private static final AtomicInteger ORDERS = new AtomicInteger(2001);
    /**
     * JUnit makes a new instance for each test method, so each test takes the next number from
     * 2001.
     */
    private final int orderId = ORDERS.getAndIncrement();

    /**
     * Captured at construction, before any test changes it, and restored in unpaid.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void unpaid() {
        // testPaid is static, so a value set by one test would carry over to every later one.
        WayForPayStandIn.testPaid = false;
        Locale.setDefault(mLocale);
    }

    /** Starts the app with these service settings: the launcher screen, which logs in. */
    private Loader start(JSONObject setup) throws Exception {
        // The server keeps the setup as a string, hence toString.
        server.state.put("setup", setup.toString());
        savedCustomer(PHONE, CODE).put("name", "Olha").put("fam", "Melnyk").put("email", "o@m.ua");
        return Robolectric.buildActivity(Loader.class).setup().get();
    }

    /** A finished order of the customer, in that status (12 unpaid, 6 complete). */
    private JSONObject order(int payType, int status) throws Exception {
        // sum and price_fact of 96 are the total the payment screen shows; car_type "0" and the
        // two points match prices and places the server already knows.
        JSONObject order = new JSONObject().put("id", orderId).put("phone", PHONE).put("id_taxi", "1")
                .put("route", new JSONArray()
                        .put(new JSONObject().put("city", "Mykolaiv").put("street", "Soborna 1").put("lat", 46.975).put("lng", 31.994))
                        .put(new JSONObject().put("city", "Mykolaiv").put("street", "Lazurna 20").put("lat", 46.94).put("lng", 32.055)))
                .put("pay_type", payType).put("sum", 96).put("distance", 5.4).put("date", "2024-05-01").put("time", "10:20")
                .put("price_fact", 96).put("distance_fact", 5.4).put("time_wait_fact", 2).put("general_time", 13)
                .put("time_onpos", 0).put("car_type", "0").put("add_tariff", new JSONArray());
        // The map keeps this very JSONObject, so the server's status changes show up in the
        // returned order.
        OrderCommands.orders(server).put(orderId, order);
        // The status is set through OrderCommands after the order is in the map, so setStatus
        // finds it.
        OrderCommands.setStatus(server, orderId, status);
        return order;
    }

    @Test
    public void cashOrderIsSettledAndRatingFollows() throws Exception {
        JSONObject order = order(0, 12);

        // The login reports the unpaid order, so the first screen Loader opens is the payment
        // screen.
        Activity payment = next(start(new JSONObject().put("payment_system", 0)));

        assertTrue(payment instanceof PaymentActivity);
        // A cash order is settled without input, and the payment screen goes on to rating by
        // itself.
        Activity rating = next(payment);
        assertTrue(rating instanceof EvaluateActivity);
        assertEquals(orderId, rating.getIntent().getIntExtra(EvaluateActivity.BUNDLE_KEY_EVALUATE, 0));
        // Status 6 is the completed order, read from the same object the server holds.
        assertEquals(6, order.getInt("status"));
        assertEquals(app().getString(R.string.pay_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theTotalShowsInALanguageWithItsOwnDecimalSeparator() throws Exception {
        order(0, 12);
        Locale.setDefault(new Locale("fa"));   // Persian writes 96.00 with the Arabic decimal separator

        Activity payment = next(start(new JSONObject().put("payment_system", 0)));

        // The expected total is formatted under the same default locale as the screen, then a
        // no-break space and the currency.
        assertEquals(String.format("%d,%02d\u00a0UAH", 96, 0), ((TextView) payment.findViewById(R.id.pay_taxi)).getText().toString());
    }

    @Test
    public void cardRefusedByBillingIsReported() throws Exception {
        JSONObject order = order(2, 12);
        // With payment_system 1 the pay button opens DropInActivity for a result.
        PaymentActivity payment = next(start(new JSONObject().put("payment_system", 1)));
        // The button is enabled only once the screen is ready to charge.
        await(() -> payment.findViewById(R.id.btnAction).isEnabled());

        payment.findViewById(R.id.btnAction).performClick();
        ShadowActivity.IntentForResult dropIn = shadowOf(payment).getNextStartedActivityForResult();
        assertEquals(DropInActivity.class.getName(), dropIn.intent.getComponent().getClassName());
        // DropInActivity is run with the screen's own intent, and whatever result it sets is fed
        // back to the payment screen as if returned.
        Activity billing = Robolectric.buildActivity(DropInActivity.class, dropIn.intent).setup().get();
        shadowOf(payment).receiveResult(dropIn.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
        await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app().getString(R.string.payment_false), ShadowToast.getTextOfLatestToast());
        // The order stays at status 12, and the button is enabled again so the customer can try
        // once more.
        assertEquals(12, order.getInt("status"));
        assertTrue(payment.findViewById(R.id.btnAction).isEnabled());
    }

    @Test
    public void rivhitPayIsReadyOnceTheTokenIsInAndAgainAfterAFailedCharge() throws Exception {
        order(2, 12);
        server.command("check_order_status", (q, body) -> "{}");   // the status check tells nothing
        // With a saved token for this phone the screen can charge without card entry.
        PaymentCommands.rivhitCards(server).put(PHONE, new JSONObject().put("token", "kept").put("last4", "1234"));
        PaymentActivity payment = next(start(new JSONObject().put("payment_system", 2)));
        View pay = payment.findViewById(R.id.btnAction);
        // The button is enabled only after the saved token has been loaded.
        await(pay::isEnabled);

        pay.performClick();   // the kept card is charged, and the billing stand-in declines
        await(() -> app().getString(R.string.payment_failed).equals(ShadowToast.getTextOfLatestToast()));
        // After the failed charge the button is enabled again for a retry.
        assertTrue(pay.isEnabled());
    }

    /** Pays an order by a service of that payment system with a made-up card typed into the card entry. */
    private ViewPayCard payByTypedCard(int paymentSystem) throws Exception {
        order(2, 12);
        PaymentActivity payment = next(start(new JSONObject().put("payment_system", paymentSystem)));
        await(() -> payment.findViewById(R.id.btnAction).isEnabled());
        payment.findViewById(R.id.btnAction).performClick();
        // A lambda cannot assign a local, so the one-element array carries the intent out; the
        // wait skips results started for other activities.
        ShadowActivity.IntentForResult[] entry = new ShadowActivity.IntentForResult[1];
        await(() -> (entry[0] = shadowOf(payment).getNextStartedActivityForResult()) != null
                && entry[0].intent.getComponent().getClassName().equals(ViewPayCard.class.getName()));
        // The card entry is built from the intent the payment screen asked a result for.
        ViewPayCard card = Robolectric.buildActivity(ViewPayCard.class, entry[0].intent).setup().get();
        ViewGroup form = card.findViewById(R.id.card_form);
        String[] typed = {"4000123412341234", "12/30", "123"};   // number, expiry, CVV
        // The form's first three children take the number, the expiry and the CVV in that order.
        for (int i = 0; i < typed.length; i++) {
            ((EditText) form.getChildAt(i)).setText(typed[i]);
        }
        card.findViewById(R.id.btnAction).performClick();   // the billing stand-in declines it
        return card;
    }

    @Test
    public void aCardDeclinedByPaystackCanBeCorrected() throws Exception {
        payByTypedCard(4);

        // String.valueOf turns a missing toast text into "null", so the wait never throws on it.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("Declined"));
        // The waiting dialog is gone, leaving the card entry open so the card can be corrected.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aCardTheServiceDoesNotKeepIsReportedOnTheCardEntry() throws Exception {
        ViewPayCard card = payByTypedCard(2);

        // A card the service does not keep closes the entry rather than leaving it open.
        await(card::isFinishing);
        assertEquals(app().getString(R.string.card_validation_failed), ShadowToast.getTextOfLatestToast());
        // The default true makes a missing extra fail; only an explicit false passes.
        assertFalse(shadowOf(card).getResultIntent().getBooleanExtra(ViewPayCard.BUNDLE_RESULT, true));
    }

    @Test
    public void aStripeSetupThatCannotReachTheServiceEndsTheWait() throws Exception {
        order(2, 12);
        String unreachable;
        // Port 0 takes a free port; once the socket is closed nothing listens there, so
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            unreachable = "http://127.0.0.1:" + closed.getLocalPort();
        }
        // The handler answers the token request and then points taxi.hosts at the closed port, so
        // every later request of the screen fails to connect.
        server.command("get_payment_token", (q, body) -> {
            System.setProperty("taxi.hosts", unreachable);   // the network is gone from here on
            return "{\"payment_token\":{\"status\":1,\"token\":\"pk_test_1\"}}";
        });

        next(start(new JSONObject().put("payment_system", 3)));

        // Passes once the waiting dialog is closed despite the failed requests.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lowRatingNeedsComment() throws Exception {
        // Status 6 is complete; adding "unrated" to the login makes Loader open the rating screen
        // for this order.
        JSONObject order = order(0, 6);
        ((JSONObject) server.state.get("login." + PHONE)).put("unrated", orderId);
        EvaluateActivity rating = next(start(new JSONObject()));

        ((SimpleRatingBar) rating.findViewById(R.id.evaluate)).setRating(3);
        // A rating of 3 without a comment is refused with a toast, and nothing reaches the order.
        rating.findViewById(R.id.btnAction).performClick();
        assertEquals(app().getString(R.string.leave_your_comment), ShadowToast.getTextOfLatestToast());
        assertFalse(order.has("rate"));

        ((EditText) rating.findViewById(R.id.comment)).setText("The car was late");
        rating.findViewById(R.id.btnAction).performClick();
        // With a comment the rating is sent and the app goes back to the map.
        assertEquals(MapAddressPickUp.class.getName(), nextIntent(rating).getComponent().getClassName());
        assertEquals(3, order.getInt("rate"));
        assertEquals("The car was late", order.getString("rate_comment"));
    }

    /**
     * J16: a card bound on the web form is listed, made the default, and the old card deleted; an
     * unverified card says so.
     */
    @Test
    public void boundCardIsListedMadeDefaultAndDeleted() throws Exception {
        // Two saved cards, the second added with false; row 1 is the one that shows the
        // verification marker.
        PaymentCommands.addCard(server, PHONE, "4111111111111111", true);
        PaymentCommands.addCard(server, PHONE, "4000000000000002", false);
        Loader loader = start(new JSONObject().put("payment_system", 5));
        // Loader starting an activity for a result shows the login is over, so the cards screen
        // can load.
        await(() -> shadowOf(loader).getNextStartedActivityForResult() != null);
        PaymentCards cards = Robolectric.buildActivity(PaymentCards.class, new Intent(app(), PaymentCards.class)).setup().get();
        RecyclerView list = cards.findViewById(R.id.list);
        await(() -> list.getChildCount() == 2);
        TextView unverified = list.getChildAt(1).findViewById(R.id.marker);
        // The marker may carry the verification text as text or as hint, so either is accepted.
        assertEquals(app().getString(R.string.verification), unverified.getText().length() > 0 ? unverified.getText() : unverified.getHint());

        // The flag makes the card binding that follows succeed.
        WayForPayStandIn.testPaid = true;
        cards.findViewById(R.id.btnAction).performClick();
        ShadowActivity.IntentForResult[] form = new ShadowActivity.IntentForResult[1];
        await(() -> (form[0] = shadowOf(cards).getNextStartedActivityForResult()) != null);
        WebPayCard web = Robolectric.buildActivity(WebPayCard.class, form[0].intent).setup().get();
        // what the web view shows: the form post opens the page, where the card is typed
        String page = post(form[0].intent.getStringExtra(WebPayCard.WAY_FOR_PAY_URL), form[0].intent.getStringExtra(WebPayCard.WAY_FOR_PAY_POST));
        // Captures the word characters of the orderReference input's value.
        Matcher reference = Pattern.compile("orderReference\" value=\"(\\w+)").matcher(page);
        assertTrue(reference.find());
        // Submits a card to the server's verify endpoint; the page it returns calls the bridge's
        // closeActivity.
        String done = post(server.baseUrl() + "/wfp/verify/card", "orderReference=" + reference.group(1)
                + "&cardNumber=5555555555554444&expDate=12/30&cvv=123");
        assertTrue(done.contains("TaxiAdminWFP.closeActivity()"));
        // The bridge object is the one the screen added to its WebView, found through the shadow
        // by its JavaScript name.
        Object bridge = shadowOf((WebView) web.findViewById(R.id.wfp)).getJavascriptInterface("TaxiAdminWFP");
        Method close = bridge.getClass().getMethod("closeActivity");
        // setAccessible lets the call work even when the bridge's class is not public.
        close.setAccessible(true);
        close.invoke(bridge);
        // The web screen's result is fed back to the cards screen, which then reloads the list to
        // three cards.
        shadowOf(cards).receiveResult(form[0].intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        await(() -> list.getChildCount() == 3);

        // rowMenu picks the given item from the row's menu; making the new card default shows its
        // marker.
        rowMenu(list.getChildAt(2), R.id.menu_default);
        await(() -> list.getChildAt(2).findViewById(R.id.marker).getVisibility() == View.VISIBLE);
        // Row 0 is the first card added, which is deleted.
        rowMenu(list.getChildAt(0), R.id.menu_delete);
        await(() -> list.getChildCount() == 2);

        // The number is shown as its first four and last four digits with the middle masked.
        assertEquals("5555 **** **** 4444", ((TextView) list.getChildAt(1).findViewById(R.id.card_number)).getText().toString());
        // the rows shown before are reused: the unverified card's number is a hint again, with its marker
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.card_number)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.marker).getVisibility());
        assertNull(((TextView) list.getChildAt(1).findViewById(R.id.marker)).getHint());
        // The server keeps two cards, and the new one at index 1 is the default.
        assertEquals(2, PaymentCommands.cards(server, PHONE).size());
        assertTrue(PaymentCommands.cards(server, PHONE).get(1).getBoolean("default"));
    }

    /** A form post as the web view sends it; returns the page. */
    private static String post(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput turns the request into a POST with the form as its body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // getInputStream throws IOException on an error status, so a failing endpoint fails the
        // test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
