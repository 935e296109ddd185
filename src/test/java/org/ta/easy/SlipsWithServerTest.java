/*
 * Each test scripts how the local server answers one command or path, drives a screen, a query or
 * an adapter of the app against it, and then polls with await until a listener or a view reports
 * back before it asserts. Listener answers go into one-element arrays or AtomicReference holders,
 * where null means no answer yet, because callbacks arrive later than the call that starts them. A
 * test that changes the default Locale or Build.VERSION.SDK_INT puts it back, the locale in
 * restoreLocale after every test and the SDK level in a finally block, so later tests see the
 * usual values.
 */
package org.ta.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.ta.easy.activity.AuthPhoneActivity;
import org.ta.easy.activity.AuthSmsActivity;
import org.ta.easy.activity.EvaluateActivity;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.activity.menu.WebPayCard;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.GoogleGeoByPlace;
import org.ta.easy.queries.api.CodeAuthorization;
import org.ta.easy.queries.api.OrderQuery;
import org.ta.easy.queries.api.PrivacyPolicyAgree;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.payment.wayforpay.WfpSdkWrapper;
import org.ta.easy.utils.CheckNetwork;
import org.ta.easy.view.recycler.RecyclerDriversListAdapter;
import org.ta.stub.StartCommands;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Slips in what the app does with the server's replies: sign-in after a failed info request, the
 * internet check's answer, the call request after a failed one, an unrated trip found on login
 * from the service list, the proposed price, replies that refuse or lack what was asked for, and
 * the WayForPay form.
 */
public class SlipsWithServerTest extends AppTestBase {

