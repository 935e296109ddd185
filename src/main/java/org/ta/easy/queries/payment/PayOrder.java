/*
 * Requests payment of an order through the "pay_order" command and tells an OnPayListener whether
 * it succeeded, failed or returned a web page to open. Unlike CardRemove, the phone, code, taxi id
 * and order id all travel as query parameters, and the URI goes to getQuery as a string with no
 * JSON body or config. onParse reads the "pay_order" object. onError sets mTimeOut so that a later
 * onParse goes straight to HTTP_TIMEOUT.
 */
package org.ta.easy.queries.payment;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PayOrder extends OkAsyncQuery
{
    public PayOrder(int orderId, String nonce, OnPayListener listener)
    {
        this.mListener = listener;
        final TaxiService taxiService = TaxiService.getInstance();
        final Uri.Builder builder = taxiService.getServiceUri().appendQueryParameter("command", "pay_order").appendQueryParameter("phone", Customer.getInstance().getPhone()).appendQueryParameter("code", Customer.getInstance().getCode()).appendQueryParameter("id_taxi", String.valueOf(taxiService.getId())).appendQueryParameter("id_order", String.valueOf(orderId));
        // The nonce is optional; a null one just leaves the parameter off the URI.
        if (nonce != null)
        {
            builder.appendQueryParameter("nonce", nonce);
        }
        getQuery(builder.build().toString());
    }

    @Override
    protected void onParse(ResponseBody body, String data, String request, int id)
    {

        if (mTimeOut || data == null)
        {
            if (mListener != null)
            {
                mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
            return;
        }

        try
        {
            JSONObject payOrder = new JSONObject(data).getJSONObject("pay_order");
            int status = payOrder.optInt("status", 0);
            int error = payOrder.optInt("error", 0);
            // "evaluate" defaults to true when absent and is passed through onSuccess unchanged.
            boolean evaluate = payOrder.optBoolean("evaluate", true);
            String url = payOrder.optString("url", "");

            if (mListener != null)
            {
                // Either an explicit status of 1 or a non-empty url counts as success, so status 0
                // with a url still succeeds. Both callbacks then fire in this order, and with
                // status 1 and no url, onWeb receives the empty-string default.
                if (status == 1 || (url != null && !url.isEmpty()))
                {
                    mListener.onSuccess(evaluate);
                    mListener.onWeb(url);
                } else
                {
                    // Reached only when status is not 1 and the url is empty; the "error" code, 0
                    // when missing, picks the ServerFails value.
                    mListener.onError(ServerFails.getWhichOne(error));
                }
            }

        } catch (JSONException e)
        {
            // JSON that does not parse or lacks "pay_order" becomes SERVER_ERROR.
            if (mListener != null)
            {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }

    }

    @Override
    public void onError(IOException err, int id)
    {
        // The flag is recorded before the listener is notified, so any parse callback that follows
        // is treated as a timeout.
        mTimeOut = true;
        if (mListener != null)
        {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    private boolean mTimeOut = false;
    private OnPayListener mListener;

    public interface OnPayListener
    {
        void onError(ServerFails err);

        void onSuccess(boolean evaluate);

        void onWeb(String url);
    }
}
