/*
 * Declares what the order confirmation screen must do when told to: hold the current Order, show
 * progress, display price, distance and bonus figures or a calculation error, and fill the
 * pre-order, comment, tariff and card payment fields. Only signatures are given, so the call order
 * and threading are up to the caller and the implementing class.
 */
package org.ta.easy.orderConfirm;

import java.util.List;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.PreOrderTime;
import org.ta.easy.instances.TaxiServiceTariffs;

public interface FOrderConfirmView {

    // Get Order instance
    Order getOrder();
    void setOrder(Order iOrder);

    // Progress
    void doSwitchVisibilityProgressBar(int progressBarStatus);

    // Actions with Order
    enum OrderAction { OPEN_ORDER, FAIL_ORDER }
    void doOrderAction(OrderAction iAction);

    // Show/hide panels for clients
    void doPreOrderFieldVisible(int panelStatus);
    void doUpdateAddressList(List<AddressPush> addressList);

    // Calculate Distance and Price
    void doInsertCalculateInformation(boolean isDiscountPercent, boolean noDiscount ,double cost, String distance, double discount, String duration);
    void doCalculationDistanceError();
    void doInsertPreOrderToField(PreOrderTime iPreorder);
    /**
     * The final modifiers on these parameters bind nothing; an implementing method may declare its
     * own parameters with or without final.
     */
    void doDatePickerShow(PresenterOrderConfirm presenter, final int year, final int month, final int day);
    /**
     * The enabled flag, the three prices and the step arrive together in one call.
     */
    void doProposePriceLimit(boolean enabled, double minPrice, double maxPrice, double price, double step);
    void doInsertCommentToField(String comment);
    void doFillTariffName(TaxiServiceTariffs.Tariff tariff);

    // Bonus
    void doInsertBonusToField(double minSum, double balance, double maxSum, double bonusUse);
    /**
     * Takes a boxed Boolean, so null can be passed, and an implementation that unboxes it would
     * throw NullPointerException.
     */
    void doHideUsesVisa(Boolean visa);
    void doCallAddNewCard();
    void doPayCheckEnabled(String paymentType);
    void doCardDefaultSelected();
    void doCardPaymentNeed(boolean needPaymentCard);
}
