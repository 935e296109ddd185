/*
 * Fetches a driver list from a fixed JSON address and hands it to an OnTripsDriverListener; the
 * Options argument is not read. onParse turns each element of get_drivers_list into a Driver.
 * onError marks mTimeOut so that any later parse reports HTTP_TIMEOUT.
 */
package org.ta.easy.queries.api;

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

@Deprecated
public class Drivers
        extends OkAsyncQuery
{
    private boolean mTimeOut = false;
    private OnTripsDriverListener mListener;

    public interface OnTripsDriverListener
    {
        void onSuccess(List<Driver> driverList);
        void onError(ServerFails error);
    }

    public Drivers(Options options, OnTripsDriverListener responseListener)
    {
        mListener = responseListener;

        String url = "http://service.example/taxi/client_app/drivers.json";
        getQuery(url);
    }

    @Override
    protected void onParse(ResponseBody body, String rString, String contentType, int code) {
        if(!mTimeOut && rString != null)
        {
            try
            {
                List<Driver> driverList = new ArrayList<>();
                JSONObject json = new JSONObject(rString);

                // A missing or null get_drivers_list, or an empty array, still ends in onSuccess
                // with an empty list. Only malformed JSON, such as a non-array value or a
                // non-object element, reports SERVER_ERROR.
                if(json.has("get_drivers_list") && !json.isNull("get_drivers_list"))
                {
                    JSONArray list = json.getJSONArray("get_drivers_list");

                    if(list != null && list.length() > 0)
                    {
                        for(int i = 0; i < list.length(); i++)
                            driverList.add(new Driver(list.getJSONObject(i)));
                    }
                }

                if(mListener != null)
                    mListener.onSuccess(driverList);
            }
            catch (JSONException e)
            {
                if(mListener != null){
                    mListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        }
        else if(mListener != null){
            mListener.onError(ServerFails.HTTP_TIMEOUT);
        }
    }

    @Override
    protected void onError(IOException ex, int method) {
        // Network failures report SERVER_ERROR, while a parse that runs after this flag is set
        // reports HTTP_TIMEOUT.
        mTimeOut = true;
        if(mListener != null){
            mListener.onError(ServerFails.SERVER_ERROR);
        }
    }
}
