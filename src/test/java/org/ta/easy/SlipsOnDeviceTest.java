package org.ta.easy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.android.gms.maps.model.LatLng;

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
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.OpenStreetPersonalApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.queries.mapping.YandexApi;
import org.ta.easy.utils.CountryCodes;
import org.ta.easy.utils.UIUtil;
import org.ta.easy.utils.base.BaseHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/**
 * Slips in what the app keeps and works out on the device: the database upgrade, the geocoder
 * language of a country, a timestamp, the default map type, the map services' addresses and a past
 * trip's map.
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
        old.setVersion(20);
        old.close();

        Customer customer = new BaseHelper(app()).getCustomer(3);

        assertEquals("Petrovych", customer.getMiddleName());
        assertEquals("push-token", customer.getToken());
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
    public void aMapLookupAsksTheSameOfAUsedProviderAsOfANewOneAndOverHttps() {
        LatLng market = new LatLng(46.9752, 31.9941);
        GoogleApi google = new GoogleApi("key");
        google.getAutocomplete("Pizza");
        assertEquals(new GoogleApi("key").getPlaceDetails("p1"), google.getPlaceDetails("p1"));
        YandexApi yandex = new YandexApi("key");
        yandex.getGeoCode(market);
        assertEquals(new YandexApi("key").getIncomplete("Soborna 5"), yandex.getIncomplete("Soborna 5"));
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
            TaxiService.getInstance().setApi(api);
            VisicomApi visicom = new VisicomApi("key", 1, "380501234567", "4711");
            visicom.getAutocomplete("Pizza", market);
            assertEquals(new VisicomApi("key", 1, "380501234567", "4711").getGeoCode(market), visicom.getGeoCode(market));
            assertTrue(visicom.getGeoCode(market).startsWith("https://"));
        }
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
