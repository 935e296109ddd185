/*
 * Requests the client's bonus balance, usage limits and history in one call and reports them
 * through a listener. The constructor builds the service URI with the client's phone, code and
 * service id, asks for history, and sends the query at once. The base class then calls onParse
 * with the response text or onError on an I/O failure. onParse reports balance, then limits, then
 * history, so the balance arrives before the limits. The mTimeOut flag shared by both callbacks
 * makes onParse report a timeout instead of parsing once an I/O error has been seen.
 */
package org.ta.easy.queries.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Bonus;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class Bonuses extends OkAsyncQuery {

    private boolean mTimeOut = false;
    /**
     * May be null; every callback checks it first, so the query still runs but reports nothing.
     */
    private OnBonusBalanceListener mListener;

    /**
     * For one response, onBalance, onLimits and onSuccessHistory come in that order; onError can
     * follow earlier callbacks if the JSON breaks partway through.
     */
    public interface OnBonusBalanceListener {
        void onBalance(double balance);
        void onLimits(double min, double max, boolean per);
        void onSuccessHistory(List<Bonus> history);
        void onError(ServerFails error);
    }

    public Bonuses(Options options, OnBonusBalanceListener l) {
        mListener = l;

        String result = options.getService().getServiceUri()
                .appendQueryParameter("command", "get_bonuses_list")
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("history", "1")
                .build().toString();
        // The request goes out from the constructor, which is why mListener is assigned before
        // this call.
        getQuery(result, true);
    }

    @Override
    protected void onParse(ResponseBody responseBody, String response, String error, int sign_error) {
        JSONObject jo;

        if (!mTimeOut && response != null) {
            try {
                jo = new JSONObject(response);
                // Any response carrying a non-null bonus_summ_fail ends here with ServerFails.NONE,
                // and no balance, limits or history are reported.
                if (jo.has("bonus_summ_fail") && !jo.isNull("bonus_summ_fail")) {
                    if (mListener != null) mListener.onError(ServerFails.NONE);
                    return;
                }

                // Stays 0 when summ is absent or null, which also feeds the max comparison in the
                // limits step.
                double summ = 0;

                if (!jo.isNull("summ")) {
                    // summ is read as text and then parsed, so the server may send it as a number
                    // or as a string.
                    summ = Double.valueOf(jo.optString("summ", "0.0"));
                    if (mListener != null) { mListener.onBalance(summ); }
                }

                if (jo.has("limits")) {
                    JSONObject limits = jo.getJSONObject("limits");
                    double min = limits.optDouble("bonus_use_min_summ", 0.0);
                    double max = limits.optDouble("bonus_use_max_summ", 0.0);
                    int type = limits.optInt("bonus_use_max_summ_type", 0);
                    // A max equal to the balance is sent as 0.0: with summ 150 and
                    // bonus_use_max_summ 150 the listener gets max 0.0, while a max of 200 stays
                    // 200. The per flag is true only for max type 1.
                    if (mListener != null) { mListener.onLimits(min, (summ == max) ? 0.0 : max, (type == 1));  }
                }

                List<Bonus> history = new ArrayList<>();

                // An explicit null history gives an empty list instead of a JSONException.
                if (jo.has("history") && !jo.isNull("history")) {
                    JSONArray arr_history = jo.getJSONArray("history");
                    if (arr_history.length() > 0) {
                        for (int i = 0; i < arr_history.length(); i++) {
                            JSONObject obj = arr_history.getJSONObject(i);
                            // Empty objects are skipped, so the list can be shorter than the
                            // array.
                            if (obj != null && obj.length() > 0) {
                                Bonus bonus = new Bonus(obj);
                                history.add(bonus);
                            }
                        }
                    }
                }
                // Sent even when there is no history, with an empty list.
                if (mListener != null) { mListener.onSuccessHistory(history); }

            } catch (JSONException e) {
                if (mListener != null) { mListener.onError(ServerFails.SERVER_ERROR); }
            }
        } else {
            if (mListener != null) { mListener.onError(ServerFails.HTTP_TIMEOUT); }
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
