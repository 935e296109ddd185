package org.ta.easy.utils.net;

import android.net.Uri;

import okhttp3.RequestBody;

/**
 * Use OkHttp to get data from the Internet. The requests are asynchronous. A message
 * is returned through object method call.
 */
public abstract class OkAsyncQuery extends OkMethods {

    /**
     * This is replaced by every getQuery(String, Config) call. getStopImmediate therefore stops
     * only the client of the latest query.
     */
    private OkHttpQuery mOkHttpQuery;

    protected OkAsyncQuery() {
        mOkHttpQuery = new OkHttpQuery();
    }

    protected void getQuery(Uri address) {
        getQuery(address.toString());
    }

    protected void getQuery(String address) {
        getQuery(address, new Config(Config.Timeout.SHORT));
    }

    protected void getQuery(Uri address, boolean retryConnection, int connectTimeout) {
        // One value serves as connect, write and read timeout.
        getQuery(address.toString(), new Config(retryConnection, connectTimeout, connectTimeout, connectTimeout));
    }

    protected void getQuery(String address, boolean retryConnection) {
        getQuery(address, new Config(retryConnection));
    }

    protected void getQuery(Uri address, Config config) {
        getQuery(address.toString(), config);
    }

    protected void getQuery(String address, Config config) {

        mOkHttpQuery = new OkHttpQuery(config);

        // A multipart builder takes priority over getBody(). If both are null, the request goes
        // out without a body.
        RequestBody body = getMultipartBody() == null ? getBody() : getMultipartBody().build();

        async(address, mOkHttpQuery, body);
    }

    public void getStopImmediate() {
        if (mOkHttpQuery != null) {
            // Running tasks finish, but the executor takes no new ones, so later enqueues on this
            // client cannot run.
            mOkHttpQuery.getDispatcher().executorService().shutdown();
        }
    }

    /**
     * Asynchronous calls
     *
     * @param address     takes as value the URL address of the server to call.
     * @param okHttpQuery an instance created from the OkHttpQuery class.
     * @param body        the body content can be simple or in multipart form.
     */
    private void async(String address, OkHttpQuery okHttpQuery, RequestBody body) {
        try {
            // Passing this as the callback requires OkMethods to implement Callback.
            okHttpQuery.AsyncQuery(address, body, getHeaders(), this);
        } catch (OutOfMemoryError e) {
            System.out.println("UUUUPS! Memory goodbye, see you soon.");
        }
    }

    /**
     * Synchronous calls
     *
     * @param address     takes as value the URL address of the server to call.
     * @param okHttpQuery an instance created from the OkHttpQuery class.
     * @param body        the body content can be simple or in multipart form.
     */
    private void sync(String address, OkHttpQuery okHttpQuery, RequestBody body) {
        try {
            okHttpQuery.Query(address, body, getHeaders(), this);
        } catch (OutOfMemoryError e) {
            System.out.println("UUUUPS! Memory goodbye, see you soon.");
        }
    }


    public interface OnFinallyQuery {
        void onFinish();
    }
}
