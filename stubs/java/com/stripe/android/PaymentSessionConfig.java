// Stand-in for the Stripe SDK (a billing service that cannot run here): what the payment flow asks for.
package com.stripe.android;

public final class PaymentSessionConfig {
    private final boolean shippingInfoRequired;
    private final boolean shippingMethodsRequired;

    private PaymentSessionConfig(boolean shippingInfoRequired, boolean shippingMethodsRequired) {
        this.shippingInfoRequired = shippingInfoRequired;
        this.shippingMethodsRequired = shippingMethodsRequired;
    }

    public boolean isShippingInfoRequired() {
        return shippingInfoRequired;
    }

    public boolean isShippingMethodRequired() {
        return shippingMethodsRequired;
    }

    public static final class Builder {
        private boolean shippingInfoRequired = true;
        private boolean shippingMethodsRequired = true;

        public Builder setShippingInfoRequired(boolean required) {
            shippingInfoRequired = required;
            return this;
        }

        public Builder setShippingMethodsRequired(boolean required) {
            shippingMethodsRequired = required;
            return this;
        }

        public PaymentSessionConfig build() {
            return new PaymentSessionConfig(shippingInfoRequired, shippingMethodsRequired);
        }
    }
}
