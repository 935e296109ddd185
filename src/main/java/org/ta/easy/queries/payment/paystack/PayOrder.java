/*
 * Runs the "pay_order" command for Paystack and splits a successful reply two ways: a completed
 * payment, or one that still needs card entry, whose "data" object is wrapped in a
 * PaystackCustomParameter for the caller. The constructor is package-private, so orders are
 * started from inside this package, as PaystackHelper.initPay does. onError sets mTimeOut, and an
 * onParse that runs afterwards reports HTTP_TIMEOUT instead of reading the body.
 */
package org.ta.easy.queries.payment.paystack;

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

    PayOrder(int orderId, OnPayListener mListener)
    {
        this.mListener = mListener;
        final TaxiService taxiService = TaxiService.getInstance();
        final Uri.Builder builder = taxiService.getServiceUri().appendQueryParameter("command", "pay_order").appendQueryParameter("phone", Customer.getInstance().getPhone()).appendQueryParameter("code", Customer.getInstance().getCode()).appendQueryParameter("id_taxi", String.valueOf(taxiService.getId())).appendQueryParameter("id_order", String.valueOf(orderId));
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
            // With no listener the body is not parsed at all, because no one would receive the
            // result.
            if (mListener != null)
            {
                JSONObject payOrder = new JSONObject(data).getJSONObject("pay_order");
                int status = payOrder.optInt("status", 0);
                int error = payOrder.optInt("error", 0);
                boolean evaluate = payOrder.optBoolean("evaluate", true);
                if (status == 1)
                {
                    // "complete" defaults to false, so a status 1 reply without it is treated as
                    // needing a card and must then contain "data".
                    if (payOrder.optBoolean("complete", false))
                    {
                        mListener.onSuccess(evaluate);
                    } else
                    {
                        // getJSONObject throws if "data" is missing, which turns the reply into
                        // SERVER_ERROR instead of onCardEmpty.
                        JSONObject data_ = payOrder.getJSONObject("data");
                        mListener.onCardEmpty(new PaystackCustomParameter(data_));
                    }
                } else
                {
                    // Any status other than 1, including a missing one read as 0, maps "error"
                    // through ServerFails.getWhichOne.
                    mListener.onError(ServerFails.getWhichOne(error));
                }
            }

        } catch (JSONException e)
        {
            if (mListener != null)
            {
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }

    }

    @Override
    public void onError(IOException err, int id)
    {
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

        /**
         * Receives the access code, reference and authorization url from "data"; its token is
         * still empty at this point.
         */
        void onCardEmpty(PaystackCustomParameter parameters);

        void onSuccess(boolean evaluate);
    }
}
