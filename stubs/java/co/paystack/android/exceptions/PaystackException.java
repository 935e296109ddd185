// Stand-in for the Paystack SDK (a billing service that cannot run here): a Paystack failure.
package co.paystack.android.exceptions;

public class PaystackException extends RuntimeException {
    public PaystackException(String message) {
        super(message);
    }
}
