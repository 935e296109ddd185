/*
 * Builds Nominatim-style search and reverse-geocoding URLs against a base URL the caller supplies,
 * instead of a fixed host. The shared parameters match OpenStreetApi: jsonv2, zoom 18,
 * addressdetails 1 and an optional accept-language. The URL methods copy the base and append a
 * segment.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class OpenStreetCustomApi extends Api.OpenStreetCustom {

    private Uri.Builder mBuilder;

    private Locale mLocale = Locale.getDefault();

    /**
     * @param baseUrl base URL of the Nominatim-compatible service
     */
    public OpenStreetCustomApi(String baseUrl) {
        Uri uri = Uri.parse(baseUrl);
        mBuilder = uri.buildUpon()
                .appendQueryParameter("format", "jsonv2")
                .appendQueryParameter("zoom", "18")
                .appendQueryParameter("addressdetails", "1");
    }

    /**
     * Changes the shared base, so call it before building URLs. A null or empty value uses the
     * device locale's language.
     */
    public OpenStreetCustomApi setLanguage(String language) {
        mBuilder.appendQueryParameter("accept-language",
                language == null || language.isEmpty() ? mLocale.getLanguage() : language);
        return this;
    }

    @Override
    public String getAutocomplete(String query) {
        return mBuilder.build().buildUpon().appendPath("search")
                .appendQueryParameter("limit", "1000")
                .appendQueryParameter("q", query)
                .build()
                .toString();
    }

    /**
     * lat and lon go as separate parameters under the reverse segment of the base path.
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
