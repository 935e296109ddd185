// Stand-in for the Braintree SDK (a billing service that cannot run here): a bad authorization.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
