package org.ta.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.ta.easy.activity.menu.TripsActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Car;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.History;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.map.MapType;
import org.ta.easy.utils.CountryCodes;
import org.ta.easy.utils.ManageTimer;
import org.ta.easy.utils.UIUtil;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.MessagesTable;
import org.ta.easy.utils.base.SQLiteBase;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Slips in what the app keeps and works out on the device: the database upgrade and a row by its
 * id, the polling timer, the geocoder language of a country, a timestamp, the default map type,
 * what survives a parcel, a car's equality and a past trip's map.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SlipsOnDeviceTest {

    private final TimeZone mZone = TimeZone.getDefault();

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    @Test
    public void anUpgradeFromVersion20KeepsTheSignedInCustomer() {
        keepsTheSignedInCustomer(20);
    }

    @Test
    public void anUpgradeThroughVersion20KeepsTheSignedInCustomer() {
        keepsTheSignedInCustomer(19);
    }

    private void keepsTheSignedInCustomer(int version) {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("taxiadmin.db"), null);
        old.execSQL("CREATE TABLE [user] ([srv_id] INTEGER NOT NULL PRIMARY KEY UNIQUE, [fname] TEXT, [lname] TEXT,"
                + " [mname] TEXT, [email] TEXT, [phone] TEXT NOT NULL, [code] CHAR(8), [ava] BLOB, [token] TEXT);");
        ContentValues row = new ContentValues();
        row.put("srv_id", 3);
        row.put("phone", "380501234567");
        row.put("code", "4711");
        row.put("mname", "Petrovych");
        row.put("token", "push-token");
        old.insert("user", null, row);
        old.setVersion(version);
        old.close();

        Customer customer = new BaseHelper(app()).getCustomer(3);

        assertEquals("Petrovych", customer.getMiddleName());
        assertEquals("push-token", customer.getToken());
    }

    @Test
    public void theOlderHelpersUpgradeToVersion17AddsTheCompaniesAndKeepsEveryMessageOfAService() throws Exception {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("taxiadmin.db"), null);
        old.execSQL("CREATE TABLE [messages] ([srv_id] INTEGER PRIMARY KEY NOT NULL UNIQUE, [title] TEXT, [message] TEXT,"
                + " [time] INTEGER NOT NULL, [type] INTEGER(1), [ilink] TEXT, [ord] INTEGER NOT NULL);");
        old.setVersion(12);
        old.close();
        Constructor<SQLiteBase> helper = SQLiteBase.class.getDeclaredConstructor(Context.class);
        helper.setAccessible(true);

        SQLiteDatabase db = helper.newInstance(app()).getWritableDatabase();
        for (String text : new String[]{"Welcome", "Your promo code"}) {
            ContentValues push = new ContentValues();
            push.put("srv_id", 1);
            push.put("message", text);
            push.put("time", 1715679000L);
            push.put("ord", 0);
            db.insertWithOnConflict("messages", null, push, SQLiteDatabase.CONFLICT_REPLACE);
        }

        assertEquals(0, DatabaseUtils.queryNumEntries(db, "companies"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "messages"));
    }

    @Test
    public void aMessageIsFoundByTheRowIdInItsUri() {
        BaseHelper base = new BaseHelper(app());
        long welcome = base.addMessage(new Message(Map.of("body", "Welcome", "id", "1", "time", "1715679000"), "Taxi One").getContentValues());
        base.addMessage(new Message(Map.of("body", "Your promo code", "id", "1", "time", "1715679060"), "Taxi One").getContentValues());

        Cursor cursor = app().getContentResolver().query(ContentUris.withAppendedId(MessagesTable.CONTENT_URI, welcome),
                MessagesTable.getProjection(), null, null, null);

        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Welcome", new Message(cursor).getMessage());
        cursor.close();
    }

    /** Counts the finish messages of a timer's runs. */
    private static final class Finishes extends Handler {
        final Semaphore runs = new Semaphore(0);

        Finishes() {
            super(Looper.getMainLooper());
        }

        @Override
        public boolean sendMessageAtTime(android.os.Message message, long uptimeMillis) {
            runs.release();
            return true;
        }
    }

    @Test
    public void aTimerStoppedWhilePausedFinishes() throws Exception {
        Finishes finishes = new Finishes();
        CountDownLatch ticked = new CountDownLatch(1);
        ManageTimer timer = new ManageTimer(finishes, 10) {
            public boolean checkThis() { return true; }
            public void doThis(Handler handler) { ticked.countDown(); }
        };
        timer.onPause();
        timer.onStart();
        ticked.await(2, TimeUnit.SECONDS);
        Thread.sleep(200);

        timer.onStop();

        assertTrue(finishes.runs.tryAcquire(2, TimeUnit.SECONDS));
    }

    @Test
    public void aFinishedTimerLetsItsThreadEndAndStartsAgain() throws Exception {
        Finishes finishes = new Finishes();
        Thread[] worker = new Thread[1];
        ManageTimer timer = new ManageTimer(finishes) {
            public boolean checkThis() { worker[0] = Thread.currentThread(); return false; }
            public void doThis(Handler handler) { }
        };
        timer.onStart();
        assertTrue(finishes.runs.tryAcquire(2, TimeUnit.SECONDS));
        worker[0].join(2000);
        assertFalse(worker[0].isAlive());

        timer.onStart();

        assertTrue(finishes.runs.tryAcquire(2, TimeUnit.SECONDS));
    }

    @Test
    public void theGeocoderLanguageOfVietnamAndSloveniaIsTheirOwn() {
        assertEquals("VI", new CountryCodes().returnCode("vn"));
        assertEquals("SL", new CountryCodes().returnCode("si"));
    }

    @Test
    public void aUnixTimeIsShownInTheLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kiev"));

        assertEquals("2024-05-14 12:30:00", UIUtil.getFormattedTimeZoneDate(1715679000L));
    }

    @Test
    public void aSetupWithoutMapTypeGivesOpenStreetMap() {
        assertEquals(MapType.OSM, new TaxiServiceSettings(new JSONObject()).getMapType());
    }

    @Test
    public void theServiceInfoKeepsItsReCaptchaThroughAParcel() throws Exception {
        String recaptcha = "{\"require\":\"true\",\"token\":\"site-key\",\"domain\":\"taxi.example\"}";
        TaxiServiceInfo info = new TaxiServiceInfo(new JSONObject().put("name", "Taxi One")
                .put("requirements", new JSONObject().put("recaptcha", recaptcha)));

        assertEquals(recaptcha, throughAParcel(info, TaxiServiceInfo.CREATOR).getReCaptcha());
    }

    @Test
    public void aTariffKeepsItsOrderTypeThroughAParcel() throws Exception {
        TaxiServiceTariffs tariffs = new TaxiServiceTariffs(new JSONObject().put("tarif", new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "Econom").put("car_type", "1").put("order_type_in_app", "2"))));

        assertEquals("2", throughAParcel(tariffs, TaxiServiceTariffs.CREATOR).getTariff(0).getOrder_type_in_app());
    }

    @Test
    public void carsOfOtherModelsAndPlatesAreNotEqual() throws Exception {
        Constructor<Car> car = Car.class.getDeclaredConstructor(JSONObject.class);
        car.setAccessible(true);

        Car skoda = car.newInstance(new JSONObject().put("auto", "Skoda Octavia").put("gos_number", "BE 1234 AA"));
        Car kia = car.newInstance(new JSONObject().put("auto", "Kia Rio").put("gos_number", "BE 1411 AA"));

        assertFalse(skoda.equals(kia));
    }

    private static <T extends Parcelable> T throughAParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void aPastTripOfAPersonalTileServiceShowsItsTilesAndItsFinishWithoutADash() throws Exception {
        TaxiService.getInstance().setSettings(new TaxiServiceSettings(new JSONObject().put("map_type", 4)
                .put("map_tiles", "http://tiles.example/personal/{z}/{x}/{y}.png")), Robolectric.buildActivity(Activity.class).get());
        AddressPush start = new AddressPush("Mykolaiv", "Soborna St", 46.976, 31.994);
        AddressPush finish = new AddressPush("Mykolaiv", "Railway Station", "", "", 46.98, 32.047);
        History trip = new History(1, "2024-05-14", "10:30-10:55", 1500L, 60L, Arrays.asList(start, finish), 4.2, 60, "85",
                "BE 1234 AA", "white", "Skoda Octavia", "Ivan", "", "",
                Arrays.asList(new LatLng(46.976, 31.994), new LatLng(46.98, 32.047)), Collections.emptyList(), 1);

        TripsActivity screen = Robolectric.buildActivity(TripsActivity.class,
                new Intent(app(), TripsActivity.class).putExtra("history_item", trip)).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();

        UrlTileProvider tiles = (UrlTileProvider) map[0].getTileOverlays().get(0).getTileProvider();
        assertEquals("http://tiles.example/personal/13/4824/2882.png", String.valueOf(tiles.getTileUrl(4824, 2882, 13)));
        assertEquals("railway station  ", ((TextView) screen.findViewById(R.id.history_address_finish)).getText().toString());
    }
}
