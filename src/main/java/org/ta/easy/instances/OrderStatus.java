/*
 * Maps integer status codes to the stages of an order and answers grouped questions about those
 * stages. getByID turns a code into a constant. The boolean helpers then test a constant against
 * one stage or a set of stages, so callers branch on groups rather than on single codes.
 */
package org.ta.easy.instances;

public enum OrderStatus
{
    CAR_SEARCH,
    CAR_ASSIGNED_NOT_CONFIRMED,
    CAR_CONFIRMED,
    CAR_ON_PLACE,
    CAR_ON_PLACE_CLIENT_NOTIFY,
    PASSENGER_IN_CAR,
    ORDER_COMPLETE,
    ORDER_CANCELED,
    ORDER_UNPAID,
    ORDER_PAY_FAILED,

    UNKNOWN;

    /**
     * Codes 0 to 6 map in order, and codes 11 to 13 map to the cancel and payment states. Codes 7
     * to 10, negative codes and any other value yield UNKNOWN, never null, so callers test
     * isUnknown(). For example, getByID(12) gives ORDER_UNPAID.
     */
    public static OrderStatus getByID(int id)
    {
        switch(id)
        {
            case 0:
                return CAR_SEARCH;
            case 1:
                return CAR_ASSIGNED_NOT_CONFIRMED;
            case 2:
                return CAR_CONFIRMED;
            case 3:
                return CAR_ON_PLACE;
            case 4:
                return CAR_ON_PLACE_CLIENT_NOTIFY;
            case 5:
                return PASSENGER_IN_CAR;
            case 6:
                return ORDER_COMPLETE;
            case 11:
                return ORDER_CANCELED;
            case 12:
                return ORDER_UNPAID;
            case 13:
                return ORDER_PAY_FAILED;
            default:
                return UNKNOWN;
        }
    }

    public boolean isUnknown()
    {
        return this == UNKNOWN;
    }

    public boolean isComplete()
    {
        return this == ORDER_COMPLETE;
    }

    public boolean isCanceled()
    {
        return this == ORDER_CANCELED;
    }

    /**
     * True for both the unpaid state and the failed-payment state; isPaymentFailed narrows this to
     * the failed case alone.
     */
    public boolean isUnpaid()
    {
        return this == ORDER_UNPAID || this == ORDER_PAY_FAILED;
    }

    public boolean isPaymentFailed()
    {
        return this == ORDER_PAY_FAILED;
    }

    /**
     * Covers each stage from confirmation up to the passenger being in the car; ORDER_COMPLETE and
     * every earlier search stage return false.
     */
    public boolean isCarConfirmed()
    {
        return this == CAR_CONFIRMED || this == CAR_ON_PLACE || this == CAR_ON_PLACE_CLIENT_NOTIFY || this == PASSENGER_IN_CAR;
    }

    @Override
    public String toString()
    {
        // Returns the constant's own name, for example "CAR_ON_PLACE".
        return name();
    }
}
