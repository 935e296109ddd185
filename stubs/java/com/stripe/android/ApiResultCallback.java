// Stand-in for the Stripe SDK (a billing service that cannot run here): result of a Stripe call.
package com.stripe.android;

public interface ApiResultCallback<ResultType> {
    void onSuccess(ResultType result);

    void onError(Exception e);
}
