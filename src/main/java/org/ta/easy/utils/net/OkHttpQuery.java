package org.ta.easy.utils.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * To make a request using the OKHTTP library
 */
final class OkHttpQuery {
    private OkHttpClient mClient;

    OkHttpQuery(Config config) {
        mClient = new ClientConfig(config).getManualConfig(config);
    }

    OkHttpQuery() {
        this(new Config(Config.Timeout.SHORT));
    }

    OkHttpQuery(boolean retryConnection, Config.Timeout timeout) {
        this(new Config(retryConnection, timeout));
    }

    OkHttpQuery(boolean retryConnection, int connectTimeout, int writeTimeout, int readTimeout) {
        this(new Config(retryConnection, connectTimeout, writeTimeout, readTimeout));
    }

    /**
     * The dispatcher belongs to this client and runs every asynchronous call made through it.
     */
    Dispatcher getDispatcher() {
        return mClient.dispatcher();
    }

    /**
     * To execute an immediate request (synchronous)
     *
     * @param address takes as value the URL address of the server to call.
     * @param body    the body content can be simple or in multipart form.
     * @param headers parameters to send to the server manually
     * @param handler to launch a callback based on the server response.
     */
    void Query(String address, RequestBody body, Headers headers, Callback handler) {
        Request.Builder builder = new Request.Builder().url(address);

        // Without a body the builder stays a GET; with one it is always a POST.
        if (body != null) {
            builder.post(body);
        }

        // builder.headers replaces every header set so far; null or empty headers leave the
        // defaults.
        if (headers != null && headers.size() > 0) {
            builder.headers(headers);
        }

        Call call = mClient.newCall(builder.build());

        try {
            // execute blocks the calling thread. An IOException thrown inside onResponse is caught
            // too, so onFailure can follow onResponse for the same call.
            handler.onResponse(call, call.execute());
        } catch (IOException ex) {
            handler.onFailure(call, ex);
        }
    }

    /**
     * To execute a deferred request, with callback (asynchronous)
     *
     * @param address takes as value the URL address of the server to call.
     * @param body    the body content can be simple or in multipart form.
     * @param headers parameters to send to the server manually
     * @param handler to launch a callback based on the server response.
     */
    void AsyncQuery(String address, RequestBody body, Headers headers, Callback handler) {
        Request.Builder builder = new Request.Builder().url(address);

        if (body != null) {
            builder.post(body);
        }

        if (headers != null && headers.size() > 0) {
            builder.headers(headers);
        }

        Call call = mClient.newCall(builder.build());
        // enqueue returns at once; the handler runs later on a dispatcher thread, not the
        // caller's.
        call.enqueue(handler);
    }
}
