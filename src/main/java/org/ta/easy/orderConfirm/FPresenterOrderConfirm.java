/*
 * Lists the actions the order confirmation screen hands to its presenter: starting with settings,
 * tariffs and an order, pricing, creating the order, setting the pre-order date and time, and two
 * request flags. The date and the time come in separate calls.
 */
package org.ta.easy.orderConfirm;

import org.ta.easy.instances.Order;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;

public interface FPresenterOrderConfirm {

    // Start OrderConfirm activity
    void doStart(TaxiServiceSettings iSettings, TaxiServiceTariffs iTariffs, Order iOrder, boolean visaIsModule, int priceMode);

    void doActionCreateOrder(double calculatedPrice, String sentMessage);

    // Actions with First Calculate Distance and Cost
    void doCalculatePrice();

    // Actions with PreOrderTime
    void doOpenDatePicker(PreOrderTime iTime);
    void doSaveSelectedDate(int year, int month, int day);
    void doSaveSelectedTime(int hour, int minute);
    void doSetNowData();
    void setRequestRateSelection(boolean requestRateSelection);
    void setRequestInvoice(boolean requestInvoice);
    void doOpenTariffsSelection(TaxiServiceTariffs iTariffsData);
}
