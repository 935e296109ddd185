// Stand-in for the Stripe SDK (a billing service that cannot run here): the card choice; declines unless a test sets Stripe.testPaid.
package com.stripe.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.PaymentMethod;

import java.util.UUID;

/**
 * There is no card screen here: presentPaymentMethodSelection answers on the main thread. By
 * default the card is declined (listener.onError); with Stripe.testPaid a card of the session's
 * customer is chosen (onPaymentSessionDataChanged).
 */
public class PaymentSession {
    /** Error code the listener gets for a declined card (HTTP 402, as Stripe's API answers). */
    public static final int ERROR_CARD_DECLINED = 402;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PaymentSessionListener listener;
    private PaymentSessionData data = new PaymentSessionData();

    public PaymentSession(Activity hostActivity) {
    }

    public boolean init(PaymentSessionListener listener, PaymentSessionConfig config, Bundle savedInstanceState) {
        this.listener = listener;
        data = new PaymentSessionData();
        return true;
    }

    public void presentPaymentMethodSelection() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (!Stripe.testPaid) {
                    listener.onError(ERROR_CARD_DECLINED, "Your card was declined.");
                    return;
                }
                data.setPaymentMethod(new PaymentMethod("pm_" + UUID.randomUUID().toString().replace("-", ""),
                        CustomerSession.getInstance().getCustomerId(), new PaymentMethod.Card("visa", "4242")));
                listener.onPaymentSessionDataChanged(data);
            }
        });
    }

    /** No Stripe screen is ever started here, so no result is Stripe's. */
    public boolean handlePaymentData(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public PaymentSessionData getPaymentSessionData() {
        return data;
    }

    public void savePaymentSessionInstanceState(Bundle outState) {
    }

    public void onCompleted() {
        data = new PaymentSessionData();
    }

    public void onDestroy() {
        listener = null;
    }

    public interface PaymentSessionListener {
        void onCommunicatingStateChanged(boolean isCommunicating);

        void onError(int errorCode, String errorMessage);

        void onPaymentSessionDataChanged(PaymentSessionData data);
    }
}
