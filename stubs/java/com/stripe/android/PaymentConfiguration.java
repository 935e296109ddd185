// Stand-in for the Stripe SDK (a billing service that cannot run here): holds the publishable key.
package com.stripe.android;

public final class PaymentConfiguration {
    private static PaymentConfiguration instance;
    private final String publishableKey;

    private PaymentConfiguration(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public static void init(String publishableKey) {
        instance = new PaymentConfiguration(publishableKey);
    }

    /** Throws IllegalStateException before init. */
    public static PaymentConfiguration getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().");
        }
        return instance;
    }

    public String getPublishableKey() {
        return publishableKey;
    }
}
