/*
 * Targets the Yandex Maps geocoder, building reverse-geocoding URLs by position and
 * forward-geocoding URLs by address, each asking for JSON and one result. The constructor fixes
 * the host and the 1.x/ path in mBuilder, and adds apikey only when a key is given. setLanguage
 * adds lang. The URL methods copy that base and add their own parameters.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * Builds geocoder URLs over https.
 */
public class YandexApi extends Api.Yandex {

    private Uri.Builder mBuilder;

    private Locale mLocale = Locale.getDefault();

    /**
     * @param apikey for https://geocode-maps.yandex.ru
     *               for https://search-maps.yandex.ru
     */
    public YandexApi(String apikey) {
        mBuilder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("geocode-maps.yandex.ru")
                .appendEncodedPath("1.x/");
        // A null or empty key leaves the apikey parameter out of every URL.
        if (apikey != null && !apikey.isEmpty())
            mBuilder.appendQueryParameter("apikey", apikey);
    }

    /**
     * Changes the shared base, so it affects only URLs built after the call. A null or empty value
     * uses the device locale's language.
     */
    public YandexApi setLanguage(String language) {
        mBuilder.appendQueryParameter("lang",
                language == null || language.isEmpty() ? mLocale.getLanguage() : language);
        return this;
    }

    /**
     * Replaces only the host on the copied base, so the path, apikey and lang carry over; the text
     * is searched with type geo.
     */
    @Deprecated
    @Override
    public String getAutocomplete(String text) {
        return mBuilder.build().buildUpon().encodedAuthority("search-maps.yandex.ru")
                .appendEncodedPath("v1/")
                .appendQueryParameter("text", text)
                .appendQueryParameter("type", "geo")
                .build()
                .toString();
    }

    /**
     * LatLng(55.75, 37.62) gives geocode=37.62,55.75, with results=1 asking for a single match.
     */
    @Override
    public String getGeoCode(LatLng latLng) {
        // geocode is sent as "longitude,latitude"
        return mBuilder.build().buildUpon().appendQueryParameter("format", "json")
                .appendQueryParameter("results", "1")
                .appendQueryParameter("geocode", String.format("%1$s,%2$s",
                        latLng.longitude, latLng.latitude))
                .build()
                .toString();
    }

    /**
     * The address text is sent as-is in the same geocode parameter that the reverse lookup fills
     * with coordinates, again with results=1.
     */
    @Override
    public String getIncomplete(String address) {
        return mBuilder.build().buildUpon().appendQueryParameter("format", "json")
                .appendQueryParameter("results", "1")
                .appendQueryParameter("geocode", address)
                .build()
                .toString();
    }
}
