/*
 * Holds what one query sends and turns OkHttp's answer into calls on the main thread. A subclass
 * calls addJSON, addImageFile or addHeaders, and code in this package reads them back through the
 * getters to build the request. The same object is then passed to OkHttp as the Callback, so
 * onFailure or onResponse runs on an OkHttp thread. Each of them posts the result to the main
 * looper, where the subclass's onParse or onError runs.
 */
package org.ta.easy.utils.net;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds what a query sends (JSON body, multipart file, headers) and hands the answer of the
 * server to the subclass on the main thread.
 */
public abstract class OkMethods implements Callback {

    /** Log tag of the query (read by subclasses). */
    protected final String TAG = getClass().getSimpleName();

    /**
     * Bound to the main looper when the object is created, so the posted onParse and onError calls
     * reach the UI thread whichever thread built the query.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RequestBody mBody;
    private MultipartBody.Builder mMultipartBody;
    private Headers mHeaders;

    protected abstract void onParse(ResponseBody body, String bodyText, String contentType, int httpCode);

    protected abstract void onError(IOException e, int code);

    protected void addJSON(JSONObject json) {
        // Each call replaces the previous body, so only the last JSON added is sent.
        mBody = RequestBody.create(ContentType.APPLICATION_JSON, json.toString());
    }

    protected void addImageFile(String partName, String fileName, File file) {
        // A new builder is created on each call, so only the last file added is kept, as a form
        // part of type image/jpeg.
        mMultipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(partName, fileName, RequestBody.create(ContentType.MEDIA_TYPE_IMAGE_JPEG, file));
    }

    protected void addHeaders(Headers.Builder builder) {
        mHeaders = builder.build();
    }

    RequestBody getBody() {
        return mBody;
    }

    MultipartBody.Builder getMultipartBody() {
        return mMultipartBody;
    }

    Headers getHeaders() {
        return mHeaders;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        // A code of 0 marks a failure that produced no HTTP status, such as a timeout or a refused
        // connection.
        mHandler.post(() -> onError(e, 0));
    }

    @Override
    public void onResponse(Call call, Response response) {
        final ResponseBody body = response.body();
        final int code = response.code();
        final String contentType = response.header("Content-Type");
        try {
            // The text is read fully here, on the OkHttp thread and before the finally block
            // closes the response. onParse therefore gets it as a String rather than having to
            // read the stream later.
            final String text = body == null ? null : body.string();
            mHandler.post(() -> onParse(body, text, contentType, code));
        } catch (final IOException e) {
            // A read that fails midway still reports the HTTP status the server sent, unlike
            // onFailure, which reports 0.
            mHandler.post(() -> onError(e, code));
        } finally {
            response.close();
        }
    }
}
