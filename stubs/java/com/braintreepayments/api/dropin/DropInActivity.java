// Stand-in for the Braintree drop-in UI (a billing service that cannot run here): answers UNPAID unless a test sets testPaid.
package com.braintreepayments.api.dropin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

/**
 * Finishes at once. By default the card is declined: RESULT_FIRST_USER with EXTRA_ERROR. With
 * testPaid: RESULT_OK with a DropInResult holding a fresh nonce. Without a client token: the
 * error as well.
 */
public class DropInActivity extends Activity {
    /** Set only by tests: makes the drop-in return a payment nonce. */
    public static boolean testPaid = false;

    public static final String EXTRA_ERROR = "com.braintreepayments.api.dropin.EXTRA_ERROR";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String clientToken = getIntent().getStringExtra(DropInRequest.EXTRA_CHECKOUT_REQUEST);
        if (clientToken == null || clientToken.isEmpty()) {
            setResult(RESULT_FIRST_USER, new Intent().putExtra(EXTRA_ERROR, new IllegalArgumentException("A client token was not provided.")));
        } else if (!testPaid) {
            setResult(RESULT_FIRST_USER, new Intent().putExtra(EXTRA_ERROR, new Exception("Your card was declined.")));
        } else {
            PaymentMethodNonce nonce = new PaymentMethodNonce("nonce-" + UUID.randomUUID());
            setResult(RESULT_OK, new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, new DropInResult(nonce)));
        }
        finish();
    }
}
