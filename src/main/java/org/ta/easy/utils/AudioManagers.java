/*
 * Plays short bundled sounds for order events, each at most once per instance. Every public event
 * method bumps its own counter and, only on the first call, starts a background thread that plays
 * a raw resource through MediaPlayer and waits for it to finish.
 */
package org.ta.easy.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

@Deprecated
public class AudioManagers extends ContextWrapper{

    /**
     * One counter per event; once a counter reaches 1, that sound won't play again, so a new
     * instance is needed to replay it.
     */
    private short orderOk = 0;
    private short orderCancel = 0;
    private short orderOnPos = 0;
    private short carOk = 0;

    public AudioManagers(Context base) {
        super(base);
    }

    /**
     * Builds an android.resource URI from the package name and raw/<path>, such as raw/order_ok,
     * which MediaPlayer opens through a context.
     */
    public  Uri getRawUri(String path){

        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .encodedAuthority(getPackageName())
                .encodedPath(String.format("raw/%s", path))
                .build();
    }

    /**
     * Звук в самом начале когда все ответили всем что бы решил Крутим поиск
     */
    public void orderOk(){
        if(orderOk<1) {
            orderOk++;
            Log.e("TEST",getRawUri("order_ok").toString());
            doInitSound(this,getRawUri("order_ok"));
        }
    }

    /**
     * Заказ отменен мы говорим SORY
     */
    public void orderCancel(){
        if(orderCancel<1) {
            orderCancel++;
            doInitSound(this,getRawUri("order_cancel"));
        }
    }

    /**
     * Машина на месте мы говорма Чек ин
     */
    public void carOnPos(){
        if(orderOnPos<1) {
            orderOnPos++;
            doInitSound(this,getRawUri("car_onpos"));
        }
    }

    /**
     * Машина принимает заказ
     */
    public void carOk(){
        if(carOk<1){
            carOk++;
            doInitSound(this,getRawUri("car_ok"));
        }
    }

    private void doInitSound(AssetFileDescriptor afd){
        new Thread(() -> {
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength());
                mediaPlayer.prepare();
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                }
                mediaPlayer.start();
                while (mediaPlayer.isPlaying()) Thread.sleep(100l);
            } catch (Exception e) {
                Log.i("AudioManagers", "Ups we have exception");
            } finally {
                mediaPlayer.release();
            }
        }).start();
    }

    /**
     * Each sound gets its own thread. It prepares synchronously, starts, and polls every 100 ms
     * until playback ends, so the caller never blocks. Any exception is only logged, and the
     * player is released in finally.
     */
    private void doInitSound(Context context, Uri uri) {
            new Thread(() -> {
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(context,uri);
                    mediaPlayer.prepare();
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                mediaPlayer.start();
                while (mediaPlayer.isPlaying()) Thread.sleep(100l);
                } catch (Exception e) {
                    Log.i("AudioManagers", "Ups we have exception");
                } finally {
                    mediaPlayer.release();
                }
            }).start();
    }
}
