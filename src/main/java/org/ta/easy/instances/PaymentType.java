package org.ta.easy.instances;

/**
 * How an order is paid. The server codes are 0, 1 and 2, in this order, and an Order parcels the
 * ordinal.
 */
public enum PaymentType {
    CASH,
    CASHLESS,
    PAY_CARD
}
