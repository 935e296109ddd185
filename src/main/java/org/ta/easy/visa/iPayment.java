/*
 * Two nested interfaces split the payment screen. ActivityView is what the presenter calls to show
 * dates, addresses, times, distance, price, progress and notices. Presenter is what the screen
 * calls with an Order, to stop the checker and to set up the Braintree fragment from a client
 * token.
 */
package org.ta.easy.visa;

import android.app.Activity;
import android.text.Spanned;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Order;

/**
 * Contract between the payment screen and its presenter.
 */
public interface iPayment {

    interface ActivityView {
        void fillDateTime(String date, String time);

        void addressList(List<AddressPush> listAddress);

        /**
         * Takes any number of styled texts, so one call can fill several time fields.
         */
        void time(Spanned... res);

        void lengthArrival(Spanned res);

        void showProgressDialog();

        void hideProgressDialog();

        void totalPrice(Spanned res);

        void paySuccessNotice();

        void showEvaluateDriver(int orderId);

        /**
         * Gives the presenter the hosting Activity without depending on the screen's concrete
         * class.
         */
        Activity getActivity();
    }

    interface Presenter {
        void doUpdateParams(Order order);

        void doStart(Order order);

        void doStopChecker();

        void doInitBraintreeFragment(AppCompatActivity activity, String clientToken);
    }
}
