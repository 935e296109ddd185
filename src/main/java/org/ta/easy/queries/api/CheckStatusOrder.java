/*
 * Asks the server for the status of one order and updates that same Order object in place. The
 * public constructor takes the service and client from their shared instances, and the private one
 * builds the request for the order's id and sends it. onParse applies the status, payment and fact
 * details, driver and route to the order, then reports the order and the status change. Callers
 * holding the Order see the new values directly. The listener never gets errors: an I/O failure
 * only sets mTimeOut, malformed JSON is dropped, and a timed-out or null response is logged.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.PaymentType;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CheckStatusOrder extends OkAsyncQuery {

    /**
     * When onRoute is sent, it comes before onSuccess, which comes before onStatusChange with isOk
     * true. A cancelled order whose id matches gets only onStatusChange with isOk false.
     */
    public interface OnStatusOrderListener {
        void onSuccess(Order order);
        void onRoute(List<LatLng> route);
        void onStatusChange(OrderStatus status, boolean isOk);
    }

    private static final String TAG = "checkStatusOrder";
    private OnStatusOrderListener mListener;
    /**
     * The order being tracked. It is changed in place, and for unpaid orders its id can be
     * replaced from unpaid_detail.
     */
    private Order mOrder;
    private boolean mTimeOut = false;

    private CheckStatusOrder(Options options, Order order) {
        this.mOrder = order;

        Uri result = options.getService().getServiceUri()
                .appendQueryParameter("command", "check_order_status")
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("id_order", String.valueOf(this.mOrder.getIdOrder()))
                .build();
        getQuery(result);
    }

    public CheckStatusOrder(Order order, OnStatusOrderListener listener) {
        this(new Options(TaxiService.getInstance(), Customer.getInstance()), order);
        mListener = listener;
    }

    @Override
    protected void onParse(ResponseBody responseBody, String response, String error, int sign_error) {
        JSONObject jo;

        if (!mTimeOut && response != null) {
            try {
                jo = new JSONObject(response).getJSONObject("check_order_status");

                String order_id = jo.getString("id_order");
                // An empty id_order becomes -1, so Integer.parseInt does not fail on it. A missing
                // id_order makes getString throw, which ends parsing silently.
                int received_order_id = Integer.parseInt(order_id == null || order_id.isEmpty() ? "-1" : order_id);

                // When the ids differ, the status and driver are left as they were, but the route,
                // the unpaid step and the final callbacks below still run on this order.
                if (mOrder.getIdOrder() == received_order_id) {
                    String order_status = jo.optString("order_status", "0");
                    // time_onpos is required: getInt throws when it is missing, even for statuses
                    // that never use it.
                    int time_onpos = jo.getInt("time_onpos");

                    mOrder.setStatus(OrderStatus.getByID(Integer.parseInt(order_status)));
                    // The driver is reset to an empty one on every matching response and only
                    // filled in below for a confirmed car.
                    mOrder.setDriverModel(new Driver());

                    // A cancelled status stops here, skipping the route and unpaid steps, and
                    // reports isOk false.
                    if (mOrder.getStatus().isCanceled()) {
                        if (mListener != null) { mListener.onStatusChange(mOrder.getStatus(), false); }
                        return;
                    }

                    if (mOrder.getStatus().isUnpaid()) {
                        if (!jo.isNull("id_car")) {
                            mOrder.setDriverModel(new Driver());
                        }

                        // pay_type 0, 1 and 2 map to cash, cashless and card; any other value
                        // falls back to cash.
                        switch (jo.getInt("pay_type")) {
                            case 0:
                                mOrder.setPaymentType(PaymentType.CASH);
                                break;
                            case 1:
                                mOrder.setPaymentType(PaymentType.CASHLESS);
                                break;
                            case 2:
                                mOrder.setPaymentType(PaymentType.PAY_CARD);
                                break;
                            default:
                                mOrder.setPaymentType(PaymentType.CASH);
                        }
                        mOrder.setDate(jo.getString("date"));
                        mOrder.setTime(jo.getString("time"));
                        mOrder.setTimeWaitFact(jo.getLong("time_wait_fact"));
                        mOrder.setPriceFact(jo.getDouble("price_fact"));
                        mOrder.setDistanceFact(jo.getDouble("distance_fact"));
                    }

                    // Driver data and arrival time are only taken once the car is confirmed and
                    // car_info is present and not null.
                    if ((mOrder.getStatus().isCarConfirmed()) && jo.has("car_info") && !jo.isNull("car_info")) {
                        JSONObject jo_car_info = jo.getJSONObject("car_info");
                        Driver driver = new Driver(jo_car_info);
                        mOrder.setTimeOnPost(time_onpos);
                        mOrder.setDriverModel(driver);
                    }
                }

                if (jo.has("route")) {
                    JSONArray routes = jo.getJSONArray("route");
                    List<LatLng> route = new ArrayList<>();
                    List<AddressPush> road = new ArrayList<>();
                    // Each route entry feeds both the map line and the order's road. lat and lng
                    // default to 0.0 when absent, while city and street are required.
                    for (int i = 0; i < routes.length(); i++) {
                        JSONObject obj = routes.getJSONObject(i);
                        double lat = Double.parseDouble(obj.optString("lat", "0.0"));
                        double lng = Double.parseDouble(obj.optString("lng", "0.0"));
                        route.add(new LatLng(lat, lng));
                        road.add(new AddressPush(obj.getString("city"), obj.getString("street"), lat, lng));
                    }

                    mOrder.setRoad(road);

                    if (mListener != null) { mListener.onRoute(route); }
                }

                // When present, unpaid_detail overrides the order's id, date, time and fact values
                // set above. It also replaces the road with just the from and to addresses.
                if (mOrder.getStatus().isUnpaid() && !jo.isNull("unpaid_detail")) {
                    JSONObject unpaid_detail = jo.optJSONObject("unpaid_detail");
                    mOrder = getUnpaid(mOrder, unpaid_detail);
                }

                if (mListener != null) { mListener.onSuccess(mOrder); }

                if (mListener != null) { mListener.onStatusChange(mOrder.getStatus(), true); }

            } catch (JSONException e) {
                // Malformed responses are ignored.
            }
        } else {
            Log.e(TAG, "UPS: HTTP_TIMEOUT");
        }
    }

    @Override
    public void onError(IOException e, int sign_error) { mTimeOut = true; }

    /**
     * Copies the unpaid summary onto the given order and returns that same order. A null object
     * leaves the order as it was, and a missing key throws back to the caller's catch.
     */
    private Order getUnpaid(Order order, JSONObject object) throws JSONException {
        if (object != null) {
            order.setIdOrder(object.getInt("id"));
            order.setDate(object.getString("date"));
            order.setTime(object.getString("time"));
            order.setGeneralTime(object.getLong("general_time"));
            order.setTimeWaitFact(object.getLong("waiting_time"));
            order.setDistanceFact(object.getDouble("distance"));
            order.setPriceFact(object.getDouble("price"));

            List<AddressPush> road = new ArrayList<>();
            road.add(new AddressPush(object.getString("address_from")));
            road.add(new AddressPush(object.getString("address_to")));
            order.setRoad(road);
        }

        return order;
    }
}
