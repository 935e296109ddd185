/*
 * Requests a list of taxi services from a fixed endpoint, optionally near a given position, and
 * reports the outcome through OnTaxiServiceTaskListener. The constructor builds the URL and passes
 * it to the inherited getQuery. The base class then calls onParse with the response text, or
 * onError when the request fails. onError sets mTimeOut, so an onParse that runs after it reports
 * a timeout instead of parsing. The listener may be null, and every callback checks for that
 * first.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class TaxiServices extends OkAsyncQuery {

    /**
     * Receives every outcome; when null, results and errors are dropped.
     */
    private OnTaxiServiceTaskListener mListener;
    /**
     * Set only by onError; once true, any later onParse reports HTTP_TIMEOUT.
     */
    private boolean mTimeOut = false;

    public TaxiServices(LatLng latLng, OnTaxiServiceTaskListener listener) {
        mListener = listener;

        Uri uri = Uri.parse("https://services.example").buildUpon()
                .encodedPath(String.format("/taxi_list/%s",
                        "taxi_list_city.php"))
                .appendQueryParameter("get_taxi_list", "1")
                .appendQueryParameter("json_view", "1")
                .build();
        Uri.Builder builder = uri.buildUpon();
        // Without a position, the list is requested with no lat or lng parameters.
        if (latLng != null) {
            // String.valueOf on a double always uses '.' as the decimal point, so 50.45 is sent as
            // "50.45" in any locale.
            builder.appendQueryParameter("lat", String.valueOf(latLng.latitude))
                    .appendQueryParameter("lng", String.valueOf(latLng.longitude));
        }
        getQuery(builder.build().toString());
    }

    @Override
    protected void onParse(ResponseBody body, String resp,
                           String extra, int code) {
        // A null body is reported the same way as a timeout.
        if (mTimeOut || resp == null) {
            if (mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            return;
        }
        List<TaxiService> list = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(resp);
            JSONArray array = json.getJSONArray("taxi_list");
            if (array == null) {
                if (mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
                return;
            }
            // Each array element becomes one TaxiService. A JSONException from any element drops
            // the whole list and reports SERVER_ERROR instead.
            for (int i = 0; i < array.length(); i++) {
                JSONObject json_taxi = array.getJSONObject(i);
                TaxiService taxiPoint = new TaxiService(json_taxi);
                list.add(taxiPoint);
            }
            // An empty array produces no callback at all, neither success nor error.
            if (mListener != null && !list.isEmpty()) {
                mListener.onSuccess(list);
            }
        } catch (JSONException e) {
            if (mListener != null)
                mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    @Override
    public void onError(IOException e, int code) {
        mTimeOut = true;
        if (mListener != null) {
            // Codes 200 through 300 inclusive map to SERVER_ERROR, and anything else, such as 404
            // or 0, maps to HTTP_OTHER; onCacheRead follows in both cases.
            if (code >= 200 && code <= 300)
                mListener.onError(ServerFails.SERVER_ERROR);
            else
                mListener.onError(ServerFails.HTTP_OTHER);
            mListener.onCacheRead();
        }
    }

    public interface OnTaxiServiceTaskListener {
        void onSuccess(List<TaxiService> services);
        void onError(ServerFails fails);
        void onCacheRead();
    }
}
