/*
 * Tests that call the messaging service directly with RemoteMessages built from bundles, and with
 * a new token. They check what the service stores (BaseHelper's messages), what it shows
 * (NotificationManager), what it acknowledges to the fake server (PushCommands callbacks, a live
 * list that is awaited) and what it saves in the customer record and preferences. A message push
 * is stored, shown and acknowledged as type 0. A status push during a followed order is only
 * acknowledged, as type 1.
 */
package org.ta.easy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.ta.easy.AppTestBase;
import org.ta.easy.activity.Loader;
import org.ta.easy.instances.Message;
import org.ta.easy.utils.base.BaseHelper;
import org.ta.stub.PushCommands;

import java.util.List;
import java.util.Map;

/**
 * J21: what the messaging service does with the token and the messages the push host hands it.
 */
public class PushMessagesTest extends AppTestBase {

    private static final String PHONE = "380501234567";
    private static final String CODE = "4321";

    /**
     * Arguments alternate key and value: push("type", "status") gives a bundle with type = status.
     * An odd count throws on the missing value.
     */
    private static RemoteMessage push(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(data);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void messagePushIsStoredNotifiedListedAndAcknowledged() throws Exception {
        // The saved customer provides the phone that the acknowledgement carries.
        savedCustomer(PHONE, CODE);
        GcmInstanceMessageService service = Robolectric.setupService(GcmInstanceMessageService.class);

        service.onMessageReceived(push("type", "notification", "body", "Rides at half price today", "id", "1"));

        // Exactly one stored message, holding the push body.
        List<Message> messages = new BaseHelper(app()).getMessages(-1);
        assertEquals(1, messages.size());
        assertEquals("Rides at half price today", messages.get(0).getMessage());
        // The notification posted under id 7878 carries the body as its content text.
        Notification shown = shadowOf(notifications()).getNotification(7878);
        assertNotNull(shown);
        assertEquals("Rides at half price today", shadowOf(shown).getContentText().toString());

        List<Map<String, String>> acks = PushCommands.callbacks(server);
        // Acknowledgements reach the server asynchronously; the list is live, so the wait sees
        // them arrive.
        await(() -> !acks.isEmpty());
        assertEquals(PHONE, acks.get(0).get("phone"));
        assertEquals("1", acks.get(0).get("id_taxi"));
        // id_taxi is the saved service 1, and push_type 0 marks a message push.
        assertEquals("0", acks.get(0).get("push_type"));
    }

    @Test
    public void statusPushIsNotStoredAndHiddenWhileAnOrderIsFollowed() throws Exception {
        savedCustomer(PHONE, CODE);
        // commit writes at once, so the flag is in place before the service reads it.
        app().getSharedPreferences("settingService", Context.MODE_PRIVATE)
                .edit().putBoolean("inorder", true).commit();
        GcmInstanceMessageService service = Robolectric.setupService(GcmInstanceMessageService.class);

        service.onMessageReceived(push("type", "status", "body", "The car is waiting", "order", "77", "inform", "3"));

        // Nothing is stored and no notification appears under 8888, yet the push is still
        // acknowledged.
        assertEquals(0, new BaseHelper(app()).getMessages(-1).size());
        assertNull(shadowOf(notifications()).getNotification(8888));
        List<Map<String, String>> acks = PushCommands.callbacks(server);
        await(() -> !acks.isEmpty());
        assertEquals("1", acks.get(0).get("push_type"));
        // The acknowledgement copies order into id_order and inform into id_sound: 77 and 3.
        assertEquals("77", acks.get(0).get("id_order"));
        assertEquals("3", acks.get(0).get("id_sound"));
    }

    @Test
    public void newTokenReachesTheServer() throws Exception {
        // The server's record, awaited below for the token.
        JSONObject customer = savedCustomer(PHONE, CODE);
        // The returning customer starts the app; then the push host hands the service a new token.
        Robolectric.buildActivity(Loader.class).setup();
        GcmInstanceMessageService service = Robolectric.setupService(GcmInstanceMessageService.class);

        service.onNewToken("token-2");

        // The token reaches the server's record as push_token and is also saved locally under the
        // preferences key messages.
        await(() -> "token-2".equals(customer.optString("push_token")));
        assertEquals("token-2", app()
                .getSharedPreferences("settingService", Context.MODE_PRIVATE).getString("messages", null));
    }
}
