/*
 * Builds Nominatim search and reverse-geocoding URLs against the public OpenStreetMap host. Every
 * URL carries format jsonv2, zoom 18 and addressdetails 1 from the shared base. setLanguage adds
 * accept-language. Each URL method copies the base, then adds a path segment and its own
 * parameters.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class OpenStreetApi extends Api.OpenStreet {

    private Uri.Builder mBuilder;

    private Locale mLocale = Locale.getDefault();

    /**
     * @param encodedAuthority not used; the public Nominatim service is always queried
     */
    public OpenStreetApi(String encodedAuthority) {
        mBuilder = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("nominatim.openstreetmap.org")
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("zoom", "18")
                .appendQueryParameter("addressdetails", "1");
    }

    /**
     * Changes the shared base, so it affects only URLs built after the call. A null or empty value
     * uses the device locale's language.
     */
    public OpenStreetApi setLanguage(String language) {
        mBuilder.appendQueryParameter("accept-language",
                language == null || language.isEmpty() ? mLocale.getLanguage() : language);
        return this;
    }

    /**
     * Free-text search under the search segment, with limit 1000.
     */
    @Override
    public String getAutocomplete(String query) {
        return mBuilder.build().buildUpon().appendPath("search")
                .appendQueryParameter("limit", "1000")
                .appendQueryParameter("q", query)
                .build()
                .toString();
    }

    /**
     * Reverse lookup sends lat and lon as separate parameters, so there is no combined coordinate
     * order to get wrong.
     */
    @Override
    public String getGeoCode(LatLng latLng) {
        return mBuilder.build().buildUpon().appendPath("reverse")
                .appendQueryParameter("lat", String.valueOf(latLng.latitude))
                .appendQueryParameter("lon", String.valueOf(latLng.longitude))
                .build()
                .toString();
    }
}
