// Stand-in for the Braintree SDK (a billing service that cannot run here): holds the listeners; it makes no payment.
package com.braintreepayments.api;

import androidx.appcompat.app.AppCompatActivity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeListener;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment {
    private final List<BraintreeListener> listeners = new ArrayList<>();

    private BraintreeFragment() {
    }

    /** Throws InvalidArgumentException for a missing authorization. */
    public static BraintreeFragment newInstance(AppCompatActivity activity, String authorization) throws InvalidArgumentException {
        if (activity == null) throw new InvalidArgumentException("Activity is null");
        if (authorization == null || authorization.isEmpty()) {
            throw new InvalidArgumentException("Authorization provided is invalid: " + authorization);
        }
        return new BraintreeFragment();
    }

    public void addListener(BraintreeListener listener) {
        if (listener != null) listeners.add(listener);
    }

    public void removeListener(BraintreeListener listener) {
        listeners.remove(listener);
    }
}
