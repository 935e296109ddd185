/*
 * Builds Nominatim-style search and reverse-geocoding URLs against a base URL the caller supplies.
 * Its parameters match OpenStreetCustomApi: jsonv2, zoom 18, addressdetails 1 and an optional
 * accept-language. It differs only in appending the segments search.php and reverse.php.
 */
package org.ta.easy.queries.mapping;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class OpenStreetPersonalApi extends Api.OpenStreetPersonal {

    private Uri.Builder mBuilder;

    private Locale mLocale = Locale.getDefault();

    /**
     * @param baseUrl base URL of the Nominatim-compatible service
     */
    public OpenStreetPersonalApi(String baseUrl) {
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
    public OpenStreetPersonalApi setLanguage(String language) {
        mBuilder.appendQueryParameter("accept-language",
                language == null || language.isEmpty() ? mLocale.getLanguage() : language);
        return this;
    }

    @Override
    public String getAutocomplete(String query) {
        return mBuilder.build().buildUpon().appendPath("search.php")
                .appendQueryParameter("limit", "1000")
                .appendQueryParameter("q", query)
                .build()
                .toString();
    }

    /**
     * lat and lon go as separate parameters under the reverse.php segment.
     */
    @Override
    public String getGeoCode(LatLng latLng) {
        return mBuilder.build().buildUpon().appendPath("reverse.php")
                .appendQueryParameter("lat", String.valueOf(latLng.latitude))
                .appendQueryParameter("lon", String.valueOf(latLng.longitude))
                .build()
                .toString();
    }
}
