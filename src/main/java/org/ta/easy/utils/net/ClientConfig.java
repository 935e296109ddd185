/*
 * Builds the OkHttp client that one query runs on, with connect, write and read timeouts and the
 * retry flag taken from the Config. When the "taxi.hosts" system property holds a parseable URL,
 * the first interceptor moves each request to that scheme, host and port and keeps its path and
 * query. The Config's own interceptors are added after it, so they see the rewritten URL.
 * GzipRequestInterceptor is a separate interceptor that compresses a request body on its way out.
 */
package org.ta.easy.utils.net;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

/**
 * Builds one OkHttp client per query from a Config. Timeouts are in seconds.
 */
class ClientConfig {

    static final int CONNECT_TIMEOUT_SHORT = 15;
    static final int WRITE_TIMEOUT_SHORT = 15;
    static final int READ_TIMEOUT_SHORT = 20;
    static final int CONNECT_TIMEOUT_LONG = 30;
    static final int WRITE_TIMEOUT_LONG = 30;
    static final int READ_TIMEOUT_LONG = 60;

    /**
     * Host setting: when the system property "taxi.hosts" holds a base URL (for example
     * http://127.0.0.1:8080), every request goes to it with its own path and query.
     */
    static final String HOSTS_PROPERTY = "taxi.hosts";

    ClientConfig(Config config) {
    }

    OkHttpClient getManualConfig(Config config) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .dispatcher(new Dispatcher())
                .connectTimeout(config.getConnectTimeout(), TimeUnit.SECONDS)
                .writeTimeout(config.getWriteTimeout(), TimeUnit.SECONDS)
                .readTimeout(config.getReadTimeout(), TimeUnit.SECONDS)
                .retryOnConnectionFailure(config.isRetryConnection());
        // An unset property falls back to the empty string, which HttpUrl.parse does not accept
        // and returns null for, so the rewrite interceptor is only added when a URL is configured.
        final HttpUrl hosts = HttpUrl.parse(System.getProperty(HOSTS_PROPERTY, ""));
        if (hosts != null) {
            builder.addInterceptor(chain -> {
                HttpUrl url = chain.request().url().newBuilder()
                        .scheme(hosts.scheme()).host(hosts.host()).port(hosts.port()).build();
                return chain.proceed(chain.request().newBuilder().url(url).build());
            });
        }
        // The Config adds its interceptors to the same builder, and OkHttp runs application
        // interceptors in the order they were added, so the host rewrite always runs first.
        config.getInterceptors(builder);
        return builder.build();
    }

    /**
     * Compresses the request body and marks it with Content-Encoding: gzip.
     */
    static class GzipRequestInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            // Requests with no body have nothing to compress, and a Content-Encoding that is
            // already set means the body is encoded, so both pass through unchanged.
            if (original.body() == null || original.header("Content-Encoding") != null) {
                return chain.proceed(original);
            }
            Request compressed = original.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(original.method(), gzip(original.body()))
                    .build();
            return chain.proceed(compressed);
        }

        private RequestBody gzip(final RequestBody body) {
            return new RequestBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    // The compressed size is only known once the body is written, so -1 tells
                    // OkHttp that the length is unknown.
                    return -1;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip sink flushes the deflater and writes the gzip trailer;
                    // without the close the server would get a truncated stream.
                    gzipSink.close();
                }
            };
        }
    }
}
