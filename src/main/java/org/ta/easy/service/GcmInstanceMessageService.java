/*
 * Handles Firebase Cloud Messaging events. A new token is stored in the private "settingService"
 * preferences and sent to the server through UpdatePushToken. Each incoming message is built into
 * a Message from its data payload, shown as a notification depending on its type, and passed to
 * PushCallback together with the stored company and customer. The "inorder" flag read here is
 * written by StatusObserver while an order is tracked.
 */
package org.ta.easy.service;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.ta.easy.R;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Message;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.PushCallback;
import org.ta.easy.queries.api.UpdatePushToken;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.Notify;
import org.ta.easy.utils.base.BaseHelper;

public class GcmInstanceMessageService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        SharedPreferences sharedPreferences = getSharedPreferences("settingService", MODE_PRIVATE);
        sharedPreferences.edit()
                .putString("messages",s).apply();
        new UpdatePushToken(new Options(TaxiService.getInstance(),Customer.getInstance()),s);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        if (message != null) {
            Notify notify;
            Message mMessage = new Message(message.getData(), getString(R.string.app_name));
            SharedPreferences sharedPreferences = getSharedPreferences("settingService", MODE_PRIVATE);
            BaseHelper baseHelper = new BaseHelper(getApplicationContext());
            // Messages of any type except 1 are saved to the local database first. The
            // notification is shown, and the row id kept under "pushid", only when the insert
            // returned a positive id.
            if (mMessage.getType() != 1) {
                long rowId = baseHelper.addMessage(mMessage.getContentValues());
                if(rowId>0) {
                    sharedPreferences.edit()
                            .putLong("pushid", rowId).apply();
                    notify = new Notify(getBaseContext())
                            .addContent(mMessage)
                            .addNotifyId(7878);
                    notify.show();
                }
            }else{
                // Type 1 messages are never stored, and their notification is suppressed while
                // StatusObserver has marked an order as in progress.
                if (!sharedPreferences.getBoolean("inorder",false)) {
                    notify = new Notify(getBaseContext())
                            .addContent(mMessage)
                            .addNotifyId(8888);
                    notify.show();
                }

            }
            // With no "id" stored, 0 is used as the key for both lookups.
            int serviceId = sharedPreferences.getInt("id", 0);
            Customer customer = baseHelper.getCustomer(serviceId);
            TaxiService service = baseHelper.getCompanies(serviceId);
            new PushCallback(service,customer,mMessage);
        }
    }
}
