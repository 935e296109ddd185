/*
 * Drives the app from its launcher screen along its start paths, using Robolectric and the stub
 * server from AppTestBase. It covers a saved customer logging straight in to the map, the offline
 * detour through NetControl, the service picker with its city filter, and the position and cache
 * used for the service list. It also covers phone registration with code checking, and the profile
 * form that login opens when a required field is empty. The private helpers askForCode and
 * signInToCodeScreen chain the phone screen into the SMS screen. Each test sets server behaviour
 * through server.state entries or command and path handlers before launch(), and results between
 * activities are handed back by hand with receiveResult.
 */
package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.ta.easy.AppTestBase;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.stub.StartCommands;

/**
 * J1-J5: the start from the launcher, the service picker, phone sign-in, code check and the login
 * that routes on.
 */
public class LoaderAndSignInTest extends AppTestBase {

    /**
     * The full number a saved customer signs in with; askForCode types only the local part
     * 501234567, so a newly registered phone is matched by its suffix, not by this constant.
     */
    private static final String PHONE = "+380501234567";

    /**
     * Runs before every test, so each start from the launcher sees location access already
     * allowed.
     */
    @Before
    public void grantLocation() {
        allowLocation();
    }

    /** The next screen the app opens (not started). */
    private Intent started() {
        return nextIntent(app());
    }

    /** The phone screen once the user has typed the number, agreed and asked for the code. */
    private AuthPhoneActivity askForCode() {
        // With no saved customer, the start lands on the phone screen; the offline test checks the
        // same route once the network returns.
        AuthPhoneActivity phone = next(launch());
        // Waits until container02 is visible before touching the field, so the number goes into
        // the form the user would see.
        await(() -> phone.findViewById(R.id.container02).getVisibility() == View.VISIBLE);
        ((EditText) phone.findViewById(R.id.numberField)).setText("501234567");
        // The agree box is ticked before the action button is pressed; only the action click asks
        // for the code.
        phone.findViewById(R.id.agree).performClick();
        phone.findViewById(R.id.action).performClick();
        return phone;
    }

    /**
     * Continues from the code request to the SMS screen that the phone screen opens next.
     */
    private AuthSmsActivity signInToCodeScreen() {
        return next(askForCode());
    }

    @Test
    public void startWithTheSavedServiceLogsInToTheMap() throws Exception {
        // No services are added here, so login uses the saved one, which the map then names Taxi
        // One.
        savedCustomer(PHONE, "4711");

        MapAddressPickUp map = next(launch());

        // Login loads the customer singleton from the saved record.
        assertEquals(PHONE, Customer.getInstance().getPhone());
        assertEquals("Taxi One", ((TextView) map.findViewById(R.id.company_name)).getText().toString());
    }

