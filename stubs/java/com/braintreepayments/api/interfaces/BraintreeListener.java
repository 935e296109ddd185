// Stand-in for the Braintree SDK (a billing service that cannot run here): any Braintree listener.
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
