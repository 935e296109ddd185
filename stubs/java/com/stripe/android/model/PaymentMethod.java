// Stand-in for the Stripe SDK (a billing service that cannot run here): a chosen card.
package com.stripe.android.model;

public final class PaymentMethod {
    public final String id;
    public final String customerId;
    public final Card card;

    public PaymentMethod(String id, String customerId, Card card) {
        this.id = id;
        this.customerId = customerId;
        this.card = card;
    }

    public static final class Card {
        public final String brand;
        public final String last4;

        public Card(String brand, String last4) {
            this.brand = brand;
            this.last4 = last4;
        }
    }
}