    @Test
    public void offlineTheStartWaitsOnNetControlUntilTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same network can be restored later in this test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what the start reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Loader loader = launch();
        NetControl offline = next(loader);
        // A retry while still offline only shows the toast and keeps the screen open.
        offline.findViewById(R.id.retry).performClick();
        assertEquals(app().getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertFalse(offline.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.findViewById(R.id.retry).performClick();
        assertTrue(offline.isFinishing());
        // Robolectric does not deliver activity results by itself, so the result NetControl set is
        // passed back to the Loader; with no customer saved, the Loader then goes on to the phone
        // screen.
        shadowOf(loader).receiveResult(shadowOf(loader).getNextStartedActivityForResult().intent,
                shadowOf(offline).getResultCode(), shadowOf(offline).getResultIntent());

        assertEquals(AuthPhoneActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void startWithSeveralServicesOpensThePickerAndAChoiceLogsIn() throws Exception {
        // Two services in different cities, with a user saved for service 2 only.
        StartCommands.addService(server, 1, "Taxi One", "Ukraine", "Mykolaiv");
        StartCommands.addService(server, 2, "Taxi Two", "Ukraine", "Odesa");
        savedUser(2, customer(PHONE, "4711"));

        ActivityTaxiServiceList picker = next(launch());
        RecyclerView list = picker.findViewById(R.id.services_list);
        // Both services are listed before any city filter applies.
        await(() -> list.getChildCount() == 2);
        Spinner city = picker.findViewById(R.id.spinner_city);
        city.setSelection(1);   // [Mykolaiv, Odesa, All cities]
        // Choosing Odesa leaves only the Odesa service in the list.
        await(() -> list.getChildCount() == 1);
        TextView title = list.getChildAt(0).findViewById(R.id.title_taxi_service);
        assertEquals("Taxi Two", title.getText().toString());
        list.getChildAt(0).performClick();

        assertEquals(MapAddressPickUp.class.getName(), started().getComponent().getClassName());
        // The chosen service id is kept in the settingService preferences; 0 is read when nothing
        // was saved.
        assertEquals(2, app().getSharedPreferences("settingService", 0).getInt("id", 0));
    }

    @Test
    public void theServicesAreAskedForAtTheDevicesPosition() throws Exception {
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(46.9659);
        device.setLongitude(31.9974);
        device.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(device);
        // A ConcurrentHashMap, because the server handler fills it while the test polls it, and
        // the two need not run on one thread.
        Map<String, String> asked = new ConcurrentHashMap<>();
        server.path("/taxi_list/taxi_list_city.php", (q, body) -> {
            asked.putAll(q);
            // An empty list is enough as a reply; only the query of the request matters here.
            return "{\"taxi_list\":[]}";
        });

        launch();

        await(() -> asked.containsKey("get_taxi_list"));
        // The coordinates arrive as decimal strings that equal the simulated fix.
        assertEquals("46.9659", asked.get("lat"));
        assertEquals("31.9974", asked.get("lng"));
    }

    @Test
    public void theCachedServicesAreUsedWhenTheDirectoryFails() throws Exception {
        BaseHelper base = new BaseHelper(app());
        // Both services are stored in the local base with the stub server's authority as their
        // address; stopping the server then makes the directory request fail, so only this cache
        // remains.
        base.addCompany(new TaxiService(new JSONObject("{\"id_taxi\":1,\"ip\":\"" + server.authority() + "\",\"name\":\"Taxi One\",\"city\":\"Mykolaiv\",\"country\":\"Ukraine\",\"user_info\":\"-----\"}")).getContentValues());
        base.addCompany(new TaxiService(new JSONObject("{\"id_taxi\":2,\"ip\":\"" + server.authority() + "\",\"name\":\"Taxi Two\",\"city\":\"Odesa\",\"country\":\"Ukraine\",\"user_info\":\"-----\"}")).getContentValues());
        server.stop();

        ActivityTaxiServiceList picker = next(launch());

        // The failed directory is reported by a toast, yet the picker still lists both cached
        // services.
        assertEquals(app().getString(R.string.connection_services_fail), ShadowToast.getTextOfLatestToast());
        RecyclerView list = picker.findViewById(R.id.services_list);
        await(() -> list.getChildCount() == 2);
    }

    @Test
    public void aNewPhoneSignsInThroughRegisterAndCheckCodeAndLogsIn() {
        signInToCodeScreen();   // the code comes back in the reply and is sent at once

        assertEquals(MapAddressPickUp.class.getName(), started().getComponent().getClassName());
        // Exactly one customer was registered on the server, under a number that ends in the typed
        // digits.
        assertEquals(1, StartCommands.customers(server).size());
        String phone = StartCommands.customers(server).keySet().iterator().next();
        assertTrue(phone, phone.endsWith("501234567"));
        // Customer 1 in the local base is the record login saved, and it holds the code the server
        // issued.
        Customer saved = new BaseHelper(app()).getCustomer(1);
        assertEquals(phone, saved.getPhone());
        assertEquals(StartCommands.customers(server).get(phone).optString("code"), saved.getCode());
    }

    @Test
    public void aWrongCodeIsRefused() {
        // Turns off the code hand-back that the previous test relies on, so the code has to be
        // typed on the SMS screen.
        server.state.put("code.handback", false);
        AuthSmsActivity sms = signInToCodeScreen();
        String code = StartCommands.codes(server).values().iterator().next();
        // Picks a code sure to differ from the issued one: 1111, or 2222 when the issued code is
        // 1111.
        String wrong = code.equals("1111") ? "2222" : "1111";

        ((EditText) sms.findViewById(R.id.smsField)).setText(wrong);
        sms.findViewById(R.id.btnAction).performClick();

        await(() -> app().getString(R.string.phone_sms_not_found).equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button works again, no screen is started, the server has
        // registered no customer and customer 1 stays unknown.
        assertTrue(sms.findViewById(R.id.btnAction).isEnabled());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(StartCommands.customers(server).isEmpty());
        assertFalse(new BaseHelper(app()).getCustomer(1).isCustomerKnown());
    }

    @Test
    public void aCodeRequestRefusedWithoutAMessageEndsTheWaitAndSaysWhy() {
        // Answers the code request with status -1 and an error number but no message text; the
        // test expects the app to show the SMS-limit text for this reply.
        server.command("register_phone", (q, body) -> "{\"register_phone\":{\"status\":-1,\"error\":22}}");

        askForCode();

        await(() -> ShadowToast.showedToast(app().getString(R.string.limit_of_sms_sending)));
        // The wait dialog opened for the request must be closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theProfileFormRefusesAnEmptyRequiredFieldAndSavesToTheServer() throws Exception {
        // Field rules from the service: the first name is shown and required, the middle name is
        // hidden, and the last name and email are shown but optional.
        server.state.put("requirements", new JSONObject("{\"first_name\":{\"display\":true,\"require\":true},"
                + "\"last_name\":{\"display\":true,\"require\":false},\"middle_name\":{\"display\":false,\"require\":false},"
                + "\"email\":{\"display\":true,\"require\":false}}"));
        savedCustomer(PHONE, "4711");

        launch();
        Intent toProfile = started();   // login: the service asks for a name the customer has not given
        assertEquals(ProfileEdit.class.getName(), toProfile.getComponent().getClassName());
        ProfileEdit profile = Robolectric.buildActivity(ProfileEdit.class, toProfile).setup().get();
        EditText name = profile.findViewById(R.id.first_name);
        // middle_name is gone because its display flag is false.
        assertEquals(View.GONE, profile.findViewById(R.id.middle_name).getVisibility());

        profile.findViewById(R.id.btnAction).performClick();
        // Saving with the required first name empty puts the error on that field and stays on the
        // form.
        assertEquals(app().getString(R.string.profile_field_required), String.valueOf(name.getError()));

        name.setText("Olena");
        ((EditText) profile.findViewById(R.id.email)).setText("olena@example.com");
        profile.findViewById(R.id.profile_image).performClick();   // a picture chosen in the gallery
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The content resolver will serve the generated PNG bytes for that gallery URI.
        shadowOf(app().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png()));
        // The gallery's answer is delivered by hand: RESULT_OK, with the picture URI as its data.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture));
        File menuPicture = new File(app().getFilesDir(), "taxiadmin");   // the side menu shows it
        // Holds the last seen size and the time it last changed, in an array so the polling lambda
        // can update them between calls.
        long[] sizeAndTime = {0, 0};
        await(() -> {   // written out in full: unchanged for 300 ms
            long size = menuPicture.length();
            if (size != sizeAndTime[0]) {
                sizeAndTime[0] = size;
                sizeAndTime[1] = System.currentTimeMillis();
            }
            return size > 0 && System.currentTimeMillis() - sizeAndTime[1] > 300;
        });
        profile.findViewById(R.id.btnAction).performClick();

        assertEquals(MapAddressPickUp.class.getName(), started().getComponent().getClassName());
        // The server's record for the saved number now holds the typed name and email.
        JSONObject customer = StartCommands.customers(server).get(PHONE);
        assertEquals("Olena", customer.getString("name"));
        assertEquals("olena@example.com", customer.getString("email"));
        assertEquals("Olena", new BaseHelper(app()).getCustomer(1).getName());
        // The photo is polled for rather than asserted at once, since the upload may finish after
        // the map has opened.
        await(() -> customer.optInt("photo") > 0);
    }

    private static byte[] png() {
        // A 40 by 40 solid blue bitmap, compressed losslessly to PNG, gives a small valid image
        // for the gallery stub.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }
}
