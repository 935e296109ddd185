// Stand-in for the Stripe SDK (a billing service that cannot run here): what the customer chose.
package com.stripe.android;

import com.stripe.android.model.PaymentMethod;

public final class PaymentSessionData {
    private PaymentMethod paymentMethod;

    PaymentSessionData() {
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }
}
