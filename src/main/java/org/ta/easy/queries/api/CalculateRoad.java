/*
 * Asks the server to pre-calculate an order: cost, distance, duration, route line, bonus limits,
 * discount and proposed-price bounds. The constructor turns the order held in Options into query
 * parameters, appends the route points and extra tariff options as raw text, and sends the
 * request. The base class then calls onParse or onError. onParse fills a fresh Order with cost and
 * distance, passes the other values to the listener, and ends with onSuccess. The cost, distance
 * and route error callbacks do not stop parsing, so a listener can get one of them and still
 * receive onSuccess afterwards.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Order;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CalculateRoad extends OkAsyncQuery{

    /**
     * Within one response the calls come in this order: cost and distance errors, route error,
     * route list, bonus, propose price, then success. onError replaces whatever is left when the
     * JSON fails.
     */
    public interface OnCalculateCostListener {
        void onSuccess(Order order, double discountValue, boolean isDiscountPercent, boolean hasDuration, int durationDays, long durationHours, long durationMin);
        void onBonus(double min, double bonusAll, double max, double bonusUse);
        void onProposePrice(boolean allowed, double min, double max, double cost, double step);
        void onError(ServerFails error);
        void onRouteListUpdate(ArrayList<LatLng> route);
        void onRouteError();
        void onCostError();
        void onDistanceError();
    }

    private OnCalculateCostListener mListener;
    /**
     * Set by onError; once true, onParse reports HTTP_TIMEOUT instead of parsing.
     */
    private boolean mTimeOut = false;

    public CalculateRoad(Options options, OnCalculateCostListener listener) {
        mListener = listener;

        // The first tariff's car type is the fallback, and a non-empty tariff car on the order
        // overrides it. With no tariffs and no order tariff, car_type is sent empty.
        String car_type = "";
        int use_bonus = 0;

        if (options.getService().getTariffsList().size() > 0) {
            car_type = options.getService().getTariffsList().get(0).getCarType();
        }

        if (options.getOrder().isUseBonus()) {
            use_bonus = 1;
        }

        if (options.getOrder().getTariffCar() != null)
            if (!options.getOrder().getTariffCar().isEmpty())
                car_type = options.getOrder().getTariffCar();

        Uri.Builder builder = options.getService().getServiceUri()
                .appendQueryParameter("command", "pre_calculation")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("use_bonuses", String.valueOf(use_bonus))
                .appendQueryParameter("car_type", car_type);

        if (options.getOrder().getPreOrderTime().isPreOrder()) {
            builder.appendQueryParameter("advanced", options.getOrder().getPreOrderTime().toString());
        }

        // Payment types map to pay_type 0 for cash, 1 for cashless and 2 for card. Any other type
        // is sent as 0.
        switch (options.getOrder().getPaymentType()) {
            case CASH:
                builder.appendQueryParameter("pay_type", "0");
                break;
            case CASHLESS:
                builder.appendQueryParameter("pay_type", "1");
                break;
            case PAY_CARD:
                builder.appendQueryParameter("pay_type", "2");
                break;
            default:
                builder.appendQueryParameter("pay_type", "0");
                break;
        }

        // Points and extra tariffs are appended as text, not through the builder, so the point[]
        // and add_tariff[] names and the comma between coordinates reach the server unencoded. Two
        // points give &point[]=lat1,lng1&point[]=lat2,lng2.
        StringBuilder result = new StringBuilder(builder.build().toString());

        for (int i = 0; i < options.getOrder().getRoad().size(); i++) {
            result.append("&point[]=");
            result.append(options.getOrder().getRoad().get(i).getLatitude());
            result.append(",");
            result.append(options.getOrder().getRoad().get(i).getLongitude());
        }

        // Each additional tariff id is repeated as its own add_tariff[] entry. An empty set adds
        // nothing.
        for (Integer option : options.getOrder().getTariffAdditional()) {
            result.append("&add_tariff[]=");
            result.append(option);
        }

        getQuery(result.toString());
    }

    @Override
    protected void onParse(ResponseBody body, String response, String error, int code) {
        JSONObject jo;

        if (!mTimeOut && response != null) {
            try {
                Order order = new Order();

                jo = new JSONObject(response);
                JSONObject jo_pre_calculation = jo.getJSONObject("pre_calculation");

                double price = jo_pre_calculation.optDouble("sum", 0.0);
                // getString throws when distance is missing, which sends parsing to the
                // SERVER_ERROR branch. A JSON null can arrive here as the text "null", hence that
                // check below.
                String dist = jo_pre_calculation.getString("distance");

                // A zero or missing sum triggers onCostError, but the cost is still stored and
                // parsing goes on.
                if (price == 0.0) {
                    if (this.mListener != null) {
                        this.mListener.onCostError();
                    }
                }

                if (dist.equals("null") || dist.equals("")) {
                    if (this.mListener != null) {
                        this.mListener.onDistanceError();
                    }
                }

                boolean hasDuration = false;
                long dur = 0;
                int day = 0;
                long hours = 0;
                long minutes = 0;

                // Duration is only computed when a listener exists; otherwise all duration values
                // stay zero and hasDuration is false.
                if (jo_pre_calculation.has("duration") && this.mListener != null) {
                    dur = jo_pre_calculation.optLong("duration", 0);
                    hasDuration = (dur > 0);

                    if (hasDuration) {
                        // Seconds are split into whole days, leftover hours and leftover minutes.
                        // 93784 s gives toDays 1, toHours 26, so hours 26 - 24 = 2, and minutes
                        // 1563 - 26 * 60 = 3. The remaining 4 seconds are dropped.
                        day = (int) TimeUnit.SECONDS.toDays(dur);
                        long d = TimeUnit.SECONDS.toHours(dur);
                        hours = d - (day * 24);
                        minutes = TimeUnit.SECONDS.toMinutes(dur) - (TimeUnit.SECONDS.toHours(dur) * 60);
                    }
                }

                order.setDistance(dist);
                order.setCost(price);

                // getJSONArray throws when route is missing, so that case ends in onError. Only an
                // empty array reaches onRouteError.
                JSONArray routes = jo_pre_calculation.getJSONArray("route");

                Log.i(TAG, "ROUTE ARR " + routes);

                ArrayList<LatLng> routeList = new ArrayList<>();

                if (routes != null && routes.length() > 0) {
                    for (int i=0; i < routes.length(); i++) {
                        Log.i(TAG, "ROUTE: " + routes.getString(i));
                        // Each entry is a "lat,lng" string: the part before the first comma is the
                        // latitude and the part after it is the longitude.
                        LatLng one = new LatLng(Double.parseDouble(routes.getString(i).split(",")[0]), Double.parseDouble(routes.getString(i).split(",")[1]));
                        routeList.add(one);
                    }
                } else {
                    if (this.mListener != null) {
                        this.mListener.onRouteError();
                    }
                }

                if (this.mListener != null) {
                    // Sent after the route step every time, with an empty list when the route was
                    // empty.
                    this.mListener.onRouteListUpdate(routeList);
                }

                double bonus_all = jo_pre_calculation.optDouble("bonus_all", 0.0);
                double bonus_sum = jo_pre_calculation.optDouble("bonus_sum", 0.0);
                // The limits are read with getInt and stay 0 when bonus_limits or either key is
                // missing.
                int bonus_limit_min_sum = 0;
                int bonus_limit_max_sum = 0;

                if (jo_pre_calculation.has("bonus_limits")) {
                    JSONObject bonus_limits = jo_pre_calculation.getJSONObject("bonus_limits");
                    if (bonus_limits.has("min_sum"))
                        bonus_limit_min_sum = bonus_limits.getInt("min_sum");
                    if (bonus_limits.has("max_sum"))
                        bonus_limit_max_sum = bonus_limits.getInt("max_sum");
                }

                if (this.mListener != null) {
                    // The arguments go in the order min limit, total available bonus, max limit,
                    // bonus to use, to match onBonus.
                    this.mListener.onBonus(bonus_limit_min_sum, bonus_all, bonus_limit_max_sum, bonus_sum);
                }

                // -1 means no discount. When discount is present, both type and value are
                // required, and isDiscountPercent is true only for type 1.
                double discount_value = -1;
                int discount_type = 0;

                if (jo_pre_calculation.has("discount")) {
                    JSONObject discount = jo_pre_calculation.getJSONObject("discount");
                    discount_type = discount.getInt("type");
                    discount_value = discount.getDouble("value");
                }

                // onProposePrice fires only when the response has propose_price, and it passes the
                // calculated sum as the cost.
                if (jo_pre_calculation.has("propose_price")) {
                    JSONObject jo_propose_price = jo_pre_calculation.getJSONObject("propose_price");
                    boolean allowed = jo_propose_price.optBoolean("enabled", false);
                    double propose_step = jo_propose_price.optDouble("step", 0.0);
                    double propose_min = jo_propose_price.optDouble("min_limit", 0.0);
                    double propose_max = jo_propose_price.optDouble("max_limit", 0.0);

                    if (this.mListener != null) {
                        this.mListener.onProposePrice(allowed, propose_min, propose_max, price, propose_step);
                    }
                }

                if (this.mListener != null) {
                    this.mListener.onSuccess(order, discount_value, (discount_type == 1), hasDuration, day, hours, minutes);
                }

            } catch (JSONException e) {
                if (this.mListener != null) {
                    this.mListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        }else{
            if (this.mListener != null) {
                this.mListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    @Override
    public void onError(IOException e, int code) {
        // Marks the query as failed so that a later onParse reports HTTP_TIMEOUT. The I/O failure
        // itself reaches the listener as SERVER_ERROR.
        mTimeOut = true;
        if (this.mListener != null) {
            this.mListener.onError(ServerFails.SERVER_ERROR);
        }
    }
}
