/*
 * Asks the taxi service for current car positions, optionally near the client, and passes them as
 * Drivers to an OnCarPositionListener. The constructor builds the get_car_position URL from
 * Options and the optional position, then calls getQuery. onParse forwards the body to
 * getJsonParse. onError sets mTimeOut so that a later parse reports HTTP_TIMEOUT.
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
import org.ta.easy.instances.Driver;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class InfoCars extends OkAsyncQuery
{
    private boolean mTimeOut = false;
    private OnCarPositionListener mListener;

    public interface OnCarPositionListener
    {
        void onSuccess(List<Driver> drivers);
        void onError(ServerFails fail);
    }

    public InfoCars(Options options, LatLng myPosition, OnCarPositionListener listener)
    {
        mListener = listener;

        final Uri.Builder uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "get_car_position")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode());

        // With a null position, lat and lng are left out and the request is sent without them.
        if(myPosition != null)
        {
            uri.appendQueryParameter("lat", String.valueOf(myPosition.latitude))
                    .appendQueryParameter("lng", String.valueOf(myPosition.longitude));
        }
        getQuery(uri.build().toString(), true);
    }

    @Override
    protected void onParse(ResponseBody body, String rString, String contentType, int code) {
        getJsonParse(rString);
    }

    private void getJsonParse(String rString)
    {
        if(!mTimeOut && rString != null)
        {
            List<Driver> drivers = new ArrayList<>();

            try
            {
                JSONObject response = new JSONObject(rString);
                // get_car_position must be an array. A missing key throws and reports
                // SERVER_ERROR, while an empty array reaches onSuccess with an empty list.
                JSONArray car_position = response.getJSONArray("get_car_position");

                for(int i = 0; i < car_position.length(); i++)
                {
                    final JSONObject point = (JSONObject)car_position.get(i);
                    drivers.add(new Driver(point));
                }

                if(mListener != null)
                    mListener.onSuccess(drivers);
            }
            catch (JSONException e)
            {
                if(mListener != null)
                    mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
        else if(mListener != null)
            mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    @Override
    public void onError(IOException ex, int method) {
        // Both a network failure and a parse that runs after it report HTTP_TIMEOUT.
        mTimeOut = true;
        if(mListener != null)
            mListener.onError(ServerFails.HTTP_TIMEOUT);
    }
}
