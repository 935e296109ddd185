/*
 * Sends an address-autocomplete request for partly typed text to the geocoding service picked by
 * the map settings, and turns the JSON answer into AddressPush suggestions for a listener. The
 * constructor chooses the service from the MapType and issues the request through getQuery
 * inherited from OkAsyncQuery. Answers arrive in onParse, which uses the same stored mMapType to
 * pick one of four parsers (Visicom, Google, Nominatim for the three OSM types, Yandex). Each
 * parser ends in onSuccess with a list or onError with a ServerFails code, and network failures
 * arrive through onError, which sets mTimeOut. makeMePlacePoint builds a fallback place label from
 * the two query strings kept in fields, so those strings must be set before any answer is parsed.
 */
package org.ta.easy.queries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.OpenStreetPersonalApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.queries.mapping.YandexApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class IncompleteAddress extends OkAsyncQuery {

    /**
     * Receiver of parsed suggestions and failures, supplied by the constructor.
     */
    private OnRequestListener mListener;
    /**
     * The full typed text (str[0], the one sent as the query) and a preview string (str[1]) whose
     * part before its first ", " is treated as a prefix to strip by makeMePlacePoint.
     */
    private String mIncompleteQueryParam, mPreviewQueryParam;
    /**
     * Set once in the constructor and read again by onParse, so an answer is always parsed in the
     * format of the service chosen at construction.
     */
    private MapType mMapType;
    /**
     * Set by onError; while it is true onParse reports a timeout instead of parsing.
     */
    private boolean mTimeOut = false;

    /**
     * For "no match" answers onError gets ServerFails.NONE plus the fallback label from
     * makeMePlacePoint; for timeouts, parse failures and server errors the second argument is
     * null.
     */
    public interface OnRequestListener {
        void onSuccess(List<AddressPush> list);

        void onError(ServerFails fail, String pointCity);
    }


    /**
     * When settings is non-null, str must hold at least two strings (typed text, then preview).
     * With null settings no request is made and the fields stay null. getQuery is called from
     * here, so the listener must be ready before construction.
     */
    public IncompleteAddress(TaxiServiceSettings settings, OnRequestListener listener, String... str) {
        super();
        this.mListener = listener;
        if (settings != null) {
            mIncompleteQueryParam = str[0];
            mPreviewQueryParam = str[1];
            mMapType = settings.getMapType();
            switch (mMapType) {
                case VISICOM:
                    TaxiService service = TaxiService.getInstance();
                    Customer customer = Customer.getInstance();
                    // Visicom also gets the taxi service id, the customer's phone and code, and
                    // the service LatLng. Both this answer and the Yandex one below are parsed by
                    // jsonVisicom, because onParse dispatches on mMapType rather than on the api
                    // id.
                    getQuery(new VisicomApi(settings.getMapKey(), service.getId(), customer.getPhone(), customer.getCode())
                            .getIncomplete(mIncompleteQueryParam, TaxiService.getInstance().getLatLng()));
                    // Visicom also sends the Yandex request
                    getQuery(new YandexApi(settings.getMapKey()).setLanguage(null).getIncomplete(mIncompleteQueryParam));
                    break;
                case GOOGLE:
                    getQuery(new GoogleApi(settings.getMapKey()).setLanguage(null).getIncomplete(mIncompleteQueryParam));
                    break;
                case OSMPERSONAL:
                    // All three OSM variants use getAutocomplete and share jsonNominatimMap; they
                    // differ only in base URL: from settings, a fixed Nominatim address, or null.
                    getQuery(new OpenStreetPersonalApi(settings.getMapGeocodeUrl())
                            .setLanguage(null)
                            .getAutocomplete(mIncompleteQueryParam));
                    break;
                case OSMCUSTOMTILE:
                    getQuery(new OpenStreetCustomApi("http://geocode.example:8071/nominatim")
                            .setLanguage(null)
                            .getAutocomplete(mIncompleteQueryParam));
                    break;
                case OSM:
                    getQuery(new OpenStreetApi(null)
                            .setLanguage(null)
                            .getAutocomplete(mIncompleteQueryParam));
                    break;
                // GOOGLE_YANDEX uses Yandex for autocomplete, and onParse likewise sends its
                // answers to jsonYandex.
                case GOOGLE_YANDEX:
                case YANDEX:
                    getQuery(new YandexApi(settings.getMapKey()).setLanguage(null).getIncomplete(mIncompleteQueryParam));
                    break;
                // Other map types send no request, so the listener is never called.
                default:
                    break;
            }

        }

    }

    /**
     * origin and api_id are not used; the parser is chosen by mMapType alone.
     */
    @Override
    protected void onParse(ResponseBody responseBody, String jsonResponse, String origin, int api_id) {
        // A null body is reported as HTTP_TIMEOUT too. mTimeOut is never cleared, so after one
        // failed request every later response of this instance is also reported as a timeout.
        if (!mTimeOut && jsonResponse != null) {
            switch (mMapType) {
                case VISICOM:
                    jsonVisicom(jsonResponse);
                    break;
                case GOOGLE:
                    jsonGoogle(jsonResponse);
                    break;
                case OSM:
                case OSMCUSTOMTILE:
                case OSMPERSONAL:
                    jsonNominatimMap(jsonResponse);
                    break;
                case GOOGLE_YANDEX:
                case YANDEX:
                    jsonYandex(jsonResponse);
                    break;
                default:
                    break;
            }
        } else {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT, null);
            }
        }
    }

    @Override
    public void onError(final IOException e, final int api_id) {
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT, null);
        }
    }

    /**
     * Expects Google Geocoding-style JSON with "status" and "results". Coordinates and place_id
     * come from each result, while city, street, house and postal code come from the first result
     * only; every item gets an empty OneStr and the makeMePlacePoint label.
     */
    private void jsonGoogle(String jsonString) {
        List<AddressPush> resultCollections = new ArrayList<>();
        double lat;
        double lng;
        try {
            JSONObject jsonRoot = new JSONObject(jsonString);
            String status = jsonRoot.getString("status");
            // Any status other than OK, such as no match, leaves the typed text as the point, as
            // the other services' empty answers do.
            if (!status.equalsIgnoreCase("OK")) {
                if (mListener != null) {
                    mListener.onError(ServerFails.NONE, makeMePlacePoint());
                }
                return;
            }
            JSONArray jsonArray = jsonRoot.getJSONArray("results");
            // Read once from results[0], so every suggestion carries the same address parts. An
            // empty results array makes getJSONObject(0) throw JSONException, which is reported as
            // SERVER_ERROR.
            JSONArray address_chunks = jsonArray.getJSONObject(0).getJSONArray("address_components");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonResultObject = jsonArray.getJSONObject(i);


                JSONObject geometryObject = jsonResultObject.getJSONObject("geometry");
                JSONObject locationObject = geometryObject.getJSONObject("location");
                lat = locationObject.getDouble("lat");
                lng = locationObject.getDouble("lng");

                AddressPush addressPush = new AddressPush();
                addressPush.setDataType(2);
                if (!jsonResultObject.isNull("place_id")) {
                    String placeId = jsonResultObject.getString("place_id");
                    addressPush.setPlaceId(placeId);
                }
                addressPush.setOneStr("");
                addressPush.setPoint(makeMePlacePoint());
                //населённый пункт
                addressPush.setCity(find_name_from_google_json("locality", address_chunks));
                //улица
                addressPush.setStreet(find_name_from_google_json("route", address_chunks));
                //номер дома
                addressPush.setHouse(find_name_from_google_json("street_number", address_chunks));

                addressPush.setPostalCode(find_name_from_google_json("postal_code", address_chunks));
                addressPush.setLatitude(lat);
                addressPush.setLongitude(lng);
                resultCollections.add(addressPush);
            }

            if (mListener != null) {
                mListener.onSuccess(resultCollections);
            }

        } catch (JSONException e) {
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR, null);
            }
        }
    }


    /**
     * Two answer shapes, chosen by the TaxiService api level. From 50 up, an object whose
     * "map_geocode" holds one address gives a one-item list, and with no such key nothing is
     * reported. Below 50 GeoJSON is expected: a FeatureCollection gives one suggestion per
     * feature, a single Feature gives one, no "type" gives NONE with the fallback label, and any
     * other type value reports nothing.
     */
    private void jsonVisicom(String jsonString) {
        List<AddressPush> results = new ArrayList<>();
        if (TaxiService.getInstance().getApi() >= 50) {
            if (mListener != null) {
                try {
                    JSONObject jsonRoot = new JSONObject(jsonString);
                    if (jsonRoot.has("map_geocode")) {
                        results.add(getParseFeatureVisicom(jsonRoot.getJSONObject("map_geocode")));
                        mListener.onSuccess(results);
                    }
                } catch (JSONException je) {
                    mListener.onError(ServerFails.SERVER_ERROR, null);
                }
            }
        } else {
            if (mListener != null) {
                try {
                    JSONObject jsonRoot = new JSONObject(jsonString);
                    if (jsonRoot.has("type")) {
                        String feature = jsonRoot.getString("type");
                        if (feature.equals("FeatureCollection")) {
                            JSONArray features = jsonRoot.getJSONArray("features");
                            for (int i = 0; i < features.length(); i++) {
                                JSONObject properties = features.getJSONObject(i);
                                results.add(getParseFeatureVisicom(properties));
                            }
                            mListener.onSuccess(results);
                        } else if (feature.equals("Feature")) {
                            results.add(getParseFeatureVisicom(jsonRoot));
                            mListener.onSuccess(results);
                        }
                    } else {
                        mListener.onError(ServerFails.NONE, makeMePlacePoint());
                    }
                } catch (JSONException je) {
                    mListener.onError(ServerFails.SERVER_ERROR, null);
                }
            }
        }
    }

    /**
     * Builds one suggestion from a Visicom feature, using the same api-level split as jsonVisicom.
     * Required keys that are missing throw JSONException, which the caller reports as
     * SERVER_ERROR.
     */
    private AddressPush getParseFeatureVisicom(JSONObject feature) throws JSONException {
        AddressPush addressPush = new AddressPush();
        addressPush.setDataType(2);
        if (TaxiService.getInstance().getApi() >= 50) {
            // coords is rebuilt from its string form, and lat/lng go through toString and
            // parseDouble, so both JSON numbers and numeric strings are accepted.
            JSONObject coord = new JSONObject(feature.get("coords").toString());
            String lat = coord.get("lat").toString();
            String lon = coord.get("lng").toString();
            addressPush.setLongitude(Double.parseDouble(lon));
            addressPush.setLatitude(Double.parseDouble(lat));
            // city, street and home are all required in this format.
            addressPush.setCity(feature.getString("city"));
            addressPush.setStreet(feature.getString("street"));
            addressPush.setHouse(feature.getString("home"));
        } else {
            JSONObject jsonProperties = feature.getJSONObject("properties");
            JSONObject centroid = feature.getJSONObject("geo_centroid");
            JSONArray coords = centroid.getJSONArray("coordinates");
            // GeoJSON lists longitude first, e.g. [30.52, 50.45] gives longitude 30.52 and
            // latitude 50.45.
            addressPush.setLongitude(coords.getDouble(0));
            addressPush.setLatitude(coords.getDouble(1));
            String featureClass = feature.getJSONObject("properties").getString("categories");
            // With no category, PARSE_FIELDS is reported and an item holding only coordinates is
            // returned, which jsonVisicom still adds to its results.
            if (featureClass == null || featureClass.isEmpty()) {
                mListener.onError(ServerFails.PARSE_FIELDS, null);
                return addressPush;
            }
            // Streets and districts have no house: street becomes "<type> <name>", e.g. type
            // "avenue" and name "Victory" give "avenue Victory", and the label falls back to
            // makeMePlacePoint.
            if (featureClass.equals("adr_street") || featureClass.equals("adm_district")) {
                if (!jsonProperties.isNull("settlement")) {
                    addressPush.setCity(jsonProperties.getString("settlement"));
                }
                if (!jsonProperties.isNull("type")) {
                    addressPush.setStreet(String.format("%s %s", jsonProperties.getString("type"),
                            jsonProperties.getString("name")));
                }
                if (!jsonProperties.isNull("country")) {
                    addressPush.setCountry(jsonProperties.getString("country"));
                }
                addressPush.setPoint(makeMePlacePoint());
            } else if (featureClass.equals("adr_address")) {
                if (!jsonProperties.isNull("country")) {
                    addressPush.setCountry(jsonProperties.getString("country"));
                }
                if (!jsonProperties.isNull("settlement")) {
                    addressPush.setCity(jsonProperties.getString("settlement"));
                }
                if (!jsonProperties.isNull("street_type")) {
                    addressPush.setStreet(String.format("%s %s", jsonProperties.getString("street_type"),
                            jsonProperties.getString("street")));
                }
                if (!jsonProperties.isNull("name")) {
                    addressPush.setHouse(jsonProperties.getString("name"));
                    addressPush.setPoint(String.format("%s %s", jsonProperties.getString("street"),
                            addressPush.getHouse()));
                } else {
                    addressPush.setPoint(jsonProperties.getString("street"));
                }
            } else if (!featureClass.equals("adr_street") || !featureClass.equals("adr_address")
                    || !featureClass.equals("adm_district")) {
                // Other categories: the label is the object's name, and "address" is split on a
                // comma plus whitespace into city, street and house by position. For example,
                // "Kyiv, Central st., 22" gives city "Kyiv", street "Central st." and house "22";
                // any pieces after the third are ignored.
                if (!jsonProperties.isNull("name")) {
                    addressPush.setPoint(jsonProperties.getString("name"));
                }
                if (!jsonProperties.isNull("address")) {
                    String temp = jsonProperties.getString("address");
                    String[] chunks = temp.split(",\\s");
                    if (chunks.length >= 1) {
                        addressPush.setCity(chunks[0]);
                    }
                    if (chunks.length >= 2) {
                        addressPush.setStreet(chunks[1]);
                    }
                    if (chunks.length >= 3) {
                        addressPush.setHouse(chunks[2]);
                    }
                }
            }
        }
        return addressPush;
    }

    /**
     * Derives the label of the typed place without its city prefix. It is used as the default
     * label of suggestions and is passed with NONE errors.
     */
    private String makeMePlacePoint() {
        String point;
        // Typed text that contains the whole preview and a ", " keeps everything after its first
        // ", ", e.g. typed "Kyiv, Central 5" with preview "Kyiv" gives "Central 5".
        if (mIncompleteQueryParam.contains(mPreviewQueryParam) && mIncompleteQueryParam.contains(", ")) {
            point = mIncompleteQueryParam.split(",\\s", 2)[1].trim();
        } else {
            // Otherwise the preview's text before its first ", " is removed from the typed text
            // wherever it occurs, e.g. preview "Kyiv, Ukraine" and typed "Kyiv Central 5" give
            // "Central 5". On this path the preview must contain ", ", since substring(0, -1)
            // throws StringIndexOutOfBoundsException.
            String cityMinusPoint = mPreviewQueryParam.substring(0, mPreviewQueryParam.indexOf(", "));
            point = mIncompleteQueryParam.replace(cityMinusPoint, "").trim();
        }

        return (point);
    }

    /**
     * @param gfield искомый тип компонента адреса
     * @param json   массив results/address_components
     * @return найденные данные
     */
    public static String find_name_from_google_json(final String gfield,
                                                    final JSONArray json) {
        // Later matches overwrite earlier ones, so the long_name of the last component whose types
        // include gfield is returned, or "" if none match. A malformed component is skipped with a
        // stack trace and does not end the search.
        String gname = "";

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonObject = json.getJSONObject(i);
                String long_name = jsonObject.getString("long_name");
                JSONArray types_array = jsonObject.getJSONArray("types");
                for (int n = 0; n < types_array.length(); n++) {
                    String type = types_array.getString(n);
                    if (type.equals(gfield)) {
                        gname = long_name;
                    }
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        return (gname);
    }

    /**
     * Expects Yandex geocoder JSON at response.GeoObjectCollection.featureMember. If "response" is
     * missing or null, the listener gets no call at all.
     */
    private void jsonYandex(String jsonString) {
        List<AddressPush> results = new ArrayList<>();
        try {
            JSONObject dataJsonObj = new JSONObject(jsonString);
            if (!dataJsonObj.isNull("response")) {
                AddressPush addressPush = new AddressPush();
                addressPush.setDataType(2);
                addressPush.setOneStr("");
                addressPush.setPoint(makeMePlacePoint());

                JSONObject jsonResponse = dataJsonObj.getJSONObject("response");
                JSONObject jsonObjectGeo = jsonResponse.getJSONObject("GeoObjectCollection");
                // A missing or empty featureMember array means no match, so NONE is reported with
                // the fallback label.
                JSONArray featureMemberObj = jsonObjectGeo.optJSONArray("featureMember");
                if (featureMemberObj != null && featureMemberObj.length() > 0) {
                    for (int i = 0; i < featureMemberObj.length(); i++) {
                        JSONObject featureMember = featureMemberObj.getJSONObject(i);
                        // Members without a usable GeoObject are skipped.
                        if (!featureMember.has("GeoObject") || featureMember.isNull("GeoObject")) continue;
                        JSONObject geoObject = featureMember.getJSONObject("GeoObject");

                        if (geoObject.has("metaDataProperty") && !geoObject.isNull("metaDataProperty")) {
                            JSONObject geoObjectProperty = geoObject.getJSONObject("metaDataProperty");
                            if (geoObjectProperty.has("GeocoderMetaData") && !geoObjectProperty.isNull("GeocoderMetaData")) {
                                JSONObject geocoderMetaData = geoObjectProperty.getJSONObject("GeocoderMetaData");
                                if (geocoderMetaData.has("Address") && !geocoderMetaData.isNull("Address")) {
                                    JSONObject address = geocoderMetaData.getJSONObject("Address");
                                    // Country and city are always assigned, as "" when their kind
                                    // is absent. Street and house are set only when found.
                                    JSONArray addressComponents = address.optJSONArray("Components");
                                    addressPush.setCountry(yandexAddressByKind(addressComponents, "country"));
                                    addressPush.setCity(yandexAddressByKind(addressComponents, "locality"));
                                    String street = yandexAddressByKind(addressComponents, "street");
                                    String house = yandexAddressByKind(addressComponents, "house");
                                    if (!street.isEmpty()) {
                                        addressPush.setStreet(street);
                                    }
                                    if (!house.isEmpty()) {
                                        addressPush.setHouse(house);
                                    }
                                }
                            }
                        }

                        if (geoObject.has("Point") && !geoObject.isNull("Point")) {
                            // "pos" holds "longitude latitude" separated by a space, e.g. "30.52
                            // 50.45" gives latitude 50.45 and longitude 30.52.
                            String point = geoObject.getJSONObject("Point").getString("pos");
                            String[] latLng = point.split(" ");
                            double lat = Double.parseDouble(latLng[1]);
                            double lng = Double.parseDouble(latLng[0]);
                            addressPush.setLatitude(lat);
                            addressPush.setLongitude(lng);
                        }
                        results.add(addressPush);
                        if (mListener != null) {
                            mListener.onSuccess(results);
                        }
                    }
                } else {
                    mListener.onError(ServerFails.NONE, makeMePlacePoint());
                }

            }
        } catch (JSONException je) {
            je.printStackTrace();
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR, null);
            }
        }
    }

    /**
     * Returns the name of the first component whose kind matches, ignoring case, or "" if none
     * matches. Components lacking name or kind are skipped with a stack trace.
     */
    private String yandexAddressByKind(JSONArray component, String kind) {
        for (int i = 0; i < component.length(); i++) {
            try {
                JSONObject dataResponseObj = component.getJSONObject(i);
                String name = dataResponseObj.getString("name");
                String tempKind = dataResponseObj.getString("kind");
                if (tempKind.equalsIgnoreCase(kind)) {
                    return name;
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Expects a top-level Nominatim JSON array and builds one suggestion per element; an empty
     * array is reported as NONE with the fallback label. The label is overwritten in turn by the
     * makeMePlacePoint default, then address[type], then namedetails.name, and finally the city if
     * it is still empty.
     */
    private void jsonNominatimMap(String jsonString) {
        List<AddressPush> resultCollections = new ArrayList<>();
        double lat;
        double lng;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {

                    AddressPush addressPush = new AddressPush();
                    addressPush.setDataType(2);
                    addressPush.setPoint(makeMePlacePoint());

                    JSONObject jsonResultObject = jsonArray.getJSONObject(i);
                    if (!jsonResultObject.isNull("place_id")) {
                        String place_id = jsonResultObject.optString("place_id", "");
                        addressPush.setPlaceId(place_id);
                    }
                    if (jsonResultObject.has("lat") && !jsonResultObject.isNull("lat")
                            && jsonResultObject.has("lon") && !jsonResultObject.isNull("lon")) {
                        // Nominatim gives lat and lon as strings, so they are parsed with
                        // Double.valueOf.
                        lat = Double.valueOf(jsonResultObject.optString("lat", "0"));
                        lng = Double.valueOf(jsonResultObject.optString("lon", "0"));
                        addressPush.setLatitude(lat);
                        addressPush.setLongitude(lng);
                    }
                    // "type" names the key in "address" that holds the object's own name, e.g.
                    // type "school" with address.school "School 5" gives the label "School 5".
                    String addresstype = jsonResultObject.optString("type");
                    if (jsonResultObject.has("address") && !jsonResultObject.isNull("address")) {
                        JSONObject addressResultObject = jsonResultObject.getJSONObject("address");
                        addressPush.setPostalCode(addressResultObject.optString("postcode", ""));
                        addressPush.setCountry(addressResultObject.optString("country", ""));
                        if (addresstype != null && !addresstype.isEmpty()) {
                            if (addressResultObject.has(addresstype) && !addressResultObject.isNull(addresstype)) {
                                String point_and_type = addressResultObject.optString(addresstype, "");
                                addressPush.setPoint(point_and_type);
                            }
                        }
                        // City precedence: city (with suburb), then village (with county), then
                        // town (with county). For example, city "Lviv" and suburb "Sykhiv" give
                        // "Lviv / Sykhiv". If none of the three is present, no city is set.
                        if (addressResultObject.has("city") && !addressResultObject.isNull("city")) {
                            String city = addressResultObject.optString("city", "");
                            String district = addressResultObject.optString("suburb", "");
                            if (district == null || district.isEmpty()) {
                                addressPush.setCity(city);
                            } else {
                                addressPush.setCity(String.format("%s / %s", city, district));
                            }
                        } else if (addressResultObject.has("village") && !addressResultObject.isNull("village")) {
                            String village = addressResultObject.optString("village", "");
                            String district = addressResultObject.optString("county", "");
                            if (district == null || district.isEmpty()) {
                                addressPush.setCity(village);
                            } else {
                                addressPush.setCity(String.format("%s / %s", village, district));
                            }
                        } else if (addressResultObject.has("town") && !addressResultObject.isNull("town")) {
                            String town = addressResultObject.optString("town", "");
                            String district = addressResultObject.optString("county", "");
                            if (district == null || district.isEmpty()) {
                                addressPush.setCity(town);
                            } else {
                                addressPush.setCity(String.format("%s / %s", town, district));
                            }
                        }

                        // OneStr becomes "road, house" only when both are non-empty. Otherwise
                        // street and OneStr are the road alone, which may be "".
                        String road = addressResultObject.optString("road", "");
                        String house = addressResultObject.optString("house_number", "");
                        if (road != null && !road.isEmpty() && house != null && !house.isEmpty()) {
                            addressPush.setStreet(road);
                            addressPush.setHouse(house);
                            addressPush.setOneStr(String.format("%s, %s", road, house));
                        }else {
                            addressPush.setStreet(road);
                            addressPush.setOneStr(road);
                        }
                    }

                    // namedetails.name takes precedence; when it is missing the label becomes "",
                    // and the next line then replaces it with the city.
                    if(jsonResultObject.has("namedetails") && !jsonResultObject.isNull("namedetails")) {
                        JSONObject nameHouse = jsonResultObject.getJSONObject("namedetails");
                        addressPush.setPoint(nameHouse.optString("name", ""));
                    }
                    if (addressPush.getPoint().isEmpty()) addressPush.setPoint(addressPush.getCity());
                    resultCollections.add(addressPush);
                }
                if (mListener != null) {
                    mListener.onSuccess(resultCollections);
                }
            }else {
                if (mListener != null) {
                    mListener.onError(ServerFails.NONE, makeMePlacePoint());
                }
            }
        } catch (JSONException e) {
            if (mListener != null) {
                mListener.onError(ServerFails.SERVER_ERROR, null);
            }
        }
    }
}
