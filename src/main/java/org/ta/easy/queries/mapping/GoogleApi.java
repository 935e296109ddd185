/*
 * Builds request URLs for Google Maps web services: place autocomplete, place details, nearby
 * search, and geocoding by address or by position. The constructor fixes the scheme, host and key
 * in mBuilder, and setLanguage adds a language parameter to it. Each URL method copies that base
 * and adds its own path and parameters.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class GoogleApi extends Api.Google {

    /**
     * Shared base. The URL methods copy it with build().buildUpon(), so only the constructor and
     * setLanguage ever change it.
     */
    private Uri.Builder mBuilder;

    private Locale mLocale = Locale.getDefault();

    /**
     * @param key Developer Key
     */
    public GoogleApi(String key) {
        mBuilder= new Uri.Builder()
                .scheme("https")
                .encodedAuthority("maps.googleapis.com")
                .appendQueryParameter("key", key);
    }

    /**
     * Affects only URLs built after this call. A null or empty value falls back to the device
     * locale's language.
     */
    public GoogleApi setLanguage(String language) {
        mBuilder.appendQueryParameter("language",
                language == null || language.isEmpty() ? mLocale.getLanguage() : language);
        return this;
    }

    /**
     * Adds the typed text and a fixed radius of 2000 to the autocomplete path.
     */
    @Override
    public String getAutocomplete(String input) {
        return mBuilder.build().buildUpon().encodedPath("maps/api/place/autocomplete/json")
                .appendQueryParameter("input", input)
                .appendQueryParameter("radius", "2000")
                .build()
                .toString();
    }

    /**
     * For LatLng(50.45, 30.52) this yields latlng=50.45,30.52. %s formats a double through
     * Double.toString, so the decimal point does not depend on the locale.
     */
    @Override
    public String getGeoCode(LatLng latLng) {
        // latlng is sent as "latitude,longitude"
        return mBuilder.build().buildUpon().encodedPath("maps/api/geocode/json")
                .appendQueryParameter("latlng", String.format("%2$s,%1$s",
                        latLng.longitude, latLng.latitude))
                .build()
                .toString();
    }

    /**
     * Adds the place id together with the same fixed radius of 2000 used by autocomplete.
     */
    @Override
    public String getPlaceDetails(String placeId) {
        return mBuilder.build().buildUpon().encodedPath("maps/api/place/details/json")
                .appendQueryParameter("radius", "2000")
                .appendQueryParameter("placeid", placeId)
                .build()
                .toString();
    }

    /**
     * Forward geocoding sends the free-text address to the same geocode endpoint that getGeoCode
     * uses.
     */
    @Override
    public String getIncomplete(String address) {
        return mBuilder.build().buildUpon().encodedPath("maps/api/geocode/json")
                .appendQueryParameter("address", address)
                .build()
                .toString();
    }

    /**
     * The location is sent latitude first, for example 50.45,30.52, with a fixed radius of 300.
     */
    @Override
    public String getNearBySearch(LatLng latLng) {
        return mBuilder.build().buildUpon().encodedPath("maps/api/place/nearbysearch/json")
                .appendQueryParameter("location", String.format("%s,%s", latLng.latitude, latLng.longitude))
                .appendQueryParameter("radius", "300")
                .build()
                .toString();
    }
}
