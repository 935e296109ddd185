/*
 * Looks up the service points nearest to a map position and tells an OnPointMapListener whether
 * any were found. The constructor takes the service and client from Options, and doStart builds
 * the nearest URL and calls getQuery. Besides the result listener, an optional OnFinallyQuery gets
 * onFinish once on each parse or error path handled here. onError sets mTimeOut so that a later
 * parse also ends as HTTP_TIMEOUT.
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
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class InfoPoint extends OkAsyncQuery
{
    private boolean mTimeOut = false;
    private OnFinallyQuery mFinallyListener;
    private OnPointMapListener mListener;

    public interface OnPointMapListener
    {
        void onPointsFound(List<ModelPoint> points);
        void onPointsEmpty();
        void onError(ServerFails error);
    }

    public InfoPoint(Options options, LatLng myPosition, OnPointMapListener listener, OnFinallyQuery finallyListener)
    {
        mFinallyListener = finallyListener;
        mListener = listener;

        doStart(options.getService(), options.getClient(), myPosition);
    }

    /**
     * position must be non-null, because its latitude and longitude are read directly; unlike
     * InfoCars, there is no null check.
     */
    private void doStart(TaxiService service, Customer client, LatLng position)
    {
        final Uri.Builder uri = service.getServiceUri()
                                               .appendQueryParameter("command", "nearest")
                                               .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                                               .appendQueryParameter("phone", client.getPhone())
                                               .appendQueryParameter("code", client.getCode())
                                               .appendQueryParameter("lat", String.valueOf(position.latitude))
                                               .appendQueryParameter("lng", String.valueOf(position.longitude));
        getQuery(uri.build());
    }

    @Override
    protected void onParse(ResponseBody body, String rString, String contentType, int code) {
        if(!mTimeOut && rString != null)
        {
            try
            {
                List<ModelPoint> list = new ArrayList<>();
                JSONObject json = new JSONObject(rString);
                // A missing, null or empty nearest array leads to onPointsEmpty rather than an
                // error. Only malformed JSON reports SERVER_ERROR.
                if(json.has("nearest") && !json.isNull("nearest"))
                {
                    JSONArray array = json.getJSONArray("nearest");

                    if(array.length() > 0)
                    {
                        for(int i = 0; i < array.length(); i++)
                        {
                            JSONObject obj = array.getJSONObject(i);
                            list.add(new ModelPoint(obj));
                        }
                    }
                }

                if(mListener != null)
                {
                    if(!list.isEmpty())
                        mListener.onPointsFound(list);
                    else
                        mListener.onPointsEmpty();
                }
            }
            catch (JSONException e)
            {
                if(mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }
            finally
            {
                // On the parse path, onFinish runs after the result listener, and the finally
                // block still calls it if that listener throws.
                if(mFinallyListener != null)
                    mFinallyListener.onFinish();
            }
        }
        else
        {
            // On the timeout path the order is reversed: onFinish runs before the error is
            // reported, as it also does in onError.
            if(mFinallyListener != null)
                mFinallyListener.onFinish();

            if(mListener != null)
                mListener.onError(ServerFails.HTTP_TIMEOUT);
        }
    }

    @Override
    protected void onError(IOException ex, int method)
    {
        mTimeOut = true;
        if(mFinallyListener != null)
            mFinallyListener.onFinish();

        if(mListener != null)
            mListener.onError(ServerFails.HTTP_TIMEOUT);
    }
}
