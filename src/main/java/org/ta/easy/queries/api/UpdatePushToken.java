/*
 * Sends the device push token to the taxi service held in Options, identifying the client by phone
 * and code. The request starts from the constructor. The response body is never read, and a
 * failure only sets mTimeOut.
 */
package org.ta.easy.queries.api;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.OkAsyncQuery;

public class UpdatePushToken extends OkAsyncQuery {

    private boolean mTimeOut = false;

    public UpdatePushToken(Options options, String pushToken) {
        getQuery(options.getService().getServiceUri()
                .appendQueryParameter("command", "set_push_token")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .appendQueryParameter("a_push_token", pushToken)
                .build());
    }

    @Override
    protected void onParse(ResponseBody body, String resp, String extra, int code) {
        // Nothing is parsed or reported, so callers get no confirmation that the token was stored.
        if (mTimeOut || resp == null)
            return;
    }

    @Override
    protected void onError(IOException e, int code) {
        mTimeOut = true;
    }
}
