/*
 * Each test builds only the state it needs and checks one behaviour of app code on a Robolectric
 * device whose main looper is paused. The looper only runs posted work when a test idles it,
 * directly or through AppTestBase.await. Private constructors are reached by reflection, and
 * Parcelables go through a real Parcel. Sounds, content streams and threads are watched through
 * Robolectric shadows or overridden views. The only state kept between tests is the default time
 * zone, which is captured when the test instance is built and put back after every test.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.ta.easy.activity.menu.TripsActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Car;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.map.MapType;
import org.ta.easy.map.MarkerDrawer;
import org.ta.easy.utils.AudioManagers;
import org.ta.easy.utils.AvatarLoader;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.OpenStreetPersonalApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.queries.mapping.YandexApi;
import org.ta.easy.utils.CountryCodes;
import org.ta.easy.utils.ManageTimer;
import org.ta.easy.utils.Scoring;
import org.ta.easy.utils.UIUtil;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.easy.utils.base.MessagesTable;
import org.ta.easy.utils.base.SQLiteBase;
import org.ta.easy.view.DriverView;
import org.ta.easy.view.recycler.RecyclerCarTariffListAdapter;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Slips in what the app keeps and works out on the device: the database upgrade and a row by its
 * id, the polling timer, the geocoder language of a country, a timestamp, the default map type,
 * the map services' addresses, what survives a parcel, a car's equality and a past trip's map; and
 * in its views and media: the flipping driver cards, the sounds, the cars and marker images of the
 * map, the tariff list and the profile picture.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SlipsOnDeviceTest {

    /**
     * The default time zone is JVM-wide. aUnixTimeIsShownInTheLocalTime changes it, and
     * restoreZone puts this value back so later tests format times in the usual zone.
     */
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
        // Version 20 is stored directly, so only the upgrade steps after 20 run on the old user
        // table.
        keepsTheSignedInCustomer(20);
    }

    @Test
    public void anUpgradeThroughVersion20KeepsTheSignedInCustomer() {
        // Starting at 19 also runs the step out of version 20, so this checks that every step from
        // there on keeps the extra columns.
        keepsTheSignedInCustomer(19);
    }

    /**
     * Writes the database file by hand in an older layout, with a user row that has a middle name
     * and a push token. The file is closed with the given schema version so that the app's helper
     * finds an older version and upgrades it.
     */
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

        // Opening through BaseHelper triggers the upgrade from the stored version; the reads below
        // show that mname and token survived it.
        Customer customer = new BaseHelper(app()).getCustomer(3);

        assertEquals("Petrovych", customer.getMiddleName());
        assertEquals("push-token", customer.getToken());
    }

    @Test
    public void theOlderHelpersUpgradeToVersion17AddsTheCompaniesAndKeepsEveryMessageOfAService() throws Exception {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("taxiadmin.db"), null);
        // In the version 12 layout srv_id is the primary key of messages, so a service could hold
        // only one message.
        old.execSQL("CREATE TABLE [messages] ([srv_id] INTEGER PRIMARY KEY NOT NULL UNIQUE, [title] TEXT, [message] TEXT,"
                + " [time] INTEGER NOT NULL, [type] INTEGER(1), [ilink] TEXT, [ord] INTEGER NOT NULL);");
        old.setVersion(12);
        old.close();
        // The SQLiteBase constructor is not public and is reached by reflection; opening it
        // writable upgrades from version 12.
        Constructor<SQLiteBase> helper = SQLiteBase.class.getDeclaredConstructor(Context.class);
        helper.setAccessible(true);

        SQLiteDatabase db = helper.newInstance(app()).getWritableDatabase();
        for (String text : new String[]{"Welcome", "Your promo code"}) {
            ContentValues push = new ContentValues();
            push.put("srv_id", 1);
            push.put("message", text);
            push.put("time", 1715679000L);
            push.put("ord", 0);
            // Both rows share srv_id 1 and are inserted with CONFLICT_REPLACE. If srv_id were
            // still the key, the second row would replace the first and leave 1 row, so a count of
            // 2 shows that the upgrade changed the key.
            db.insertWithOnConflict("messages", null, push, SQLiteDatabase.CONFLICT_REPLACE);
        }

        // queryNumEntries fails on a table that does not exist, so 0 shows the companies table was
        // created and is empty.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "companies"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "messages"));
    }

    @Test
    public void aMessageIsFoundByTheRowIdInItsUri() {
        BaseHelper base = new BaseHelper(app());
        // Both messages carry id "1"; addMessage returns the new row id, which is what the URI
        // below appends.
        long welcome = base.addMessage(new Message(Map.of("body", "Welcome", "id", "1", "time", "1715679000"), "Taxi One").getContentValues());
        base.addMessage(new Message(Map.of("body", "Your promo code", "id", "1", "time", "1715679060"), "Taxi One").getContentValues());

        Cursor cursor = app().getContentResolver().query(ContentUris.withAppendedId(MessagesTable.CONTENT_URI, welcome),
                MessagesTable.getProjection(), null, null, null);

        // A single row, the first message, shows that the provider selects by row id and not by
        // the shared service id.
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
        // checkThis always returns true, so the timer keeps running until it is stopped; the latch
        // is released on its first doThis.
        ManageTimer timer = new ManageTimer(finishes, 10) {
            public boolean checkThis() { return true; }
            public void doThis(Handler handler) { ticked.countDown(); }
        };
        // Pausing before the start puts the timer in a paused state while it runs, which is the
        // case under test.
        timer.onPause();
        timer.onStart();
        ticked.await(2, TimeUnit.SECONDS);
        // Gives the running timer a moment past its first tick before it is stopped.
        Thread.sleep(200);

        timer.onStop();

        // One release within two seconds means onStop sent a finish message even though the timer
        // had been paused.
        assertTrue(finishes.runs.tryAcquire(2, TimeUnit.SECONDS));
    }

    @Test
    public void aFinishedTimerLetsItsThreadEndAndStartsAgain() throws Exception {
        Finishes finishes = new Finishes();
        Thread[] worker = new Thread[1];
        ManageTimer timer = new ManageTimer(finishes) {
            // Returning false makes the timer finish by itself on its first check; the worker
            // thread is recorded so the test can wait for it.
            public boolean checkThis() { worker[0] = Thread.currentThread(); return false; }
            public void doThis(Handler handler) { }
        };
        timer.onStart();
        assertTrue(finishes.runs.tryAcquire(2, TimeUnit.SECONDS));
        // The thread must end after it finishes; a thread still alive after two seconds fails the
        // test.
        worker[0].join(2000);
        assertFalse(worker[0].isAlive());

        // A second onStart on the finished timer must run again and send a second finish message.
        timer.onStart();

        assertTrue(finishes.runs.tryAcquire(2, TimeUnit.SECONDS));
    }

    @Test
    public void theGeocoderLanguageOfVietnamAndSloveniaIsTheirOwn() {
        // Country codes go in lower case and come back as upper-case language codes.
        assertEquals("VI", new CountryCodes().returnCode("vn"));
        assertEquals("SL", new CountryCodes().returnCode("si"));
    }

    @Test
    public void aUnixTimeIsShownInTheLocalTime() {
        // 1715679000 seconds is 09:30 UTC. The zone's summer offset of +3 hours gives the expected
        // 12:30, so the method takes seconds and formats them in the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kiev"));

        assertEquals("2024-05-14 12:30:00", UIUtil.getFormattedTimeZoneDate(1715679000L));
    }

    @Test
    public void aSetupWithoutMapTypeGivesOpenStreetMap() {
        // An empty settings object has no map_type, and the type then falls back to OpenStreetMap.
        assertEquals(MapType.OSM, new TaxiServiceSettings(new JSONObject()).getMapType());
    }

    @Test
    public void theServiceInfoKeepsItsReCaptchaThroughAParcel() throws Exception {
        // The reCaptcha settings arrive as a JSON string nested in requirements, and after the
        // parcel round trip the same string must come back unchanged.
        String recaptcha = "{\"require\":\"true\",\"token\":\"site-key\",\"domain\":\"taxi.example\"}";
        TaxiServiceInfo info = new TaxiServiceInfo(new JSONObject().put("name", "Taxi One")
                .put("requirements", new JSONObject().put("recaptcha", recaptcha)));

        assertEquals(recaptcha, throughAParcel(info, TaxiServiceInfo.CREATOR).getReCaptcha());
    }

    @Test
    public void aTariffKeepsItsOrderTypeThroughAParcel() throws Exception {
        TaxiServiceTariffs tariffs = new TaxiServiceTariffs(new JSONObject().put("tarif", new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "Econom").put("car_type", "1").put("order_type_in_app", "2"))));

        // The order type "2" of the only tariff must come back from the parcel as the same string.
        assertEquals("2", throughAParcel(tariffs, TaxiServiceTariffs.CREATOR).getTariff(0).getOrder_type_in_app());
    }

    @Test
    public void carsOfOtherModelsAndPlatesAreNotEqual() throws Exception {
        // The Car constructor from JSON is not public, so it is reached by reflection.
        Constructor<Car> car = Car.class.getDeclaredConstructor(JSONObject.class);
        car.setAccessible(true);

        Car skoda = car.newInstance(new JSONObject().put("auto", "Skoda Octavia").put("gos_number", "BE 1234 AA"));
        Car kia = car.newInstance(new JSONObject().put("auto", "Kia Rio").put("gos_number", "BE 1411 AA"));

        // Both the model ("auto") and the plate ("gos_number") differ, so the two cars must not be
        // equal.
        assertFalse(skoda.equals(kia));
    }

    private static <T extends Parcelable> T throughAParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it is moved back to 0 before the
        // creator reads.
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void aMapLookupAsksTheSameOfAUsedProviderAsOfANewOneAndOverHttps() {
        LatLng market = new LatLng(46.9752, 31.9941);
        GoogleApi google = new GoogleApi("key");
        // Each provider first builds a URL of another kind, and the next URL is compared with one
        // built by a new instance. Equal results show that a lookup leaves no parameters behind in
        // the object.
        google.getAutocomplete("Pizza");
        assertEquals(new GoogleApi("key").getPlaceDetails("p1"), google.getPlaceDetails("p1"));
        YandexApi yandex = new YandexApi("key");
        yandex.getGeoCode(market);
        assertEquals(new YandexApi("key").getIncomplete("Soborna 5"), yandex.getIncomplete("Soborna 5"));
        // Yandex geocoding URLs must start with the https geocoder address.
        assertTrue(yandex.getGeoCode(market).startsWith("https://geocode-maps.yandex.ru/1.x/"));
        OpenStreetApi osm = new OpenStreetApi(null);
        osm.getAutocomplete("Pizza");
        assertEquals(new OpenStreetApi(null).getGeoCode(market), osm.getGeoCode(market));
        OpenStreetCustomApi custom = new OpenStreetCustomApi("http://geocode.example/nominatim");
        custom.getAutocomplete("Pizza");
        assertEquals(new OpenStreetCustomApi("http://geocode.example/nominatim").getGeoCode(market), custom.getGeoCode(market));
        OpenStreetPersonalApi personal = new OpenStreetPersonalApi("http://geocode.example/geo");
        personal.getAutocomplete("Pizza");
        assertEquals(new OpenStreetPersonalApi("http://geocode.example/geo").getGeoCode(market), personal.getGeoCode(market));
        for (String api : new String[]{"0.4.9", "0.5.0"}) {   // the map service itself, then the taxi service's relay
            // setApi changes the shared TaxiService singleton, which decides the way VisicomApi
            // builds its URLs, so both branches are checked with otherwise equal arguments.
            TaxiService.getInstance().setApi(api);
            VisicomApi visicom = new VisicomApi("key", 1, "380501234567", "4711");
            visicom.getAutocomplete("Pizza", market);
            assertEquals(new VisicomApi("key", 1, "380501234567", "4711").getGeoCode(market), visicom.getGeoCode(market));
            // In both branches the geocoding URL must use https.
            assertTrue(visicom.getGeoCode(market).startsWith("https://"));
        }
    }

    @Test
    public void aPastTripOfAPersonalTileServiceShowsItsTilesAndItsFinishWithoutADash() throws Exception {
        // map_type 4 with a map_tiles template sets up a personal tile server on the shared
        // TaxiService before the trip screen starts.
        TaxiService.getInstance().setSettings(new TaxiServiceSettings(new JSONObject().put("map_type", 4)
                .put("map_tiles", "http://tiles.example/personal/{z}/{x}/{y}.png")), Robolectric.buildActivity(Activity.class).get());
        TripsActivity screen = Robolectric.buildActivity(TripsActivity.class,
                new Intent(app(), TripsActivity.class).putExtra("history_item", pastTrip())).setup().get();
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map through the paused looper, so it is only set after this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        UrlTileProvider tiles = (UrlTileProvider) map[0].getTileOverlays().get(0).getTileProvider();
        // The {z}, {x} and {y} of the template are filled from the tile: x 4824, y 2882 and zoom
        // 13 give .../13/4824/2882.png.
        assertEquals("http://tiles.example/personal/13/4824/2882.png", String.valueOf(tiles.getTileUrl(4824, 2882, 13)));
        // The finish address has two empty fields, and the expected text is the place name
        // followed by two spaces, with no dash separating them.
        assertEquals("railway station  ", ((TextView) screen.findViewById(R.id.history_address_finish)).getText().toString());
    }

    private static History pastTrip() {
        AddressPush start = new AddressPush("Mykolaiv", "Soborna St", 46.976, 31.994);
        AddressPush finish = new AddressPush("Mykolaiv", "Railway Station", "", "", 46.98, 32.047);
        // A finished trip with a start and a finish address and a two-point route, enough to open
        // TripsActivity with its map.
        return new History(1, "2024-05-14", "10:30-10:55", 1500L, 60L, Arrays.asList(start, finish), 4.2, 60, "85",
                "BE 1234 AA", "white", "Skoda Octavia", "Ivan", "", "",
                Arrays.asList(new LatLng(46.976, 31.994), new LatLng(46.98, 32.047)), Collections.emptyList(), 1);
    }

    private static Set<Thread> timers() {
        // java.util.Timer names its threads "Timer-" followed by a number, so this collects the
        // threads of every running Timer.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void theDriverCardsStopFlippingWhenTheirScreensClose() throws Exception {
        // Gives the shared TaxiService a settings object built from empty JSON before the views
        // are created.
        TaxiService.getInstance().setSettings(new TaxiServiceSettings(new JSONObject()), Robolectric.buildActivity(Activity.class).get());
        // Taken first, so that timer threads left by other tests are not counted below.
        Set<Thread> before = timers();
        ActivityController<Activity> pending = Robolectric.buildActivity(Activity.class).setup();
        DriverView card = new DriverView(pending.get());
        pending.get().setContentView(card);
        card.setDriverInfo(new Driver(new JSONObject().put("id", 7).put("fio", "Ivan")));
        ActivityController<TripsActivity> trip = Robolectric.buildActivity(TripsActivity.class,
                new Intent(app(), TripsActivity.class).putExtra("history_item", pastTrip())).setup();
        Set<Thread> flipping = timers();
        flipping.removeAll(before);
        // A driver card on a plain screen and the trip screen each start one timer thread, 2 new
        // threads in all.
        assertEquals(2, flipping.size());

        pending.pause().stop().destroy();
        trip.pause().stop().destroy();

        // Destroying both screens must end both threads; await fails after 15 seconds if any of
        // them is still alive.
        AppTestBase.await(() -> flipping.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void eachSoundReleasesItsPlayerWhenItEndsOrFails() {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        // Records the shadow of every MediaPlayer created, so the test can follow the state of
        // each sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Scoring scoring = new Scoring(app());
        // Only car_ok is given media info, 200 ms long with no preparation delay; orderOk's sound
        // has none, so its player fails.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), scoring.getRawUri("car_ok")), new ShadowMediaPlayer.MediaInfo(200, 0));

        scoring.carOk();
        new AudioManagers(app()).orderOk();   // no such sound on this device
        AppTestBase.await(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
        // Advancing the clock by the sound's 200 ms length lets the car_ok player reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));   // it plays to its end

        // Two players, one finished and one failed, must both end released in the END state.
        AppTestBase.await(() -> players.size() == 2 && players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
    }

    @Test
    public void aCarClearedWhileItMovesIsShownAgainWithItsNextPosition() throws Exception {
        // A map made directly, with the camera placed near the car so its markers are within view.
        GoogleMap map = new GoogleMap(null);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(46.975, 31.994)).zoom(16).build()));
        MarkerDrawer cars = new MarkerDrawer(Robolectric.buildActivity(Activity.class).setup().get(), map, true);
        // put returns the same object, so each Driver below is built from the coordinates put just
        // before it.
        JSONObject car = new JSONObject().put("id", 7).put("transfer", true);

        cars.showCarsInRadius(Collections.singletonList(new Driver(car.put("x", 46.975).put("y", 31.994))));
        cars.showCarsInRadius(Collections.singletonList(new Driver(car.put("x", 46.977).put("y", 31.996))));
        // The second position moves the car, and 100 ms stops partway through that move before the
        // cars are cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        cars.clearCarsInRadius();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        cars.showCarsInRadius(Collections.singletonList(new Driver(car.put("x", 46.979).put("y", 31.998))));

        // After the clear, the next position must show the car as exactly one marker.
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTintedMarkerLeavesTheUntintedMarkerOfTheSameImageAsItIs() {
        BitmapUtil markers = new BitmapUtil();
        // The tinted marker is made first from the same drawable and scale as the plain one below.
        markers.bitmapSizeByScale(app(), R.drawable.car_free, R.color.points_markers_tint_color, 1f);

        Bitmap plain = markers.bitmapSizeByScale(app(), R.drawable.car_free, 1f).getBitmap();

        // The plain marker must equal the decoded resource, pixel for pixel, so the earlier tint
        // did not change it.
        assertTrue(plain.sameAs(BitmapFactory.decodeResource(app().getResources(), R.drawable.car_free)));
    }

    @Test
    public void tappingTheChosenTariffAgainReportsItChecked() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerCarTariffListAdapter tariffs = new RecyclerCarTariffListAdapter(screen, new TaxiServiceSettings(new JSONObject()));
        boolean[] checked = {false};
        tariffs.setOnRecyclerViewCheckListener((view, position, isChecked) -> checked[0] = isChecked);
        tariffs.setDataChanged(new TaxiServiceTariffs(new JSONObject().put("tarif", new JSONArray()
                .put(new JSONObject().put("id", 1).put("name", "Econom")).put(new JSONObject().put("id", 2).put("name", "Comfort"))))
                .getTariffList(), 0);
        RecyclerView list = new RecyclerView(screen);
        list.setLayoutManager(tariffs.getLayoutManager());
        list.setAdapter(tariffs);
        // Measuring and laying out at 480 by 800 px makes the RecyclerView create its rows, so
        // getChildAt(0) exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // The first row is the tariff already chosen, and tapping it again must report it as
        // checked.
        list.getChildAt(0).performClick();

        assertTrue(checked[0]);
    }

    @Test
    public void aPictureLoadedOrNotIsShownOnTheMainThread() throws Exception {
        List<Thread> shownOn = new CopyOnWriteArrayList<>();
        // Records the thread of every drawable set on the view, whichever load path sets it.
        ImageView photo = new ImageView(app()) {
            @Override
            public void setImageDrawable(Drawable drawable) {
                shownOn.add(Thread.currentThread());
                super.setImageDrawable(drawable);
            }
        };
        AvatarLoader avatar = new AvatarLoader(app(), photo);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // The resolver returns a four-byte stream for this content URI, so the pick below reads
        // bytes that are not a full image.
        shadowOf(app().getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P', 'N', 'G'}));

        // A file that does not exist goes through the failure path, and the content URI goes
        // through the pick path.
        avatar.getAvatar(Uri.parse("file:///no/such/picture.png"));
        avatar.setAvatar(new Intent().setData(picture));

        AppTestBase.await(() -> shownOn.size() == 2);
        // Both calls must set a drawable, and both on the main looper's thread.
        assertEquals(Arrays.asList(Looper.getMainLooper().getThread(), Looper.getMainLooper().getThread()), shownOn);
    }
}
