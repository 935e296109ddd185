/*
 * Builds address search, geocoding and nearby-search URLs in one of two forms, chosen by the API
 * level of the current TaxiService instance. At level 50 or above, requests go to a script on the
 * taxi server and name the operation in a command parameter, alongside the taxi id, phone, code
 * and language. Below 50, they go to the Visicom data API, with the key as a parameter and the
 * language in the path. The constructor picks the base builder and every URL method repeats the
 * same level test, so the two agree only while the level stays on the same side of 50.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

import org.ta.easy.instances.TaxiService;

public class VisicomApi extends Api.Visicom {

    private Uri.Builder mBuilder;

    /**
     * Keeps ru, uk or en as they are and turns any other language, for example de, into en.
     */
    private String getLocaleCode() {
        final String code = Locale.getDefault().getLanguage();
        return code.equals("ru") || code.equals("uk") || code.equals("en") ? code : "en";
    }

    /**
     * At exactly level 50 the proxy form is used. There the script path is written into the
     * authority string itself, so the URL methods add only query parameters and set no path. key
     * is used only below 50, while phone and code are used only at 50 and above.
     */
    public VisicomApi(String key, int taxiId, String phone, String code) {
        // Newer server APIs proxy map requests through the taxi server
        if (TaxiService.getInstance().getApi() >= 50)
            mBuilder = new Uri.Builder().scheme("https")
                    .encodedAuthority(TaxiService.getInstance().getIp() +
                            "/taxi/client_app/get_taxi_light.php")
                    .appendQueryParameter("id_taxi", String.valueOf(taxiId))
                    .appendQueryParameter("phone", phone)
                    .appendQueryParameter("code", code)
                    .appendQueryParameter("lang", getLocaleCode());
        else {
            // The direct form carries taxiId and key as query parameters on every request.
            mBuilder = new Uri.Builder().scheme("https")
                    .encodedAuthority("api.visicom.ua")
                    .appendQueryParameter("id_taxi", String.valueOf(taxiId))
                    .appendQueryParameter("device_type", "-1")
                    .appendQueryParameter("key", key);
        }
    }

    /**
     * The proxy form sends map_search with lat, lng and text. The direct form searches address and
     * street objects by text alone; with locale uk the path is
     * data-api/3.0/uk/search/adr_address,adr_street.json.
     */
    @Override
    public String getAutocomplete(String text, LatLng latLng) {
        if (TaxiService.getInstance().getApi() >= 50)
            return mBuilder.build().buildUpon().appendQueryParameter("command", "map_search")
                    .appendQueryParameter("lat", String.valueOf(latLng.latitude))
                    .appendQueryParameter("lng", String.valueOf(latLng.longitude))
                    .appendQueryParameter("text", text)
                    .build()
                    .toString();
        else
            return mBuilder.build().buildUpon()
                    .encodedPath(String.format("data-api/3.0/%1$s/search/%2$s.json",
                            getLocaleCode(),
                            "adr_address,adr_street"))
                    .appendQueryParameter("text", text)
                    .build()
                    .toString();
    }

    /**
     * The proxy form sends map_reverse_geocode with separate lat and lng. The direct form puts the
     * point longitude first, so LatLng(50.45, 30.52) gives n=30.52,50.45, with limit 1 and r 100.
     */
    @Override
    public String getGeoCode(LatLng latLng) {
        if (TaxiService.getInstance().getApi() >= 50)
            return mBuilder.build().buildUpon().appendQueryParameter("command", "map_reverse_geocode")
                    .appendQueryParameter("lat", String.valueOf(latLng.latitude))
                    .appendQueryParameter("lng", String.valueOf(latLng.longitude))
                    .build()
                    .toString();
        else
            return mBuilder.build().buildUpon()
                    .encodedPath(String.format("data-api/3.0/%1$s/search/%2$s.json",
                            getLocaleCode(),
                            "adr_address"))
                    .appendQueryParameter("n", String.format("%1$s,%2$s",
                            latLng.longitude, latLng.latitude))
                    .appendQueryParameter("limit", "1")
                    .appendQueryParameter("r", "100")
                    .build()
                    .toString();
    }

    /**
     * The proxy form sends map_geocode with the position and the text. The direct form calls
     * geocode.json with the text only.
     */
    @Override
    public String getIncomplete(String text, LatLng latLng) {
        if (TaxiService.getInstance().getApi() >= 50)
            return mBuilder.build().buildUpon().appendQueryParameter("command", "map_geocode")
                    .appendQueryParameter("lat", String.valueOf(latLng.latitude))
                    .appendQueryParameter("lng", String.valueOf(latLng.longitude))
                    .appendQueryParameter("text", text)
                    .build()
                    .toString();
        else
            return mBuilder.build().buildUpon().encodedPath(String.format("data-api/3.0/%1$s/geocode.json",
                    getLocaleCode()))
                    .appendQueryParameter("text", text)
                    .build()
                    .toString();
    }

    /**
     * The proxy form sends map_nearest with lat and lng. The direct form searches a fixed list of
     * point-of-interest categories within r 300 around near, again longitude first: LatLng(50.45,
     * 30.52) gives near=30.52,50.45.
     */
    @Override
    public String getNearBySearch(LatLng latLng) {
        if (TaxiService.getInstance().getApi() >= 50)
            return mBuilder.build().buildUpon().appendQueryParameter("command", "map_nearest")
                    .appendQueryParameter("lat", String.valueOf(latLng.latitude))
                    .appendQueryParameter("lng", String.valueOf(latLng.longitude))
                    .build()
                    .toString();
        else
        return mBuilder.build().buildUpon()
                .encodedPath(String.format("data-api/3.0/%1$s/search/%2$s.json", getLocaleCode(),
                        "poi_zoo,poi_state_administration,poi_specialized_school," +
                                "poi_other_school,poi_sport_school," +
                                "poi_general_education_school_gymnasia_lyceum" +
                                ",poi_art_school_centre_studio" +
                                ",poi_technical_school" +
                                ",poi_higher_educational_establishment,poi_pharmacy" +
                                ",poi_maternity_hospital,poi_policlinic" +
                                ",poi_medical_centre_diagnostic" +
                                ",poi_stomatology,poi_hospital,poi_supermarket" +
                                ",poi_shopping_centre,poi_theater,poi_museum_gallery" +
                                ",poi_beauty_shop_spa,poi_sauna" +
                                ",poi_restaurant,poi_bank,poi_car_service_station" +
                                ",poi_automobile_sales_centre,poi_port,poi_railway_station" +
                                ",poi_automotive_shop,poi_aquaparks,poi_business_centre" +
                                ",poi_sports_complexe" +
                                ",poi_airport,poi_bus_station"))
                .appendQueryParameter("near", String.format("%s,%s",
                        latLng.longitude, latLng.latitude))
                .appendQueryParameter("r", "300")
                .build()
                .toString();
    }
}
