/*
 * Sends a taxi order to the service, or cancels one, and reports the server's reply through a
 * listener. The first constructor stores a create listener and issues new_order. The second stores
 * a cancel listener and issues cancel_order, so each instance assigns only one of the two listener
 * fields. onParse reads the JSON reply and picks the create or cancel path by which key is
 * present. onError marks the instance as timed out and reports SERVER_ERROR to whichever listener
 * is set.
 */
package org.ta.easy.queries.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.BuildAddressQuery;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

public class OrderQuery extends OkAsyncQuery {

    /**
     * Assigned only by the create constructor, so it stays null on a cancel instance.
     */
    private OnCreateOrderListener mOrderListener;

    public interface OnCreateOrderListener {

        void onSuccess(int orderId);

        void onError(ServerFails failsApi);

    }

    private OnCancelOrderListener mCancelListener;

    public interface OnCancelOrderListener {

        void onSuccess();

        void onError(ServerFails failsApi);

    }

    /**
     * Set by onError; once it is true, onParse no longer reads a body.
     */
    private boolean mTimeOut = false;

    public OrderQuery(Context context, Options options, double propositionValue, String message,
                      boolean isRequestInvoice, OnCreateOrderListener listener) {
        mOrderListener = listener;
        // The car type falls back in two steps: the first service tariff's car type, then a
        // non-empty car type chosen on the order overrides it; with neither, an empty string is
        // sent.
        String carType = new String();
        final List<TaxiServiceTariffs.Tariff> tariffs = options.getService().getTariffsList();
        if (tariffs.size() > 0) {
            carType = tariffs.get(0).getCarType();
        }
        final boolean isUseBonus = options.getOrder().isUseBonus();
        // Booleans go out as 1 or 0, so bonus use turned on gives use_bonuses=1.
        final int bonus = (isUseBonus ? 1 : 0);
        if (options.getOrder().getTariffCar() != null && !options.getOrder().getTariffCar().isEmpty()) {
            carType = options.getOrder().getTariffCar();
        }
        int requestInvoice = (isRequestInvoice ? 1 : 0);
        // getServiceUri yields a builder for the service endpoint; onGetBuild appends the
        // remaining order fields and returns the finished URL string.
        Uri.Builder builder = options.getService().getServiceUri().appendQueryParameter("command", "new_order");
        String url = onGetBuild(context, options, builder, carType, message, propositionValue, bonus, requestInvoice);
        // Order creation uses the long timeout config, while the cancel request uses getQuery's
        // default.
        getQuery(url, new Config(Config.Timeout.LONG));
    }

