/*
 * Records the client's acceptance of the privacy policy, or clears it, and reports the outcome to
 * one listener. isAgree picks the privacy_policy or clear_privacy command. onParse looks for a
 * reply object under either key, and onError flags a timeout and reports SERVER_ERROR.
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

public class PrivacyPolicyAgree extends OkAsyncQuery {

    private OnPolicyAgreeListener mListener;
    /**
     * Set by onError; once it is true, onParse reports HTTP_TIMEOUT without reading the body.
     */
    private boolean mTimeOut = false;

    public interface OnPolicyAgreeListener {

        void onComplete();
        void onError(ServerFails error);

    }

    public PrivacyPolicyAgree(Options options, boolean isAgree, OnPolicyAgreeListener listener) {
        mListener = listener;
        String command = isAgree ? "privacy_policy" : "clear_privacy";
        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", command)
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .build();
        getQuery(uri);
    }

    @Override
    protected void onParse(ResponseBody responseBody, String result, String headerResponse, int responseCode) {
        // A null body is treated the same as a timeout.
        if (mTimeOut || result == null) {
            if (mListener != null) {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            return;
        }
        try {
            JSONObject data = new JSONObject(result);
            // Both keys are checked independently, so a body carrying both calls the listener
            // twice and a body carrying neither calls it not at all.
            if (data.has("privacy_policy") && !data.isNull("privacy_policy")) {
                JSONObject objPrivacy = data.optJSONObject("privacy_policy");
                // A missing status counts as 1. Any other status is reported with its error code.
                int status = objPrivacy.optInt("status", 1);
                if ((status == 1) && mListener != null) {
                    mListener.onComplete();
                } else if (mListener != null) {
                    // A failing status passes its error code, or 0 when absent, to
                    // ServerFails.getWhichOne.
                    mListener.onError(ServerFails.getWhichOne(objPrivacy.optInt("error", 0)));
                }
            }
            if (data.has("clear_privacy") && !data.isNull("clear_privacy")) {
                JSONObject objPrivacy = data.optJSONObject("clear_privacy");
                // The clear_privacy reply follows the same status rule as the privacy_policy
                // branch.
                int status = objPrivacy.optInt("status", 1);
                if ((status == 1) && mListener != null) {
                    mListener.onComplete();
                } else if (mListener != null) {
                    mListener.onError(ServerFails.getWhichOne(objPrivacy.optInt("error", 0)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (mListener != null) {
                // Malformed JSON is reported as SERVER_ERROR.
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
    }

    @Override
    public void onError(IOException e, int responseCode) {
        // Any later onParse then skips the body.
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

}
