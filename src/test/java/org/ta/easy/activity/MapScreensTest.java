/*
 * Tests the map screens that login opens: the pick-up, drop-off and edit screens, the address
 * search, and the GPS prompt, each against the stub server's replacement map providers. signedIn
 * is the common entry. It stores the service setup on the server, seeds a saved customer, clears
 * the shared Order singleton and follows the Loader to the map. mapOf and moveTo then wait for a
 * ready map showing car markers and for the title that a camera move brings, so the checks run
 * only after the geocoder has answered. Map type changes go through the TaxiService singleton, and
 * a fresh screen is then opened to pick them up.
 */
package org.ta.easy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.ta.easy.AppTestBase;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.view.recycler.RecyclerAutocompleteAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * J7 (pick-up point on the map), J9 (drop-off and edited points), J10 (address search) and J22
 * (GPS prompt), on the map screens that login opens, against the replacement providers.
 */
public class MapScreensTest extends AppTestBase {

    /**
     * The saved customer's phone and code that signedIn seeds for service 1.
     */
    private static final String PHONE = "380507654321";
    private static final String CODE = "2468";
    /**
     * Points around Mykolaiv that the tests expect the stub geocoder to name; OPEN_WATER is the
     * point the tests expect to have no address.
     */
    private static final LatLng CENTRAL_MARKET = new LatLng(46.97521, 31.99411);
    private static final LatLng SOBORNA_5 = new LatLng(46.97600, 31.99400);
    private static final LatLng RAILWAY_STATION = new LatLng(46.96102, 32.04698);
    private static final LatLng BUS_STATION = new LatLng(46.96891, 32.01951);
    private static final LatLng OPEN_WATER = new LatLng(46.55, 31.95);

    /** A customer signed in to service 1 earlier starts the app; the login opens the map. */
    private MapAddressPickUp signedIn(JSONObject setup) throws Exception {
        // The setup is stored on the server as a JSON string, and the tests expect login to take
        // the service settings from it.
        server.state.put("setup", setup.toString());
        savedCustomer(PHONE, CODE);
        // Order is a singleton that outlives each test, so its road and temp point are cleared
        // before login.
        Order.getInstance().cleanAll();

        // setup() runs the Loader's start-up, which begins the login.
        Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
        Intent next = nextIntent(loader);
        assertEquals(MapAddressPickUp.class.getName(), next.getComponent().getClassName());
        MapAddressPickUp map = open(MapAddressPickUp.class, next);
        // the user looks at the address under the map before moving it
        TextView title = map.findViewById(R.id.PlaceMapTitlePoint);
        // The title fills only after the first geocoder reply, so each test starts from a map that
        // has already answered once.
        await(() -> title.getText().length() > 0);
        return map;
    }

    /** The map of the screen, once it is ready and shows the cars around it. */
    private static GoogleMap mapOf(BaseMapActivity screen) {
        GoogleMap map = readyMap(screen);
        // Car markers show that the map has loaded the cars around it, which these tests treat as
        // fully ready.
        await(() -> !map.getMarkers().isEmpty());
        return map;
    }

    /** Moves the map as the user's finger does and waits for the title it brings. */
    private static void moveTo(BaseMapActivity screen, GoogleMap map, LatLng target, String title) {
        // The target is set together with zoom 17; the camera move is what triggers the title
        // lookup.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(target).zoom(17).build()));
        TextView view = screen.findViewById(R.id.PlaceMapTitlePoint);
        // Waits for this exact title, so a late reply for an earlier point cannot satisfy the
        // wait.
        await(() -> title.equals(view.getText().toString()));
    }

