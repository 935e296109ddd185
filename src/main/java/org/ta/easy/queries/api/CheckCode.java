/*
 * Checks a confirmation code for the client's phone and, on success, builds the signed-in
 * Customer. The constructor keeps the phone from Options and the code it is given, then sends both
 * with the service id. The base class answers through onParse or onError. On success, onParse puts
 * the stored phone and code on the new Customer along with the access token from the response.
 * Server rejections go to onServerError with the server's error number, while transport and format
 * problems go to onError.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CheckCode extends OkAsyncQuery {

    public interface OnCheckCodeTaskListener {
        void onSuccess(Customer customer);
        void onError(ServerFails error);
        void onServerError(int code_error);
    }

    private boolean mTimeOut = false;
    private OnCheckCodeTaskListener mListener;
    /**
     * Kept so that onParse can copy the phone onto the Customer it builds.
     */
    private String mPhone = "";
    /**
     * Kept so that onParse can copy the code onto the Customer it builds.
     */
    private String mCode = "";

    public CheckCode(Options options, String code, OnCheckCodeTaskListener l) {
        mListener = l;
        this.mPhone = options.getClient().getPhone();
        this.mCode = code;

        Uri result = options.getService().getServiceUri()
                .appendQueryParameter("command", "check_code")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", this.mPhone)
                .appendQueryParameter("code", this.mCode)
                .build();
        getQuery(result);
    }

    @Override
    protected void onParse(ResponseBody responseBody, String response, String error, int sign_error) {
        JSONObject jo;

        if (!mTimeOut && response != null) {
            try {
                jo = new JSONObject(response);
                // A response with no check_code, or with it null, ends without any callback.
                if (!jo.has("check_code") || jo.isNull("check_code")) {
                    return;
                }

                JSONObject check_code = jo.getJSONObject("check_code");
                int errorCode = check_code.optInt("error", 0);
                // A missing status counts as 1 and a missing error as 0, so success needs status 1
                // and error 0. Status 1 with error 3 calls onServerError(3), and status 0 with no
                // error calls onServerError(0).
                int status = check_code.optInt("status", 1);

                if (!(status == 1 && errorCode == 0)) {
                    if (mListener != null) {
                        mListener.onServerError(errorCode);
                    }
                    return;
                }

                // An accepted code that comes without user_info is reported as ServerFails.NONE.
                if (!check_code.has("user_info") || check_code.isNull("user_info")) {
                    if (mListener != null) { mListener.onError(ServerFails.NONE); }
                    return;
                }

                JSONObject user_info = check_code.getJSONObject("user_info");

                // optString gives an empty string when access_token is absent, so the customer may
                // get an empty token.
                String access_token = check_code.optString("access_token");
                Customer customer = new Customer(user_info);
                customer.setPhone(mPhone);
                customer.setCode(mCode);
                customer.setToken(access_token);
                if (mListener != null) { mListener.onSuccess(customer); }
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
        // Marks the query as failed so that a later onParse reports HTTP_TIMEOUT. The I/O failure
        // itself reaches the listener as SERVER_ERROR.
        mTimeOut = true;
        if (mListener != null) { mListener.onError(ServerFails.SERVER_ERROR); }
    }
}
