// Stand-in for the Stripe SDK (a billing service that cannot run here): answers UNPAID unless a test sets testPaid.
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;

/**
 * Payment intents read here have status RequiresPaymentMethod (not paid), or Succeeded when a
 * test has set testPaid. authenticatePayment starts an intent for result with
 * PAYMENT_REQUEST_CODE (the 3-D Secure screen does not exist here); onPaymentResult reads the
 * answer to it.
 */
public class Stripe {
    /** Set only by tests: makes payments succeed. */
    public static boolean testPaid = false;

    public static final int PAYMENT_REQUEST_CODE = 50000;
    public static final String ACTION_AUTHENTICATE = "com.stripe.android.AUTHENTICATE";
    public static final String EXTRA_CLIENT_SECRET = "client_secret";

    private final String publishableKey;
    private String authenticatingSecret;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void authenticatePayment(Activity activity, String clientSecret) {
        authenticatingSecret = clientSecret;
        activity.startActivityForResult(new Intent(ACTION_AUTHENTICATE).setPackage(activity.getPackageName())
                .putExtra(EXTRA_CLIENT_SECRET, clientSecret), PAYMENT_REQUEST_CODE);
    }

    /** True when the result answers authenticatePayment; the callback then gets the intent. */
    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) return false;
        String secret = data.getStringExtra(EXTRA_CLIENT_SECRET);
        if (secret == null) secret = authenticatingSecret;
        if (secret == null) {
            callback.onError(new IllegalArgumentException("Invalid client_secret parameter."));
        } else {
            callback.onSuccess(new PaymentIntentResult(retrievePaymentIntentSynchronous(secret)));
        }
        return true;
    }

    public PaymentIntent retrievePaymentIntentSynchronous(String clientSecret) {
        int cut = clientSecret.indexOf("_secret");
        String id = cut > 0 ? clientSecret.substring(0, cut) : clientSecret;
        return new PaymentIntent(id, clientSecret,
                testPaid ? StripeIntent.Status.Succeeded : StripeIntent.Status.RequiresPaymentMethod);
    }
}
