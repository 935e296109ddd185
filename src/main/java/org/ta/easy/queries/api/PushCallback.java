/*
 * Reports a received push message back to the service as a callback_push request, and ignores both
 * the reply and any error. The request names the client by phone and code and carries the push
 * type. For type 1 it also sends the message's order id, with its order-inform type as id_sound.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PushCallback extends OkAsyncQuery {

    public PushCallback(TaxiService service, Customer customer, Message message) {
        Uri.Builder uri = service.getServiceUri()
                .appendQueryParameter("command", "callback_push")
                .appendQueryParameter("phone", customer.getPhone())
                .appendQueryParameter("code", customer.getCode())
                .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
                .appendQueryParameter("push_type", String.valueOf(message.getType()));
        if (message.getType() == 1) {
            uri.appendQueryParameter("id_order", String.valueOf(message.getOrderId()))
                    .appendQueryParameter("id_sound", String.valueOf(message.getTypeOrderInform()));
        }
        uri.build();
        // Uri.Builder's toString builds the URI, so the string holds every parameter added above.
        getQuery(uri.toString());
    }

    @Override
    protected void onParse(ResponseBody responseBody, String result, String headerResponse, int responseCode) {
        //not need
    }

    @Override
    protected void onError(IOException e, int responseCode) {
        //not need
    }

}
