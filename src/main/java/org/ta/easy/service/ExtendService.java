/*
 * Base for the app's services. It starts a subclass in the foreground from Android O on, and as a
 * plain started service before that. On bind it returns the subclass's binder, and on create it
 * stores the running class's name in the static TAG.
 */
package org.ta.easy.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

abstract class ExtendService extends Service {
    protected  static String TAG;

    public static void loadService(Context context, Class service) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, service));
            } else {
                context.startService(new Intent(context, service));
            }
        }catch (Throwable e){
            e.fillInStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return getBinder();
    }

    public abstract Binder getBinder();

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TAG = this.getClass().getName();
    }
}
