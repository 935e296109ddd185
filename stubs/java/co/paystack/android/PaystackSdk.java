// Stand-in for the Paystack SDK (a billing service that cannot run here): answers UNPAID unless a test sets testPaid.
package co.paystack.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.paystack.android.exceptions.PaystackException;
import co.paystack.android.model.Charge;

import java.util.UUID;

/**
 * chargeCard answers on the main thread: without initialize, a public key or an access code it
 * fails before reaching Paystack (no reference); otherwise the charge is declined, or succeeds
 * when a test has set testPaid.
 */
public final class PaystackSdk {
    /** Set only by tests: makes charges succeed. */
    public static boolean testPaid = false;

    private static String publicKey;
    private static boolean initialized;

    private PaystackSdk() {
    }

    public static void setPublicKey(String key) {
        publicKey = key;
    }

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void chargeCard(Activity activity, final Charge charge, final Paystack.TransactionCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!initialized) {
                    callback.onError(new PaystackException("Paystack SDK has not been initialized."), new Transaction(null));
                } else if (publicKey == null || publicKey.isEmpty()) {
                    callback.onError(new PaystackException("No Public key found, please set the Public key."), new Transaction(null));
                } else if (charge.getAccessCode() == null || charge.getAccessCode().isEmpty() || charge.getCard() == null) {
                    callback.onError(new PaystackException("Invalid charge: access code and card are required."), new Transaction(null));
                } else {
                    Transaction transaction = new Transaction("T" + UUID.randomUUID().toString().replace("-", "").substring(0, 15));
                    if (testPaid) {
                        callback.onSuccess(transaction);
                    } else {
                        callback.onError(new PaystackException("Declined"), transaction);
                    }
                }
            }
        });
    }
}
