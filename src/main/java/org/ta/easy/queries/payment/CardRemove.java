/*
 * Asks the taxi service to clear the customer's saved card and reports the outcome through
 * OnCardRemoveListener. The constructor builds the "clear_card" command URI, attaches a JSON body
 * with the taxi id, phone and code, and passes both to getQuery with a short timeout config.
 * onParse reads the reply from its "clear_card" object. onError sets mTimeOut, so an onParse that
 * runs afterwards reports a timeout instead of parsing.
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
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CardRemove extends OkAsyncQuery
{

    public CardRemove(OnCardRemoveListener listener)
    {
        this.mListener = listener;
        final TaxiService taxiService = TaxiService.getInstance();
        final Uri.Builder builder = taxiService.getServiceUri().appendQueryParameter("command", "clear_card");
        try
        {
            // The credentials go in the JSON body, not the query string; if building the body
            // throws, the request is still sent without one.
            JSONObject object = new JSONObject().put("id_taxi", taxiService.getId()).put("phone", Customer.getInstance().getPhone()).put("code", Customer.getInstance().getCode());
            addJSON(object);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        getQuery(builder.build(), new Config(Config.Timeout.SHORT));
    }

    @Override
    protected void onParse(ResponseBody body, String data, String request, int id)
    {

        // Null data and an earlier transport error both map to HTTP_TIMEOUT.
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
            JSONObject clearCard = new JSONObject(data).getJSONObject("clear_card");
            // A missing "status" defaults to 0, so only an explicit 1 counts as success; any other
            // value is translated through ServerFails.getWhichOne using "error", which is 0 when
            // absent.
            int status = clearCard.optInt("status", 0);
            int error = clearCard.optInt("error", 0);

            if (mListener != null)
            {
                if (status == 1)
                {
                    mListener.onSuccess();
                } else
                {
                    mListener.onError(ServerFails.getWhichOne(error));
                }
            }

        } catch (JSONException e)
        {
            // Reached when data is not JSON or has no "clear_card" object.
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

    private OnCardRemoveListener mListener;

    public interface OnCardRemoveListener
    {
        void onError(ServerFails err);

        void onSuccess();
    }

    /**
     * Set only by onError and never reset, so after one transport error every later onParse on
     * this instance reports HTTP_TIMEOUT.
     */
    private boolean mTimeOut = false;
}
