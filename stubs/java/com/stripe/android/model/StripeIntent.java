// Stand-in for the Stripe SDK (a billing service that cannot run here): states of a payment.
package com.stripe.android.model;

public interface StripeIntent {
    String getId();

    String getClientSecret();

    Status getStatus();

    boolean requiresAction();

    boolean requiresConfirmation();

    enum Status {
        Canceled, Processing, RequiresAction, RequiresConfirmation, RequiresPaymentMethod, Succeeded, RequiresCapture
    }
}
