// Stand-in for the Stripe SDK (a billing service that cannot run here): the app's source of ephemeral keys.
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
