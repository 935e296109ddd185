// Stand-in for the Stripe SDK (a billing service that cannot run here): receives the customer's ephemeral key.
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String stringRawKey);

    void onKeyUpdateFailure(int responseCode, String message);
}