    /**
     * Used for every sign-in and order in these tests; the call request test also looks up the
     * server's issued code under this key.
     */
    private static final String PHONE = "+380501234567";
    /**
     * Read when JUnit creates the test instance, before the test body runs, so restoreLocale can
     * put back the default that was in place before any test changed it.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocale);
    }

    @Test
    public void theSignInButtonWorksWhenTheServiceInfoFails() {
        // An empty object carries no service info, so the request fails; sign-in must still reach
        // the SMS screen.
        server.command("info", (q, body) -> "{}");
        allowLocation();
        AuthPhoneActivity phone = next(launch());
        // A click on a disabled button does nothing, so the test waits for the button to become
        // enabled before typing and clicking.
        await(() -> phone.findViewById(R.id.action).isEnabled());

        ((EditText) phone.findViewById(R.id.numberField)).setText("501234567");
        phone.findViewById(R.id.action).performClick();

        assertEquals(AuthSmsActivity.class, next(phone).getClass());
    }

    @Test
    public void aSignInPageInsteadOfTheEmptyCheckAnswerMeansNoInternetBeforeAndroid9() {
        // An HTML page where the check expects an empty answer is what a captive Wi-Fi portal
        // returns.
        server.path("/", (q, body) -> "<html>Sign in to the Wi-Fi</html>");
        // Stays null until onInternet fires, which is what the await below polls for.
        Boolean[] internet = new Boolean[1];
        int sdk = Build.VERSION.SDK_INT;
        // O_MR1 is Android 8.1, one level below Android 9, so the check takes its path for older
        // devices.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            new CheckNetwork(app()).isNetworkAvailable(true, new CheckNetwork.OnCheckNetwork() {
                @Override
                public void onInternet(boolean isConnect) {
                    internet[0] = isConnect;
                }

                @Override
                public void onNetwork(boolean isConnect) {
                }
            });
            await(() -> internet[0] != null);
        } finally {
            // Done in finally so that a timed-out await still restores the real level for the
            // tests that follow.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }

        assertEquals(false, internet[0]);
    }

    @Test
    public void theCallButtonIsBackAfterTheCooldownWhenTheCallRequestFailed() {
        // An empty object is not a valid answer, so the call request fails.
        server.command("call_code", (q, body) -> "{}");
        AuthSmsActivity sms = Robolectric.buildActivity(AuthSmsActivity.class,
                new Intent(app(), AuthSmsActivity.class).putExtra(AuthSmsActivity.BUNDLE_PHONE_KEY, PHONE)).setup().get();
        View call = sms.findViewById(R.id.fab);

        call.performClick();
        await(call::isEnabled);   // the failed request gives the button back at once
        // Runs main-looper tasks due within the next 31 seconds, so any cooldown timer started by
        // the click has fired before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        assertTrue(call.isEnabled());
    }

    @Test
    public void aCallRequestGetsItsAnswerAfterTheServerDroppedItsConnections() throws Exception {
        AtomicReference<String> code = new AtomicReference<>();
        // Whichever callback fires stores its text: the exception message, the code sent, or the
        // error's enum name.
        CodeAuthorization.OnGetSMSTaskListener listener = new CodeAuthorization.OnGetSMSTaskListener() {
            @Override
            public void onServerException(String message) {
                code.set(message);
            }

            @Override
            public void onSuccess(String phone, String sent) {
                code.set(sent);
            }

            @Override
            public void onError(ServerFails error) {
                code.set(error.name());
            }
        };
        // The first request only has to finish so that a connection to the server has been used.
        new CodeAuthorization(new CodeAuthorization.Message(serviceOne(), PHONE, false), listener);
        await(() -> code.get() != null);
        int port = Integer.parseInt(server.authority().split(":")[1]);
        server.stop();   // closes the kept-alive connection, as an idle server does
        server.start(port);
        // Cleared so that the await below waits for the second answer and not the first.
        code.set(null);

        new CodeAuthorization(new CodeAuthorization.Message(serviceOne(), PHONE, true), listener);
        await(() -> code.get() != null);

        // The answer must be the code the server issued for PHONE, not an error name or an
        // exception message.
        assertEquals(StartCommands.codes(server).get(PHONE), code.get());
    }

    @Test
    public void aTripWaitingForItsRatingOpensTheRatingFromTheServiceList() throws Exception {
        // Two services, so the list shows two rows; the saved user belongs to service 2.
        StartCommands.addService(server, 1, "Taxi One", "Ukraine", "Mykolaiv");
        StartCommands.addService(server, 2, "Taxi Two", "Ukraine", "Odesa");
        savedUser(2, customer(PHONE, "4711"));
        // The login reply for this phone reports order 77 as not yet rated.
        server.state.put("login." + PHONE, new JSONObject().put("unrated", 77));
        allowLocation();
        ActivityTaxiServiceList picker = next(launch());
        RecyclerView list = picker.findViewById(R.id.services_list);
        await(() -> list.getChildCount() == 2);

        // Rows follow the order in which the services were added, so child 1 is the second
        // service.
        list.getChildAt(1).performClick();   // Taxi Two

        Intent started = nextIntent(picker);
        assertEquals(EvaluateActivity.class.getName(), started.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check.
        assertEquals(77, started.getIntExtra(EvaluateActivity.BUNDLE_KEY_EVALUATE, -1));
    }

    @Test
    public void theProposedPriceGoesWithADecimalPointWhateverTheLanguage() throws Exception {
        // The Ukrainian locale writes decimals with a comma, so a locale-formatted 150.5 would be
        // sent as "150,50".
        Locale.setDefault(new Locale("uk", "UA"));
        AtomicReference<String> sent = new AtomicReference<>();
        // Records the propose_price parameter and answers with order 5 and status 1 so that
        // onSuccess fires.
        server.command("new_order", (q, body) -> {
            sent.set(q.get("propose_price"));
            return "{\"new_order\":{\"status\":1,\"error\":0,\"id_order\":\"5\"}}";
        });
        int[] created = {0};

        new OrderQuery(app(), new Options(serviceOne(), customer(PHONE, "4711")), 150.5, "", false, new OrderQuery.OnCreateOrderListener() {
            @Override
            public void onSuccess(int orderId) {
                created[0] = orderId;
            }

            @Override
            public void onError(ServerFails error) {
            }
        });
        // created stays 0 until onSuccess reports order 5.
        await(() -> created[0] == 5);

        assertEquals("150.50", sent.get());
    }

    @Test
    public void aDriverWithoutPicturesShowsNoneOfTheDriverTheRowShowedBefore() throws Exception {
        // Sets serviceOne as the current service before the adapter is built.
        TaxiService.getInstance().changeTaxi(serviceOne());
        // A plain activity serves only as the context for the adapter and the list.
        Activity trips = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerDriversListAdapter drivers = new RecyclerDriversListAdapter(trips);
        RecyclerView list = new RecyclerView(trips);
        list.setLayoutManager(drivers.getLayoutManager());
        list.setAdapter(drivers);
        // pictures of any path under /personal/ come from the server's tiles
        drivers.setDataChanged(Collections.singletonList(new Driver(new JSONObject().put("id", 7)
                .put("driver_image_url", "/personal/7.png").put("car_image_url", "/personal/7-car.png"))));
        // Rows are created and bound only when the list is measured and laid out.
        layOut(list);
        ImageView photo = list.getChildAt(0).findViewById(R.id.img_driver);
        ImageView car = list.getChildAt(0).findViewById(R.id.img_car);
        await(() -> loaded(photo) && loaded(car));

        // Driver 8 has no picture fields and takes the same row, which must not keep driver 7's
        // pictures.
        drivers.setDataChanged(Collections.singletonList(new Driver(new JSONObject().put("id", 8))));
        layOut(list);

        assertFalse(loaded(list.getChildAt(0).findViewById(R.id.img_driver)));
        assertFalse(loaded(list.getChildAt(0).findViewById(R.id.img_car)));
    }

    /**
     * An empty view and a drawable made from title_car_taxi_list both count as not loaded.
     */
    private static boolean loaded(ImageView picture) {
        return picture.getDrawable() != null && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.title_car_taxi_list;
    }