    @Test
    public void pickUpTitleNamesThePlaceUnderTheMapElseItsAddress() throws Exception {
        MapAddressPickUp screen = signedIn(new JSONObject().put("map_type", 5));
        GoogleMap map = mapOf(screen);

        moveTo(screen, map, CENTRAL_MARKET, "Central Market");
        // Central Market is a named place, while Soborna St, 5 has only an address, so its title
        // falls back to street and house.
        moveTo(screen, map, SOBORNA_5, "Soborna St, 5");

        // The picked point is kept as the order's temp point, with the street and coordinates of
        // the last move.
        AddressPush picked = Order.getInstance().getTemp();
        assertEquals("Soborna St", picked.getStreet());
        assertEquals(SOBORNA_5.latitude, picked.getLatitude(), 1e-6);
        assertTrue(screen.findViewById(R.id.btnAction).isEnabled());

        // the GPS button brings the map back to the device
        Location device = new Location(LocationManager.GPS_PROVIDER);
        device.setLatitude(BUS_STATION.latitude);
        device.setLongitude(BUS_STATION.longitude);
        device.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(device);
        screen.findViewById(R.id.gpsButton).performClick();
        // Exact equality holds because the camera is moved to the simulated fix itself.
        await(() -> map.getCameraPosition().target.latitude == BUS_STATION.latitude);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.gpsButton).getVisibility());
    }

    @Test
    public void aPointWithNoAddressIsTitledAMapPointByNominatimAndYandex() throws Exception {
        MapAddressPickUp nominatim = signedIn(new JSONObject().put("map_type", 5));
        // With map type 5, a point the provider cannot name is titled with the generic map-point
        // text.
        moveTo(nominatim, mapOf(nominatim), OPEN_WATER, app().getString(R.string.map_point));

        // Switching the singleton to map type 1 affects screens opened afterwards, so a new
        // pick-up screen is opened to test it.
        TaxiService.getInstance().setSettings(new TaxiServiceSettings(new JSONObject().put("map_type", 1)), nominatim);
        MapAddressPickUp yandex = open(MapAddressPickUp.class, new Intent(app(), MapAddressPickUp.class));
        moveTo(yandex, mapOf(yandex), OPEN_WATER, app().getString(R.string.map_point));
    }

    @Test
    public void confirmDialogStoresTheDetailsAndOpensTheDropOff() throws Exception {
        MapAddressPickUp screen = signedIn(new JSONObject().put("map_type", 5)
                .put("show_address_dlg", true).put("require_end_address", true));
        moveTo(screen, mapOf(screen), CENTRAL_MARKET, "Central Market");

        screen.findViewById(R.id.btnAction).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.housing)).setText("2");
        ((EditText) dialog.findViewById(R.id.entrance)).setText("3");
        ((EditText) dialog.findViewById(R.id.room)).setText("45");
        ((EditText) dialog.findViewById(R.id.comments)).setText("Ring twice");
        dialog.findViewById(R.id.btnContinue).performClick();

        // Housing, entrance and room are stored on the first road point, while the comment belongs
        // to the whole order.
        AddressPush pickUp = Order.getInstance().getRoad().get(0);
        assertEquals("Central Market", pickUp.getPoint());
        assertEquals("2", pickUp.getHousing());
        assertEquals("3", pickUp.getEntrance());
        assertEquals("45", pickUp.getRoom());
        assertEquals("Ring twice", Order.getInstance().getComment());
        assertEquals(MapAddressDropOff.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dropOffIsAddedAndAnEditedPointReplaced() throws Exception {
        // No details dialog this time, so the action button goes straight to the drop-off.
        MapAddressPickUp pickUpScreen = signedIn(new JSONObject().put("map_type", 5).put("show_address_dlg", false)
                .put("require_end_address", true));
        moveTo(pickUpScreen, mapOf(pickUpScreen), CENTRAL_MARKET, "Central Market");
        pickUpScreen.findViewById(R.id.btnAction).performClick();

        MapAddressDropOff dropOff = open(MapAddressDropOff.class, shadowOf(pickUpScreen).getNextStartedActivity());
        moveTo(dropOff, mapOf(dropOff), RAILWAY_STATION, "Railway Station");
        dropOff.findViewById(R.id.btnAction).performClick();
        // The drop-off becomes the second road point, and the next screen is the order screen.
        assertEquals(2, Order.getInstance().getRoad().size());
        assertEquals("Railway Station", Order.getInstance().getRoad().get(1).getPoint());
        assertEquals(OrderActivity.class.getName(), shadowOf(dropOff).getNextStartedActivity().getComponent().getClassName());

        MapAddressEdit edit = open(MapAddressEdit.class, new Intent(app(), MapAddressEdit.class)
                .putExtra(BaseMapActivity.BUNDLE_EDIT_INDEX, 1));
        GoogleMap map = mapOf(edit);
        // The camera starts at that point, to within 1e-4 degrees.
        assertEquals(RAILWAY_STATION.latitude, map.getCameraPosition().target.latitude, 1e-4);
        await(() -> "Railway Station".equals(((TextView) edit.findViewById(R.id.PlaceMapTitlePoint)).getText().toString()));
        moveTo(edit, map, BUS_STATION, "Bus Station");
        edit.findViewById(R.id.btnAction).performClick();

        // Still two points: the edited one is replaced in place, the pick-up stays unchanged, and
        // the new point is also handed back in the result intent.
        assertEquals(2, Order.getInstance().getRoad().size());
        assertEquals("Central Market", Order.getInstance().getRoad().get(0).getPoint());
        assertEquals("Bus Station", Order.getInstance().getRoad().get(1).getPoint());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        AddressPush result = shadowOf(edit).getResultIntent().getParcelableExtra(MapAddressEdit.BUNDLE_RESULT);
        assertEquals("Bus Station", result.getPoint());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void anEditScreenWithoutAPointToEditNamesThePlaceUnderTheMap() throws Exception {
        signedIn(new JSONObject().put("map_type", 5));
        // Item 0 is set on the order directly, and the edit screen is then opened with no index
        // extra.
        Order.getInstance().setItem(0, new AddressPush("Mykolaiv", "Soborna St", SOBORNA_5.latitude, SOBORNA_5.longitude));

        MapAddressEdit edit = open(MapAddressEdit.class, new Intent(app(), MapAddressEdit.class));

        // Even without a point to edit, moving the map still brings a title for the place under
        // it.
        moveTo(edit, mapOf(edit), RAILWAY_STATION, "Railway Station");
    }

    @Test
    public void typedSearchSuggestsAndTheChosenPlaceComesBackToTheMap() throws Exception {
        MapAddressPickUp screen = signedIn(new JSONObject().put("map_type", 2));
        mapOf(screen);

        shadowOf(screen).clickMenuItem(R.id.action_search);
        Intent search = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The search screen is opened from the intent that the menu item started for a result.
        AutoCompleteAddress picker = open(AutoCompleteAddress.class, search);
        ((EditText) picker.findViewById(R.id.autoCompleteTextView1)).append("Pizza");

        RecyclerView list = picker.findViewById(R.id.list);
        RecyclerAutocompleteAdapter adapter = (RecyclerAutocompleteAdapter) list.getAdapter();
        // A one-element array, so the polling lambda can record the row it found.
        int[] row = {-1};
        await(() -> {
            List<AddressPush> rows = adapter.getData();
            for (int i = 0; rows != null && i < rows.size(); i++) {
                // Only rows of data type 2 count, which leaves out the nearby places of type 1;
                // when several rows match, the last one wins.
                if (rows.get(i).getDataType() == 2 && rows.get(i).getOneStr().contains("Pizza Corner")) row[0] = i;
            }
            return row[0] >= 0;
        });
        // The list is measured and laid out at 1080 by 1920, so that a view holder exists for the
        // found row before it is clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(row[0]).itemView.performClick();
        await(picker::isFinishing);

        // The picker's result is handed back to the map by hand, and the main looper is idled so
        // the map has handled it before the checks.
        shadowOf(screen).receiveResult(search, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Pizza Corner", ((TextView) screen.findViewById(R.id.PlaceMapTitlePoint)).getText().toString());
        assertEquals("Pizza Corner", Order.getInstance().getTemp().getPoint());
        // The coordinates come from the chosen search result, not from a camera-move lookup.
        assertEquals(46.97650, Order.getInstance().getTemp().getLatitude(), 1e-6);
    }

    /** The search screen opened from the map of a service of that map type. */
    private AutoCompleteAddress searchOn(int mapType) throws Exception {
        MapAddressPickUp screen = signedIn(new JSONObject().put("map_type", mapType));
        mapOf(screen);
        shadowOf(screen).clickMenuItem(R.id.action_search);
        return open(AutoCompleteAddress.class, shadowOf(screen).getNextStartedActivityForResult().intent);
    }

    @Test
    public void anAddressGoogleDoesNotKnowIsTakenAsTyped() throws Exception {
        AutoCompleteAddress picker = searchOn(2);
        EditText field = picker.findViewById(R.id.autoCompleteTextView1);

        // Enter on text that has no suggestion finishes the picker with the typed text itself as
        // the point.
        field.append("Nowhere Lane 7");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        await(picker::isFinishing);

        AddressPush typed = shadowOf(picker).getResultIntent().getParcelableExtra(AutoCompleteAddress.BUNDLE_RESULT);
        assertEquals("Nowhere Lane 7", typed.getPoint());
    }

    @Test
    public void clearingTheFieldDropsTheSearchTypedJustBefore() throws Exception {
        AutoCompleteAddress picker = searchOn(5);
        EditText field = picker.findViewById(R.id.autoCompleteTextView1);
        field.append("Pizza");
        // Clearing the field right after typing must drop the search that the typed text started.
        field.setText("");

        // A fixed 1.5 second wait instead of a condition, because the check is that no late reply
        // for Pizza arrives.
        long searchDone = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > searchDone);
        for (AddressPush row : ((RecyclerAutocompleteAdapter) ((RecyclerView) picker.findViewById(R.id.list)).getAdapter()).getData()) {
            assertEquals("a nearby place, not a suggestion for the cleared text", 1, row.getDataType());
        }
    }

    @Test
    public void gpsPromptShowsWhenLocationIsOffAndLeadsToTheMapOnceItIsOn() throws Exception {
        LocationManager location = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before login, so opening the map starts GPSControl first.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MapAddressPickUp screen = signedIn(new JSONObject().put("map_type", 5));

        Intent prompt = shadowOf(screen).getNextStartedActivity();
        assertEquals(GPSControl.class.getName(), prompt.getComponent().getClassName());
        GPSControl gps = open(GPSControl.class, prompt);
        gps.findViewById(R.id.accept).performClick();
        // Accept opens the system location settings for a result.
        Intent settings = shadowOf(gps).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // the user turns GPS on; the settings screen always answers RESULT_CANCELED
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(gps).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The prompt then reopens the map and finishes, even though the settings screen answered
        // RESULT_CANCELED.
        assertEquals(MapAddressPickUp.class.getName(), shadowOf(gps).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gps.isFinishing());
    }

    @Test
    public void eachMapTypeAddsItsTileLayer() throws Exception {
        MapAddressPickUp first = signedIn(new JSONObject().put("map_type", 2));
        GoogleMap google = mapOf(first);
        // Map type 2 keeps Google's own normal map, with no tile overlay.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, google.getMapType());
        assertTrue(google.getTileOverlays().isEmpty());

        // the Mykolaiv tile at zoom 13 (x 4824, y 2882) of each map type, as the map asks for it
        assertTiles(first, new JSONObject().put("map_type", 5), 512, "/13/4824/2882.png");
        assertTiles(first, new JSONObject().put("map_type", 7), 512, "/13/4824/2882.png");
        // Type 4 fills the {z}/{x}/{y} template from map_tiles, giving /personal/13/4824/2882.png.
        // For Visicom at zoom 14, x is 2·4824 = 9648 and 9649, and rows counted from the south are
        // 16383 − 2·2882 = 10619 and 10618.
        assertTiles(first, new JSONObject().put("map_type", 4).put("map_geocoder", "http://geocoder.example/geocoder")
                        .put("map_tiles", "http://tiles.example/personal/{z}/{x}/{y}.png"),
                512, "/personal/13/4824/2882.png");
        // Visicom: the four tiles of zoom 14, rows counted from the south
        assertTiles(first, new JSONObject().put("map_type", 3), 512,
                "/2.0.0/planet3/base/14/9648/10619.png", "/2.0.0/planet3/base/14/9649/10619.png",
                "/2.0.0/planet3/base/14/9648/10618.png", "/2.0.0/planet3/base/14/9649/10618.png");
        // Yandex: its ellipsoidal rows 2888 and 2889 cover that tile
        assertTiles(first, new JSONObject().put("map_type", 1), 256,
                "/tiles?l=map&v=18.06.07-0&x=4824&y=2888&z=13", "/tiles?l=map&v=18.06.07-0&x=4824&y=2889&z=13");
    }

    /**
     * Applies the setup through the TaxiService singleton, opens a new pick-up screen so it takes
     * effect, and checks that the map shows only the provider's single tile layer.
     */
    private void assertTiles(Activity signedIn, JSONObject setup, int size, String... requests) {
        TaxiService.getInstance().setSettings(new TaxiServiceSettings(setup), signedIn);
        GoogleMap map = mapOf(open(MapAddressPickUp.class, new Intent(app(), MapAddressPickUp.class)));
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        assertEquals(1, map.getTileOverlays().size());

        // Recorded requests are cleared first, so the compared list holds only the requests made
        // for this one tile.
        server.state.remove("tile_requests");
        // The tile is fetched directly from the overlay's provider at x 4824, y 2882, zoom 13, as
        // the map itself would ask for it.
        Tile tile = map.getTileOverlays().get(0).getTileProvider().getTile(4824, 2882, 13);
        assertEquals(Arrays.asList(requests), server.state.get("tile_requests"));
        // The returned tile must have the width each provider delivers: 512 for most types here,
        // 256 for Yandex.
        assertEquals(size, tile.width);
        assertTrue(tile.data.length > 0);
    }
}
