/*
 * Turns the route addresses of an Order into server request data, either as one URL query string
 * or as parallel JSON arrays keyed city, street, home, build, entrance, room, x and y. Each
 * address is copied into a BuildAddressQuery so the private build methods can read its fields. Its
 * data type decides whether the point, the street or a map-point resource text fills the street
 * slot. The city slot comes from getCountryCity, which leaves out any part that matches the
 * current TaxiService country or city.
 */
package org.ta.easy.instances;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.R;

//build based on data type
public class BuildAddressQuery extends AddressPush {
    /**
     * Holds the runtime class name, which is used as the log tag.
     */
    private String TAG = this.getClass().getName();
    public BuildAddressQuery() {
        super();
    }

    /**
     * Copies an existing address's fields through the copy constructor; the source is only read.
     */
    private BuildAddressQuery(AddressPush address){
        super(address);
    }

    public String buildAddress(Context context, Order order, boolean buildAllAddresses) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < order.getRoad().size(); i++){
            // Null entries in the road are skipped. Each other entry adds one
            // '&city[]=...&street[]=...' group, giving one group per address in road order.
            if(order.getRoad().get(i) != null)
                builder.append(new BuildAddressQuery(order.getRoad().get(i)).build(context, buildAllAddresses));
        }
        return builder.toString();

    }

    public void buildAddress(Context context, Order order, JSONObject query) throws JSONException{

        JSONArray cityArray = new JSONArray();
        JSONArray streetArray = new JSONArray();
        JSONArray homeArray = new JSONArray();
        JSONArray buildArray = new JSONArray();
        JSONArray entranceArray = new JSONArray();
        JSONArray roomArray = new JSONArray();
        JSONArray xArray = new JSONArray();
        JSONArray yArray = new JSONArray();
        for (int i = 0; i < order.getRoad().size(); i++){
            if(order.getRoad().get(i) != null){
                // Each call appends one element to every array, so index n in city, street, x and
                // the rest all describe the same n-th non-null address.
                new BuildAddressQuery(order.getRoad().get(i)).buildAddressJson(context,cityArray,streetArray,homeArray,buildArray, entranceArray, roomArray, xArray, yArray);

            }
        }
            query.put("city", cityArray).put("street", streetArray).put("home", homeArray).put("build", buildArray).put("entrance", entranceArray).put("room",roomArray).put("x", xArray).put("y", yArray);
    }

    private String build(Context context, boolean buildAllAddresses){
        // A data type of 0 or below is treated as 2; a value outside 1 to 4 leaves both street and
        // city empty.
        int DATA_TYPE = this.getDataType() > 0 ? this.getDataType() : 2;
        String LOCATION_BUILD = "";
        String STREET_BUILD = "";
        switch (DATA_TYPE) {
            case 3:
                // Type 3 uses only the street and never sets a city.
                if (this.isStreetExist()) {
                    STREET_BUILD = this.getStreet();

                    Log.i(TAG, "Top places, step 1. Street: " + STREET_BUILD);
                }
                break;
            case 2:
            case 4:

                // Types 2 and 4 prefer the point, then the street, and otherwise the map_point
                // string resource.
                if (this.isPointExist()) {
                    STREET_BUILD = this.getPoint();
                } else {
                    if(this.isStreetExist()) {
                        STREET_BUILD = this.getStreet();

                        Log.i(TAG, "geoPosition, step 1. Street: " + STREET_BUILD);
                    }
                    else STREET_BUILD = context.getString(R.string.map_point);;
                }
                if (!this.getCountryCity().isEmpty()) {
                    LOCATION_BUILD = this.getCountryCity();

                    Log.i(TAG, "geoPosition, step 2. CountryCity: " + LOCATION_BUILD);
                }
                break;
            case 1:
                if (this.isPointExist()) {
                    STREET_BUILD = this.getPoint();
                    Log.i(TAG, "Nearest Places, step 1. Point: " + STREET_BUILD);
                }else STREET_BUILD = "";

                if (this.isStreetExist()) {
                    // Type 1 joins point and street: point 'Gate 2' with street 'Main St' gives
                    // 'Gate 2, Main St'. With no point, only the street is used.
                    STREET_BUILD += (STREET_BUILD.isEmpty() ? "" : ", ") + this.getStreet();

                    Log.i(TAG, "Nearest Places, step 2. Street: " + STREET_BUILD);
                }

                if (!this.getCountryCity().isEmpty()) {
                    LOCATION_BUILD = this.getCountryCity();

                    Log.i(TAG, "Nearest Places, step 3. CountryCity: " + LOCATION_BUILD);
                }
                break;
        }

        Log.i(TAG, "before = " + STREET_BUILD);
        // An empty city still emits '&city[]=', so every address contributes the same set of keys.
        LOCATION_BUILD = !LOCATION_BUILD.isEmpty() ? "&city[]=" + Uri.encode(LOCATION_BUILD) : "&city[]=";
        // Text values go through Uri.encode; for example, a space becomes %20 and a comma becomes
        // %2C.
        STREET_BUILD = LOCATION_BUILD + "&street[]=" + Uri.encode(STREET_BUILD);
        Log.i(TAG, "after = " + STREET_BUILD);

        STREET_BUILD += "&home[]=";
        STREET_BUILD += (this.getHouse() != null && !this.getHouse().isEmpty()) ? Uri.encode(this.getHouse()) : "";

        STREET_BUILD += "&build[]=";
        STREET_BUILD += (this.getHousing() != null && !this.getHousing().isEmpty()) ? Uri.encode(this.getHousing()) : "";

        STREET_BUILD += "&entrance[]=";
        STREET_BUILD += (this.getEntrance() != null && !this.getEntrance().isEmpty()) ? Uri.encode(this.getEntrance()) : "";

        STREET_BUILD += "&room[]=";
        STREET_BUILD += (this.getRoom() != null && !this.getRoom().isEmpty()) ? Uri.encode(this.getRoom()) : "";

        // Coordinates are appended as they are, without encoding, with latitude in x and longitude
        // in y.
        STREET_BUILD += "&x[]=" + this.getLatitude();
        STREET_BUILD += "&y[]=" + this.getLongitude();

        Log.i(TAG, "Build: " + STREET_BUILD);
        return STREET_BUILD;

    }

    private void buildAddressJson(Context context, JSONArray cityArray, JSONArray streetArray, JSONArray homeArray, JSONArray buildArray, JSONArray entranceArray, JSONArray roomArray, JSONArray xArray, JSONArray yArray) throws JSONException{

        // Chooses street and city by the same data-type rules as build, without logging.
        final int DATA_TYPE = this.getDataType() > 0 ? this.getDataType() : 2;
        String LOCATION_BUILD = "";
        String STREET_BUILD = "";
        switch (DATA_TYPE) {
            case 3:
                if (this.isStreetExist()) {
                    STREET_BUILD = this.getStreet();
                }
                break;
            case 2:
            case 4:

                if (this.isPointExist()) {
                    STREET_BUILD = this.getPoint();
                } else {
                    if(this.isStreetExist()) {
                        STREET_BUILD = this.getStreet();
                    }
                    else STREET_BUILD = context.getString(R.string.map_point);;
                }
                if (!this.getCountryCity().isEmpty()) {
                    LOCATION_BUILD = this.getCountryCity();
                }
                break;
            case 1:
                if (this.isPointExist()) {
                    STREET_BUILD = this.getPoint();
                }else STREET_BUILD = "";

                if (this.isStreetExist()) {
                    STREET_BUILD += (STREET_BUILD.isEmpty() ? "" : ", ") + this.getStreet();
                }

                if (!this.getCountryCity().isEmpty()) {
                    LOCATION_BUILD = this.getCountryCity();
                }
                break;
        }
        // Unlike build, these values are put without encoding, and house, housing, entrance and
        // room are put even when empty.
        cityArray.put(LOCATION_BUILD);
        streetArray.put(STREET_BUILD);
        homeArray.put(this.getHouse());
        buildArray.put(this.getHousing());
        entranceArray.put(this.getEntrance());
        roomArray.put(this.getRoom());
        xArray.put(this.getLatitude());
        yArray.put(this.getLongitude());

    }


    /**
     * Example: a stored country 'A' and city 'X', while the service uses country 'B', gives 'A,
     * X'. If the service country were also 'A', the result would be 'X'. Both comparisons ignore
     * case, and a city equal to the service city is left out.
     */
    private String getCountryCity(){
        TaxiService service = TaxiService.getInstance();

        String country = new String();
        Log.i(TAG, "getCountryCity: " + this.getCountry());
        if(!this.getCountry().isEmpty()  && !this.getCountry().equalsIgnoreCase(service.getCountry())){
            country = this.getCountry();
        }
        Log.i(TAG, "getCountryCity: " + this.getCity());

        if(this.isCityExist() && this.checkCityNoEquals(service.getCity())) country += (country.isEmpty() ? "" : ", ") + this.getCity();

        return country;
    }

}
