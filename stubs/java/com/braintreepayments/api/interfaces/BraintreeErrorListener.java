// Stand-in for the Braintree SDK (a billing service that cannot run here): told of Braintree errors.
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener extends BraintreeListener {
    void onError(Exception error);
}
