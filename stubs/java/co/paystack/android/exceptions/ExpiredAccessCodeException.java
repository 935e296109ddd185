// Stand-in for the Paystack SDK (a billing service that cannot run here): the access code can no longer be charged.
package co.paystack.android.exceptions;

public class ExpiredAccessCodeException extends PaystackException {
    public ExpiredAccessCodeException(String message) {
        super(message);
    }
}
