/*
 * Loads the client's trip history, for all orders or for one order id, and returns it as History
 * objects together with the distinct Drivers that served those trips. Both constructors build a
 * HistoryInstance from the shared TaxiService and Customer. init then either reports an empty
 * setup or builds the get_history_list URL and calls getQuery. Replies go through onParse to
 * getJsonParse, which maps each entry's route, track, tariffs and car data. onError sets mTimeOut
 * so that any later parse reports HTTP_TIMEOUT.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.History;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class HistoryList extends OkAsyncQuery
{
    private boolean mTimeOut = false;
    private OnHistoryListListener mListener;

    public interface OnHistoryListListener
    {
        void onSuccess(List<History> list, List<Driver> driverList);
        void withoutHistory();
        void onError(ServerFails error);
    }

    /**
     * The order id is sent as id_order so the server returns only that order. -1 is the value
     * HistoryInstance treats as no order, so passing -1 here behaves like the list constructor.
     */
    public HistoryList(final int orderId, OnHistoryListListener listener)
    {
        mListener = listener;

        final HistoryInstance instance = new HistoryInstance(TaxiService.getInstance(),
                Customer.getInstance(), orderId);

        init(instance);
    }

    public HistoryList(OnHistoryListListener listener)
    {
        mListener = listener;

        final HistoryInstance instance = new HistoryInstance(TaxiService.getInstance(),
                Customer.getInstance());

        init(instance);
    }

    private void init(final HistoryInstance options)
    {
        // isEmpty is true only when the URL, taxi id, phone and code are all unset, so one filled
        // field is enough to send the request. When it is true, nothing is sent and the listener
        // gets withoutHistory followed by onError(SERVER_ERROR).
        if(options.isEmpty())
        {
            if(mListener != null)
            {
                mListener.withoutHistory();
                mListener.onError(ServerFails.SERVER_ERROR);
            }
        }
        else
        {
            final Uri.Builder uri = options.getService().getServiceUri()
                    .appendQueryParameter("command", "get_history_list")
                    .appendQueryParameter("id_taxi", String.valueOf(options.getTaxiId()))
                    .appendQueryParameter("phone", options.getPhone())
                    .appendQueryParameter("code", options.getCode());

            if(options.isByOrder())
                uri.appendQueryParameter("id_order", String.valueOf(options.getOrderId()));

            getQuery(uri.build().toString(), true);
        }
    }

    @Override
    protected void onParse(ResponseBody body, String rString, String contentType, int code) {
        getJsonParse(rString);
    }

    @Override
    public void onError(IOException ex, int method) {
        // Unlike CodeAuthorization, a network failure here is reported as HTTP_TIMEOUT, the same
        // code used when a parse follows the failure.
        mTimeOut = true;
        if (mListener != null)
            mListener.onError(ServerFails.HTTP_TIMEOUT);
    }

    private void getJsonParse(String rString)
    {
        if(!mTimeOut && rString != null)
        {
            List<History> hList = new ArrayList<>();
            LinkedHashMap<Integer, Driver> driverMap = new LinkedHashMap<>();

            try
            {
                JSONObject json = new JSONObject(rString);
                // If get_history_list is missing or null, the code skips to onSuccess with two
                // empty lists. An empty array, or a value that is not an array, instead calls
                // withoutHistory and returns without onSuccess.
                if(json.has("get_history_list") && !json.isNull("get_history_list"))
                {
                    JSONArray list = json.optJSONArray("get_history_list");
                    if(list != null && list.length() > 0)
                    {
                        for(int i = 0; i < list.length(); i++)
                        {
                            JSONObject obj = list.getJSONObject(i);

                            // id, general_time, waiting_time, distance, time_driver_wait and
                            // car_type are required, and any one of them missing makes the whole
                            // response a SERVER_ERROR. id_car defaults to 0 and the text fields
                            // default to empty strings.
                            int id = obj.getInt("id");
                            int id_car = obj.optInt("id_car", 0);
                            String date = obj.optString("date");
                            String time = obj.optString("time");
                            long general_time = obj.getLong("general_time");
                            long waiting_time = obj.getLong("waiting_time");

                            List<AddressPush> routeList = new ArrayList<>();
                            // isNull is also true for an absent key, so an entry without a route
                            // gets an empty route list.
                            if(obj.isNull("route") == false)
                            {
                                JSONArray route = obj.getJSONArray("route");
                                for(int j = 0; j < route.length(); j++)
                                {
                                    JSONObject routeJson = route.getJSONObject(j);
                                    String city = routeJson.optString("city");
                                    String street = routeJson.optString("street");
                                    String home = routeJson.optString("home");
                                    String entrance = routeJson.optString("entrance");
                                    // Coordinates are read as strings and then parsed, so both
                                    // "50.4" and 50.4 give 50.4. A missing or null value gives
                                    // 0.0.
                                    double lat = routeJson.has("lat") && routeJson.isNull("lat") == false ?
                                            Double.valueOf(routeJson.optString("lat", "0.0")): 0.0;
                                    double lng = routeJson.has("lng") && routeJson.isNull("lng") == false ?
                                            Double.valueOf(routeJson.optString("lng", "0.0")): 0.0;

                                    AddressPush address = new AddressPush(city, street, home, entrance, lat, lng);
                                    address.setDataType(2);
                                    routeList.add(address);
                                }
                            }

                            double distance = obj.getDouble("distance");
                            int time_driver_wait = obj.getInt("time_driver_wait");
                            String sum = obj.optString("price");
                            String num_car = obj.optString("gos_number");
                            String model_car = obj.optString("auto");
                            String surname = obj.optString("name");
                            String image_car = obj.optString("img_car");
                            String image_driver = obj.optString("img_driver");
                            String color = obj.optString("color");

                            List<LatLng> trackList = new ArrayList<>();
                            // The track is an object whose coords array holds points with lat and
                            // lon string values, lon here against lng in the route. A missing
                            // track or missing coords leaves the list empty.
                            if(!obj.isNull("track"))
                            {
                                JSONObject track = obj.getJSONObject("track");

                                if (!track.isNull("coords"))
                                {
                                    JSONArray trackCoords = track.getJSONArray("coords");

                                    for (int a = 0; a < trackCoords.length(); a++)
                                    {
                                        JSONObject point = trackCoords.getJSONObject(a);
                                        double lat = Double.parseDouble(point.getString("lat"));
                                        double lng = Double.parseDouble(point.getString("lon"));
                                        trackList.add(new LatLng(lat, lng));
                                    }
                                }
                            }

                            List<Integer> tariffs = new ArrayList<>();
                            // Entries that are not numbers become -1, so an array [1,"x",3] gives
                            // the tariffs 1, -1, 3.
                            if(!obj.isNull("add_tariffs"))
                            {
                                JSONArray array = obj.getJSONArray("add_tariffs");
                                for(int j = 0; j < array.length(); j++)
                                    tariffs.add(array.optInt(j, -1));
                            }
                            int type_car = obj.getInt("car_type");

                            hList.add(new History(id,
                                    date,
                                    time,
                                    general_time,
                                    waiting_time,
                                    routeList,
                                    distance,
                                    time_driver_wait,
                                    sum,
                                    num_car,
                                    color,
                                    model_car,
                                    surname,
                                    image_car,
                                    image_driver,
                                    trackList,
                                    tariffs,
                                    type_car));

                            // Drivers are keyed by id_car, so a car that served several trips
                            // yields one Driver. For id_car 5, 7, 5 the list holds 5 then 7, and
                            // car 5 is built from its last entry, because put replaces the value
                            // but keeps the first position. Entries with id_car 0 or no id_car add
                            // no driver.
                            if(id_car > 0)
                                driverMap.put(id_car, new Driver(id_car, obj));
                        }
                    }
                    else if(mListener != null)
                    {
                        // When mListener is null this branch is skipped and the code falls through
                        // to the onSuccess check, which then also does nothing.
                        mListener.withoutHistory();
                        return;
                    }
                }

                if(mListener != null)
                    mListener.onSuccess(hList, new ArrayList<>(driverMap.values()));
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

    /**
     * Holds the request inputs, read once from the service and the customer, with -1 in _id_taxi
     * and _id_order marking an unset value. As a non-static inner class, each instance keeps a
     * reference to its HistoryList.
     */
    public class HistoryInstance
    {
        private TaxiService _service;
        private String _url;
        private int _id_taxi = -1;
        private String _phone;
        private String _code;
        private int _id_order = -1;

        HistoryInstance(TaxiService service, Customer customer)
        {
            _service = service;
            // _url only feeds isEmpty and getUrl; the request itself is built from
            // service.getServiceUri().
            _url = service.getUrlString();
            _id_taxi = service.getId();
            _phone = customer.getPhone();
            _code = customer.getCode();
        }

        HistoryInstance(TaxiService service, Customer customer, final int orderId)
        {
            this(service, customer);
            _id_order = orderId;
        }

        public TaxiService getService() { return _service; }
        public String getUrl() { return _url; }
        int getTaxiId() { return _id_taxi; }
        public String getPhone() { return _phone; }
        public String getCode() { return _code; }
        public int getOrderId() { return _id_order; }

        boolean isByOrder() { return _id_order != -1; }

        public boolean isEmpty()
        {
            return (_url == null || _url.isEmpty()) && _id_taxi == -1 &&
                   (_phone == null || _phone.isEmpty()) && (_code == null || _code.isEmpty());
        }
    }
}
