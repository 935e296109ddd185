/*
 * Holds the settings for one HTTP client: a retry flag, connect, write and read timeouts, and a
 * set of OkHttp interceptors. Constructors fill the timeouts either from the short or long presets
 * in ClientConfig or from explicit values. setInterceptors and its two helpers add interceptors
 * and return this for chaining. The package-private getters and getInterceptors are the read side;
 * getInterceptors copies the stored interceptors onto an OkHttpClient.Builder.
 */
package org.ta.easy.utils.net;

import java.util.HashSet;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class Config {
    private boolean mRetryConnection = false;
    /**
     * Initializers run before any constructor body, and every constructor assigns all three
     * timeouts, so these short defaults are always overwritten.
     */
    private int mConnectTimeout = ClientConfig.CONNECT_TIMEOUT_SHORT;
    private int mWriteTimeout = ClientConfig.WRITE_TIMEOUT_SHORT;
    private int mReadTimeout = ClientConfig.READ_TIMEOUT_SHORT;

    public enum Timeout {
        SHORT, LONG;

        public boolean isNormal() {
            return this == SHORT;
        }
    }

    /**
     * A HashSet drops a second add of an equal interceptor and keeps no insertion order, so the
     * order they reach the builder is unspecified.
     */
    private HashSet<Interceptor> mInterceptors = new HashSet<Interceptor>();

    /**
     * @param timeout selects the short or the long set of timeouts
     */
    public Config(Timeout timeout) {
        mConnectTimeout = timeout.isNormal() ? ClientConfig.CONNECT_TIMEOUT_SHORT : ClientConfig.CONNECT_TIMEOUT_LONG;
        mWriteTimeout = timeout.isNormal() ? ClientConfig.WRITE_TIMEOUT_SHORT : ClientConfig.WRITE_TIMEOUT_LONG;
        mReadTimeout = timeout.isNormal() ? ClientConfig.READ_TIMEOUT_SHORT : ClientConfig.READ_TIMEOUT_LONG;
    }

    public Config(boolean retryConnection, int mConnectTimeout, int mWriteTimeout, int mReadTimeout) {
        this.mConnectTimeout = mConnectTimeout;
        this.mWriteTimeout = mWriteTimeout;
        this.mReadTimeout = mReadTimeout;
        this.mRetryConnection = retryConnection;
    }

    /**
     * @param timeout selects the short or the long set of timeouts
     */
    public Config(boolean retryConnection, Timeout timeout) {
        this(timeout);
        this.mRetryConnection = retryConnection;
    }

    public Config(boolean retryConnection) {
        this(Timeout.SHORT);
        this.mRetryConnection = retryConnection;
    }

    boolean isRetryConnection() {
        return this.mRetryConnection;
    }

    int getConnectTimeout() {
        return this.mConnectTimeout;
    }

    int getReadTimeout() {
        return this.mReadTimeout;
    }

    int getWriteTimeout() {
        return this.mWriteTimeout;
    }

    public Config setInterceptors(Interceptor mInterceptors) {
        this.mInterceptors.add(mInterceptors);
        return this;
    }

    @Deprecated
    public Config setGzipInterceptor() {
        setInterceptors(new ClientConfig.GzipRequestInterceptor());
        return this;
    }

    public Config setLoggingInterceptor() {
        // The later setLevel call replaces the earlier one, so the level left in effect is BODY.
        setInterceptors(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC).setLevel(HttpLoggingInterceptor.Level.BODY));
        return this;
    }

    /**
     * Returns nothing; null entries, which setInterceptors accepts, are skipped, and an empty set
     * leaves the builder untouched.
     */
    void getInterceptors(OkHttpClient.Builder builder) {
        if (mInterceptors.isEmpty()) {
            return;
        }

        for (Interceptor interceptor : mInterceptors) {
            if (interceptor == null)
                continue;

            builder.addInterceptor(interceptor);
        }
    }
}
