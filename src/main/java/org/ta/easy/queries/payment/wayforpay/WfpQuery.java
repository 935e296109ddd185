/*
 * Requests the card-binding payment form from the taxi service and turns it into a target URL plus
 * a URL-encoded form body for OnWfpTaskListener. The constructor posts a get_form_bind_card
 * command with the service id, phone and code, using the long timeout. onParse reads data.url and
 * data.body from the reply, flattens body into key=value pairs joined by &, and passes both
 * strings to onSuccess. JSON failures and transport errors go to onError instead. The class is
 * package-private and is driven by WfpSdkWrapper.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.net.Uri;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

class WfpQuery extends OkAsyncQuery {

    private OnWfpTaskListener mListener;
    /**
     * Set by onError, so that a later onParse reports a timeout instead of parsing a reply.
     */
    private boolean mTimeOut = false;

    WfpQuery(Options options, OnWfpTaskListener listener) {
        mListener = listener;
        Uri.Builder builder = options.getService().getServiceUri();
        addJSON(onPostBuild(options.getService().getId(),
                options.getClient().getPhone(),
                options.getClient().getCode()));
        getQuery(builder.build().toString(), new Config(Config.Timeout.LONG));
    }

    @Override
    protected void onParse(ResponseBody response, String str, String command, int code) {
        if (mTimeOut || str == null) {
            if (mListener != null) {
                mListener.onError(new Exception("Timeout exception."));
            }
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(str);

            // isNull is also true when the key is absent, so a reply without get_form_bind_card
            // produces no callback at all.
            if (!jsonObject.isNull("get_form_bind_card")) {
                StringBuilder body = new StringBuilder();
                JSONObject data = jsonObject.getJSONObject("get_form_bind_card");
                // data and its body must both be JSON objects; if either is missing, getJSONObject
                // throws and the error callback runs.
                data = data.getJSONObject("data");
                Uri url = Uri.parse(data.optString("url"));
                JSONObject jsonBody = data.getJSONObject("body");
                // An empty body object leaves the form string empty, and onSuccess still runs with
                // it.
                if (jsonBody.length() > 0) {
                    // pairCount: pairs written so far, so "&" precedes every pair but the first.
                    // For example, {"a":"1","productName":["x","y"]} gives
                    // a=1&productName[]=x&productName[]=y, with key order following the
                    // JSONObject's iteration.
                    int pairCount = 0;
                    Iterator<String> it = jsonBody.keys();
                    while (it.hasNext()) {
                        String s = it.next();
                        // Non-product values are read as strings, so numbers and booleans are sent
                        // in their JSON text form.
                        String v = jsonBody.optString(s, "");
                        // product fields are arrays, sent as key[]=value pairs
                        boolean isProduct = (s.equalsIgnoreCase("productName") || s.equalsIgnoreCase("productPrice") || s.equalsIgnoreCase("productCount"));
                        if (isProduct) {
                            JSONArray array = jsonBody.optJSONArray(s);
                            int len = array.length();
                            if (len > 0) {
                                for (int i = 0; i < len; i++) {
                                    if (pairCount > 0) {
                                        body.append("&");
                                    }
                                    // Product keys keep their original case and gain a [] suffix,
                                    // so each array element becomes a repeated field.
                                    body.append(String.format("%s[]", s));
                                    body.append("=");
                                    // Values are escaped with Uri.encode, so spaces become %20
                                    // rather than +; keys are appended unescaped.
                                    body.append(Uri.encode(array.getString(i)));
                                    pairCount++;
                                }
                            }
                        } else {
                            if (pairCount > 0) {
                                body.append("&");
                            }
                            body.append(s);
                            body.append("=");
                            body.append(Uri.encode(v));
                            pairCount++;
                        }
                    }
                }
                if (mListener != null) {
                    mListener.onSuccess(url.toString(), body.toString());
                }
            }
        } catch (JSONException e) {
            if (mListener != null) {
                mListener.onError(new Exception("Error or something happens"));
            }
        }
    }

    @Override
    public void onError(IOException e, int code) {
        mTimeOut = true;
        if (mListener != null) {
            mListener.onError(new Exception(String.format("Code: %s Message: %s", code, e.getMessage())));
        }
    }

    /**
     * args[0] is the phone and args[1] the code.
     */
    private JSONObject onPostBuild(int id_taxi, String... args) {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command", "get_form_bind_card")
                    .put("id_taxi", String.valueOf(id_taxi))
                    .put("phone", args[0])
                    .put("code", args[1]);

        } catch (JSONException e) {
            e.fillInStackTrace();
        }
        return jsonObject;
    }

    public interface OnWfpTaskListener {
        void onSuccess(String url, String body);

        void onError(Exception e);
    }
}