    public OrderQuery(Options options, int orderID, OnCancelOrderListener listener) {
        mCancelListener = listener;
        // Identity here comes from options.getClient(), whereas a new order takes phone and code
        // from the Customer singleton in onGetBuild.
        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "cancel_order")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("id_order", String.valueOf(orderID))
                .build();
        getQuery(uri);
    }

    @Override
    protected void onParse(ResponseBody responseBody, String result, String headerResponse, int responseCode) {
        // After a null body or an earlier onError, parsing is skipped, and only a create listener
        // is told HTTP_TIMEOUT.
        if (!mTimeOut && (result != null)) {
            try {
                JSONObject data = new JSONObject(result);
                JSONObject objOrder = data.optJSONObject("new_order");
                boolean isCancelCall = false;
                // A create response is keyed "new_order". If that key is absent, the body is read
                // as a cancel response under "cancel_order"; a body with neither is a SERVER_ERROR.
                if (objOrder == null) {
                    isCancelCall = true;
                }
                if (isCancelCall) {
                    objOrder = data.getJSONObject("cancel_order");
                }
                int error = objOrder.optInt("error", 0);
                int status = objOrder.optInt("status", 1);
                // A missing status counts as 1 and a missing error as 0, so {"status":1} succeeds
                // while {"status":-1,"error":3} fails and passes code 3 to
                // ServerFails.getWhichOne.
                boolean isSuccess = (status == 1) && (objOrder.optInt("error", 0) == 0);
                if (isCancelCall) {
                    if (isSuccess && mCancelListener != null) {
                        mCancelListener.onSuccess();
                    } else {
                        if (mCancelListener != null) {
                            mCancelListener.onError(ServerFails.getWhichOne(error));
                        }
                    }
                } else {
                    if (isSuccess) {
                        // getString throws if id_order is absent, which ends in the SERVER_ERROR
                        // branch; an empty id is delivered as 0, and "42" gives 42.
                        String orderID = objOrder.getString("id_order");
                        int currentOrderID = orderID == null || orderID.isEmpty() ? 0 : Integer.parseInt(orderID);
                        if (mOrderListener != null) {
                            mOrderListener.onSuccess(currentOrderID);
                        }
                    } else {
                        if (mOrderListener != null) {
                            mOrderListener.onError(ServerFails.getWhichOne(error));
                        }
                    }
                }
            } catch (JSONException e) {
                // A parse failure goes to whichever listener this instance holds, with the create
                // listener checked first.
                Log.e(TAG, e.toString());
                if (mOrderListener != null) {
                    mOrderListener.onError(ServerFails.SERVER_ERROR);
                } else if (mCancelListener != null) {
                    mCancelListener.onError(ServerFails.SERVER_ERROR);
                }
            }
        } else {
            if (mOrderListener != null) {
                mOrderListener.onError(ServerFails.HTTP_TIMEOUT);
            }
        }
    }

    @Override
    public void onError(IOException e, int responseCode) {
        // Setting the flag makes any later onParse call skip the body.
        mTimeOut = true;
        if (mOrderListener != null) {
            mOrderListener.onError(ServerFails.SERVER_ERROR);
        } else if (mCancelListener != null) {
            mCancelListener.onError(ServerFails.SERVER_ERROR);
        }
    }

    /**
     * Appends the order fields to builder and returns the URL as a string, with extra tariffs and
     * address points appended by hand; isUseBonus and isRequestInvoice arrive already as 1 or 0.
     */
    private String onGetBuild(Context context, Options options, Uri.Builder builder, String carType,
                              String message, double proposedPrice, int isUseBonus, int isRequestInvoice) {
        builder.appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", Customer.getInstance().getPhone())
                .appendQueryParameter("code", Customer.getInstance().getCode());
        // Only positive prices are sent, with two decimals and a decimal point: 150.5 gives
        // "150.50".
        if (proposedPrice > 0) {
            builder.appendQueryParameter("propose_price", String.format(Locale.US, "%.2f", proposedPrice));
        }
        builder.appendQueryParameter("car_type", carType)
                .appendQueryParameter("request_invoice", String.valueOf(isRequestInvoice))
                .appendQueryParameter("message", message)
                .appendQueryParameter("use_bonuses", String.valueOf(isUseBonus))
                .appendQueryParameter("device_type", "-1");
        // Payment types map to pay_type 0 for cash, 1 for cashless and 2 for card; any other value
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
        int carId = options.getOrder().getIdCar();
        // id_car is sent only for a positive id, so an id of 0 or below leaves it out.
        if (carId > 0) {
            builder.appendQueryParameter("id_car", String.valueOf(carId));
        }
        // advanced carries the pre-order time's string form and is added only for a pre-order.
        if (options.getOrder().getPreOrderTime().isPreOrder()) {
            builder.appendQueryParameter("advanced", options.getOrder().getPreOrderTime().toString());
        }

        // Extra tariffs are written onto the built string by hand, so the repeated name keeps its
        // brackets unencoded; ids 3 and 7 give "&add_tariff[]=3&add_tariff[]=7".
        StringBuilder buffer = new StringBuilder(builder.build().toString());
        for (Integer additionalId : options.getOrder().getTariffAdditional()) {
            buffer.append("&add_tariff[]=");
            buffer.append(additionalId);
        }

        final String query = buffer.toString();
        BuildAddressQuery addressQuery = new BuildAddressQuery();
        // The address points text comes from BuildAddressQuery, which also gets the service's
        // hand-address priority setting, and it is appended unchanged after everything else.
        String addressPoints = addressQuery.buildAddress(context, options.getOrder(), options.getService().getSettings().isUseHandAddressPriority());

        return query.concat(addressPoints);
    }
}
