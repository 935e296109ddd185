package org.ta.easy.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import org.ta.easy.R;
import org.ta.easy.instances.Message;

/**
 * Status bar notification for push messages and for the order being followed. Built with
 * new Notify(context), then addContent, addNotifyId and show(). In the (Context, Service) form
 * show() and update() put that service in the foreground with the notification.
 */
public class Notify {
    private static final String CHANNEL_ID = "taxi_notify";
    private static final int DEFAULT_ID = 1001;

    private Context mContext;
    private Service mService;
    private NotificationManager mManager;
    private NotificationCompat.Builder mBuilder;
    private int mId = DEFAULT_ID;

    public Notify(Context context) {
        this(context, null);
    }

    public Notify(Context context, Service service) {
        mContext = context;
        mService = service;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mManager.getNotificationChannel(CHANNEL_ID) == null) {
            mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat);
    }

    /**
     * A push message: its title and text, its sound if it names one, and its intent on a tap.
     */
    public Notify addContent(Message message) {
        mBuilder.setContentTitle(message.getTitle())
                .setContentText(message.getMessage())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getMessage()))
                .setAutoCancel(true);
        if (message.hasSound())
            mBuilder.setSound(message.getSound(mContext));
        Intent intent = message.getNotificationIntent(mContext);
        if (intent != null)
            mBuilder.setContentIntent(getPendingIntent(intent));
        return this;
    }

    public Notify addContent(@StringRes int title, @StringRes int text) {
        mBuilder.setContentTitle(mContext.getString(title))
                .setContentText(mContext.getString(text))
                .setOnlyAlertOnce(true);
        return this;
    }

    public Notify addNotifyId(int id) {
        mId = id;
        return this;
    }

    public void show() {
        if (mService != null) {
            mService.startForeground(mId, mBuilder.build());
        } else {
            mManager.notify(mId, mBuilder.build());
        }
    }

    /**
     * Shows the notification again with a new intent for a tap.
     */
    public void update(Intent contentIntent) {
        mBuilder.setContentIntent(getPendingIntent(contentIntent));
        show();
    }

    public void cancel() {
        mManager.cancel(mId);
    }

    private PendingIntent getPendingIntent(Intent intent) {
        return PendingIntent.getActivity(mContext, mId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
