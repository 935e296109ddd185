// Stand-in for the Stripe SDK (a billing service that cannot run here): the customer, known by an ephemeral key.
package com.stripe.android;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Asks the provider for a key at once, as the SDK does, and keeps the customer id it names. */
public final class CustomerSession {
    static final String API_VERSION = "2019-12-03";
    private static CustomerSession instance;
    private String customerId;

    private CustomerSession() {
    }

    public static void initCustomerSession(Context context, EphemeralKeyProvider keyProvider) {
        final CustomerSession session = new CustomerSession();
        instance = session;
        keyProvider.createEphemeralKey(API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String stringRawKey) {
                session.customerId = readCustomerId(stringRawKey);
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                session.customerId = null;
            }
        });
    }

    /** Throws IllegalStateException before initCustomerSession. */
    public static CustomerSession getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Attempted to get instance of CustomerSession without initialization.");
        }
        return instance;
    }

    /** The customer id from the last key, or null when no key arrived. */
    String getCustomerId() {
        return customerId;
    }

    private static String readCustomerId(String rawKey) {
        try {
            JSONArray objects = new JSONObject(rawKey).getJSONArray("associated_objects");
            for (int i = 0; i < objects.length(); i++) {
                JSONObject object = objects.getJSONObject(i);
                if ("customer".equals(object.optString("type"))) return object.getString("id");
            }
        } catch (JSONException ignored) {
        }
        return null;
    }
}
