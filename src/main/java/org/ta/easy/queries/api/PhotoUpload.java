/*
 * Uploads an image file to the service with the load_photo command under the client's phone and
 * code, using the short timeout. Each upload gets a random UUID as its file name and is attached
 * under the photo field before getQuery sends the request.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PhotoUpload extends OkAsyncQuery {

    public PhotoUpload(Options options, File imageFile) {
        String fileName = UUID.randomUUID().toString();
        addImageFile("photo", fileName, imageFile);
        Uri uri = options.getService().getServiceUri()
                .appendQueryParameter("command", "load_photo")
                .appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
                .appendQueryParameter("phone", options.getClient().getPhone())
                .appendQueryParameter("code", options.getClient().getCode())
                .build();
        getQuery(uri, new Config(Config.Timeout.SHORT));
    }

    @Override
    protected void onError(IOException e, int responseCode) {
        if (e != null) {
            e.fillInStackTrace();
        }
    }

    @Override
    protected void onParse(ResponseBody responseBody, String result, String headerResponse, int responseCode) {
        //not need
    }

}
