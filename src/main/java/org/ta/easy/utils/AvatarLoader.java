/*
 * Loads an avatar bitmap with Glide into a given ImageView and saves each loaded bitmap to a file,
 * keeping its path in path. getAvatar loads from a URI, and setAvatar from an image picked through
 * an Intent, cropped to 300x300. Both submit the request and handle the result in this object's
 * listener callbacks, which post the view update to the main thread.
 */
package org.ta.easy.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import org.ta.easy.R;

import java.io.IOException;

public final class AvatarLoader extends ContextWrapper implements RequestListener<Bitmap> {

    private ImageView mImageView;
    private RequestManager mGlideRequestManager;
    private String path;

    public AvatarLoader(Context base, ImageView v) {
        super(base);
        this.mImageView = v;
        // Uses the application context, so requests are not tied to a screen's lifecycle.
        mGlideRequestManager = Glide.with(getApplicationContext());
    }

    public void getAvatar(Uri uri){
        if(mGlideRequestManager!=null){
            mGlideRequestManager
                    .asBitmap()
                    .load(uri)
                    .listener(this)
                    .submit();
        }
    }

    public void setAvatar(Intent data) throws IOException {
         // Decodes the full picked image on the calling thread before Glide crops it; an
         // IOException from the read propagates to the caller.
         Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());;
        if(mGlideRequestManager!=null){
            mGlideRequestManager
                    .asBitmap()
                    .load(bitmap)
                    .apply(new RequestOptions().override(300, 300).centerCrop())
                    .listener(this)
                    .submit();
        }
    }

    public String getPath() {
        return path;
    }


    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Saving runs on a plain thread, so path changes some time after the image appears and may
     * still hold the previous value if read right away.
     */
    private void updatePath(final Bitmap bitmap){
        new Thread(new Runnable() {
            @Override
            public void run() {
                path = BitmapUtil.saveImageFile(getApplicationContext(), bitmap);
            }
        }).start();
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        // submit() calls the listener on Glide's own thread, so the view is changed on the main one
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_user));
            }
        });
        // Returning false lets Glide go on to notify the target as well.
        return false;
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
        updatePath(resource);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mImageView.setImageBitmap(resource);
            }
        });
        return false;
    }
}
