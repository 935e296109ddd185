/*
 * Registers a promo code for the client and tells the listener whether the server accepted it. The
 * constructor adds the code, the client credentials and the service id to the service URI and
 * sends the query at once. The base class answers through onParse or onError. A success message
 * takes precedence over a failure message. The mTimeOut flag set by onError turns any later parse
 * into an HTTP_TIMEOUT report.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class BonusesByPromo extends OkAsyncQuery {

    public interface OnPromoTaskListener {
        void onSuccess(String message);
        void onFailed(String message);
        void onError(ServerFails error);
    }

    /**
     * Set by onError; once true, onParse skips parsing and reports a timeout.
     */
    private boolean mTimeOut = false;
    private OnPromoTaskListener mListener;

    public BonusesByPromo(Options options, String promocode, OnPromoTaskListener l) {
        mListener = l;

        Uri result = options.getService().getServiceUri()
                .appendQueryParameter("command", "register_promo")
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("promo", promocode)
                .build();
        getQuery(result);
    }

    @Override
    protected void onParse(ResponseBody responseBody, String response, String error, int sign_error) {
        JSONObject jo;

        if (!mTimeOut && response != null) {
            try {
                jo = new JSONObject(response);
                // promo_succsess is checked first. If both it and promo_fail are absent or null,
                // no callback fires at all.
                if (!jo.isNull("promo_succsess")) {
                    if (mListener != null) {
                        mListener.onSuccess(jo.getString("promo_succsess"));
                    }
                } else if (!jo.isNull("promo_fail")) {
                    if (mListener != null) {
                        mListener.onFailed(jo.getString("promo_fail"));
                    }
                }
            } catch (JSONException e) {
                if (mListener != null) { mListener.onError(ServerFails.SERVER_ERROR); }
            }
        } else {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    @Override
    public void onError(IOException e, int sign_error) {
        mTimeOut = true;
        // Unlike the bonus list query, an I/O failure here reaches the listener as HTTP_TIMEOUT.
        if (mListener != null) { mListener.onError(ServerFails.HTTP_TIMEOUT); }
    }
}
