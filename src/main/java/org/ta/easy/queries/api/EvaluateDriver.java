/*
 * Sends a driver rating for an order to the taxi service and returns the server's status, error
 * and comment to an OnEvaluateOrderListener. The constructor combines the client's phone and code
 * from Options with the rating, comment and order id from an Evaluate, then passes the URL to
 * getQuery. onParse reads the rate object of the reply. onError sets mTimeOut so that a parse
 * which follows reports HTTP_TIMEOUT.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class EvaluateDriver extends OkAsyncQuery {

    private boolean mTimeOut = false;
    private OnEvaluateOrderListener mListener;

    public EvaluateDriver(Options options, EvaluateDriver.Evaluate evaluate, OnEvaluateOrderListener listener)
    {
        mListener = listener;

        String phone = options.getClient().getPhone();
        String code = options.getClient().getCode();

        final Uri.Builder uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "rate")
                .appendQueryParameter("phone", phone)
                .appendQueryParameter("code", code)
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("comment", evaluate.getComment())
                .appendQueryParameter("rate", String.valueOf(evaluate.getRate()))
                .appendQueryParameter("id_order", String.valueOf(evaluate.getOrderId()));

        getQuery(uri.build());
    }

    @Override
    protected void onParse(ResponseBody body, String rString, String contentType, int code)
    {
        if(!mTimeOut && rString != null)
        {
            try
            {
                // The rate object and its status, error, comment and inner rate must all be
                // present with the right type. Any miss throws, and the broad catch turns it into
                // SERVER_ERROR. The inner rate value is only checked and is not passed on.
                JSONObject json = new JSONObject(rString).getJSONObject("rate");
                int status = json.getInt("status");
                int error = json.getInt("error");
                String comment = json.getString("comment");
                json.getInt("rate");

                // Status and error are forwarded as received, so a reply with error 1 still
                // reaches onSuccess, and the listener has to inspect them.
                if (mListener != null)
                    mListener.onSuccess(status, error, comment);
            }
            catch(Exception e)
            {
                if(mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
        else if(mListener != null)
        {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
        }
    }

    @Override
    public void onError(IOException ex, int method) {
        mTimeOut = true;
        if (mListener != null)
        {
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    public interface OnEvaluateOrderListener{
        void onSuccess(int status, int error, String comment);
        void onError(ServerFails error);
    }

    public static class Evaluate
    {
        private  int _id;
        private  String _comment;
        private  int _rate;

        /**
         * Built this way, the order id stays 0. The id-only constructor instead leaves comment
         * null and rate 0 until the setters change them.
         */
        public Evaluate(String comment, int rate){
            _comment = comment;
            _rate = rate;
        }

        public Evaluate(int id) {
            _id = id;
        }

        public void setRate(int rate) { _rate = rate; }
        public int getRate() { return _rate; }
        public void setComment(String comment) { _comment = comment; }
        public String getComment() { return _comment; }

        public int getOrderId() { return _id; }
    }
}