    /**
     * An exact 480 by 800 size gives the list room for its rows, and layout binds the visible
     * ones.
     */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void anOrderReplyWithoutTheOrderIsAServerError() throws Exception {
        // The reply has no new_order object at all.
        server.command("new_order", (q, body) -> "{\"error\":\"unknown command\"}");
        AtomicReference<ServerFails> failed = new AtomicReference<>();

        new OrderQuery(app(), new Options(serviceOne(), customer(PHONE, "4711")), 0, "", false, new OrderQuery.OnCreateOrderListener() {
            @Override
            public void onSuccess(int orderId) {
            }

            @Override
            public void onError(ServerFails error) {
                failed.set(error);
            }
        });
        await(() -> failed.get() != null);

        // The reply must end in onError with SERVER_ERROR rather than in a success.
        assertEquals(ServerFails.SERVER_ERROR, failed.get());
    }

    @Test
    public void aPrivacyWithdrawalTheServerRefusesIsReported() throws Exception {
        AtomicReference<ServerFails> answer = new AtomicReference<>();

        // the server does not know this customer
        new PrivacyPolicyAgree(new Options(serviceOne(), customer(PHONE, "4711")), false, new PrivacyPolicyAgree.OnPolicyAgreeListener() {
            @Override
            public void onComplete() {
                // NONE records that onComplete fired, so the await ends either way and the
                // assertion tells the outcomes apart.
                answer.set(ServerFails.NONE);
            }

            @Override
            public void onError(ServerFails error) {
                answer.set(error);
            }
        });
        await(() -> answer.get() != null);

        assertEquals(ServerFails.PHONE_UNKNOWN, answer.get());
    }

    @Test
    public void aPlaceTheMapServiceNoLongerFindsIsReported() {
        AddressPush place = new AddressPush("Pizza Corner");
        // A place id the map service has no match for.
        place.setPlaceId("gone");
        AtomicReference<ServerFails> failed = new AtomicReference<>();

        new GoogleGeoByPlace(new TaxiServiceSettings(new JSONObject()), place, new GoogleGeoByPlace.OnRequestListener() {
            @Override
            public void onSuccess(AddressPush found) {
            }

            @Override
            public void onError(ServerFails error) {
                failed.set(error);
            }
        });

        // Passes once onError is called, whatever its value.
        await(() -> failed.get() != null);
    }

    @Test
    public void theWayForPayFormKeepsValuesWithAmpersandsAndEquals() throws Exception {
        // The & and = inside this URL must be percent-encoded in the posted body, or they would
        // split the fields.
        String back = "http://127.0.0.1/back?order=7&lang=uk";
        JSONObject form = new JSONObject().put("merchantAccount", "taxi_1").put("returnUrl", back)
                .put("productName", new JSONArray().put("Ride & wait")).put("merchantSignature", "a+b=");
        server.command("get_form_bind_card", (q, body) -> new JSONObject().put("get_form_bind_card",
                new JSONObject().put("status", 1).put("data", new JSONObject().put("url", server.baseUrl() + "/wfp").put("body", form))).toString());
        Activity cards = Robolectric.buildActivity(Activity.class).setup().get();

        new WfpSdkWrapper(cards, new Options(serviceOne(), customer(PHONE, "4711")));

        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The assignment inside the condition keeps the started request once it appears.
        await(() -> (started[0] = shadowOf(cards).getNextStartedActivityForResult()) != null);
        Map<String, String> posted = new HashMap<>();
        for (String pair : started[0].intent.getStringExtra(WebPayCard.WAY_FOR_PAY_POST).split("&")) {
            // The limit -1 keeps empty trailing parts, so an unencoded "merchantSignature=a+b="
            // would split into three parts and fail the length check.
            String[] field = pair.split("=", -1);
            assertEquals(pair, 2, field.length);
            // Uri.decode leaves a '+' unchanged, so a space must arrive as %20 and a plus as %2B
            // for the values to match.
            posted.put(field[0], Uri.decode(field[1]));
        }
        assertEquals(back, posted.get("returnUrl"));
        assertEquals("Ride & wait", posted.get("productName[]"));
        assertEquals("a+b=", posted.get("merchantSignature"));
        // Exactly the four fields of the form, with nothing added and nothing lost to a wrong
        // split.
        assertEquals(4, posted.size());
    }
}
