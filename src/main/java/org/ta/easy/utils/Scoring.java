/*
 * Plays short sounds from the app's raw resources, one method per event. Each method builds an
 * android.resource URI from a resource name and hands it to doInitSound. Every play runs on a new
 * thread with its own MediaPlayer. That thread polls every 100 ms until playback ends, then
 * releases the player, so overlapping calls play at the same time.
 */
package org.ta.easy.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Scoring extends ContextWrapper
{
    public Scoring(Context base)
    {
        super(base);
    }

    public void orderOk()
    {
        // The name must match a file in res/raw. A missing one fails inside the player thread and
        // is only logged.
        doInitSound(this, getRawUri("order_ok"));
    }

    public void orderCancel()
    {
        doInitSound(this, getRawUri("order_cancel"));
    }

    public void carOnPos()
    {
        doInitSound(this, getRawUri("car_onpos"));
    }

    public void carOk()
    {
        doInitSound(this, getRawUri("car_ok"));
    }

    // Same playback as the Uri version, but reads from the descriptor's start offset and length.
    private void doInitSound(AssetFileDescriptor FD)
    {
        Thread thread = new Thread(() ->
        {
            MediaPlayer mPlayer = new MediaPlayer();
            try
            {
                mPlayer.setDataSource(FD.getFileDescriptor(), FD.getStartOffset(), FD.getLength());
                mPlayer.prepare();

                if (mPlayer.isPlaying())
                {
                    mPlayer.stop();
                    mPlayer.release();
                }

                mPlayer.start();
                while (mPlayer.isPlaying()) Thread.sleep(100);
            }
            catch(Exception e)
            {
                Log.i("AudioManagers", "Ups we have exception");
            }
            finally
            {
                mPlayer.release();
            }
        });
        thread.start();
    }

    // The package name is the authority and raw/name is the path, so the resource is resolved by
    // name when played.
    public Uri getRawUri(String sound)
    {
        //android.resource://[package]/raw/[name]
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .encodedAuthority(getPackageName()).encodedPath(String.format(
                        "%s/%s", "raw", sound)).build();
    }

    /**
     * Plays the given sound on a background thread.
     *
     * @param sound uri
     */
    private void doInitSound(Context context, Uri sound)
    {
        Thread thread = new Thread(() ->
        {
            MediaPlayer mPlayer = new MediaPlayer();
            try
            {
                mPlayer.setDataSource(context, sound);
                // prepare blocks until the source is ready; this happens on the worker thread, not
                // the caller's.
                mPlayer.prepare();

                if (mPlayer.isPlaying())
                {
                    mPlayer.stop();
                    mPlayer.release();
                }
                // The thread then holds the player until it stops playing.
                mPlayer.start();

                while (mPlayer.isPlaying()) Thread.sleep(100);
            }
            catch(Exception e)
            {
                // Any failure is only logged; finally still releases the player.
                Log.i("AudioManagers", "Ups we have exception");
            }
            finally
            {
                mPlayer.release();
            }
        });
        thread.start();
    }
}
