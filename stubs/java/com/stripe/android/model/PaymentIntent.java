// Stand-in for the Stripe SDK (a billing service that cannot run here): a payment and its state.
package com.stripe.android.model;

public final class PaymentIntent implements StripeIntent {
    private final String id;
    private final String clientSecret;
    private final Status status;

    public PaymentIntent(String id, String clientSecret, Status status) {
        this.id = id;
        this.clientSecret = clientSecret;
        this.status = status;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getClientSecret() {
        return clientSecret;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public boolean requiresAction() {
        return status == Status.RequiresAction;
    }

    @Override
    public boolean requiresConfirmation() {
        return status == Status.RequiresConfirmation;
    }
}
