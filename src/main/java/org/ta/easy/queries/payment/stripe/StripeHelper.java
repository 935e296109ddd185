/*
 * Drives a Stripe card payment for one taxi order on behalf of an Activity. onInit sets the
 * publishable key and starts a CustomerSession that gets its key from InitExampleEphemeral. The
 * PaymentSession, the Stripe client and the PayOrder query are created only once that succeeds, so
 * pay does nothing before then. pay opens the payment method picker, and a chosen card triggers
 * PayOrder.getCapturePayment. That reply either completes the payment or yields a client secret,
 * which is fetched and passed to processPaymentIntent. The Activity must forward onActivityResult,
 * onSaveInstanceState and onDestroy here.
 */
package org.ta.easy.queries.payment.stripe;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.StripeIntent;

import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.Options;

public class StripeHelper {
	private Activity mActivity;
	private PaymentSession mPaymentSession;
	private PayOrder mPaymentQuery;
	private Stripe mStripe;
	/**
	 * Set by pay; every state callback checks it for null, so events before pay reach no listener.
	 */
	private OnStateListener mListener;

	public void onSaveInstanceState(Bundle outState) {
		if (mPaymentSession != null)
			mPaymentSession.savePaymentSessionInstanceState(outState);
	}

	public void onDestroy() {
		if (mPaymentSession != null)
			mPaymentSession.onDestroy();
	}

	public StripeHelper onInit(Activity activity, String publishableKey,
	                           int orderId,
	                           Bundle savedInstanceState,
	                           OnStripeListener listener) {
		mActivity = activity;
		Options options = new Options(TaxiService.getInstance(), Customer.getInstance());
		// Must come before the Stripe constructor in onComplete, which reads the key back from
		// PaymentConfiguration.
		PaymentConfiguration.init(publishableKey);
		CustomerSession.initCustomerSession(mActivity, new InitExampleEphemeral(options, new InitExampleEphemeral.OnInitialization() {
			@Override
			public void onError(Exception e) {
				if (listener != null) listener.onError(e);
				Log.e("TEST", "Cant initialize customer session.\nError:" + e.getMessage());
			}

			@Override
			public void onComplete() {
				if (listener != null)
					listener.onInitialize();
				// Created inside onComplete, so these objects exist only after the ephemeral key
				// request succeeded.
				mPaymentSession = new PaymentSession(activity);
				setupPaymentSession(savedInstanceState);
				mStripe = new Stripe(activity, PaymentConfiguration.getInstance().getPublishableKey());
				mPaymentQuery = new PayOrder(options, orderId, getPaymentListener());
			}
		}));
		return this;
	}

	public void pay(OnStateListener listener) {
		mListener =listener;
		// Before initialisation has completed, the call only stores the listener.
		if (mPaymentSession != null) {
			if (mListener != null)
				mListener.onInitialize();
			mPaymentSession.presentPaymentMethodSelection();
		}
	}

	/**
	 * Stripe's onPaymentResult returns true when it handles the result, and the outcome then
	 * arrives in processPaymentIntent or in mListener.onError.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results not consumed by the Stripe SDK go to the payment session
		if (data != null && !mStripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
					@Override
					public void onSuccess(PaymentIntentResult paymentIntentResult) {
						processPaymentIntent(paymentIntentResult.getIntent());
					}

					@Override
					public void onError(Exception e) {
						if (mListener != null) mListener.onError(e);
					}
				})) {
			if (mPaymentSession != null)
				mPaymentSession.handlePaymentData(requestCode, resultCode, data);
		}
	}

	private void setupPaymentSession(Bundle savedInstanceState) {
		PaymentSession.PaymentSessionListener paymentSessionListener = new PaymentSession.PaymentSessionListener() {
			@Override
			public void onCommunicatingStateChanged(boolean isCommunicating) {}

			@Override
			public void onError(int errorCode, String errorMessage) {
				if (mListener != null) mListener.onError(new Exception(String.format("Error code: %s, %s", errorCode, errorMessage)));
			}

			@Override
			public void onPaymentSessionDataChanged(PaymentSessionData data) {
				PaymentMethod paymentMethod = data.getPaymentMethod();

				if (paymentMethod != null && paymentMethod.card != null && paymentMethod.customerId != null) {
					// The session's own stored method is checked as well as the one in the
					// callback data, and no charge is requested while the session holds none.
					if (mPaymentSession.getPaymentSessionData().getPaymentMethod() == null) return;
					mPaymentQuery.getCapturePayment("stripe://ta-payment-auth-return", paymentMethod.id);
				}
			}
		};
		PaymentSessionConfig config = new PaymentSessionConfig.Builder()
				.setShippingMethodsRequired(false)
				.setShippingInfoRequired(false)
				.build();
		mPaymentSession.init(paymentSessionListener, config, savedInstanceState);
	}


	private void processPaymentIntent(PaymentIntent paymentIntent) {

		// A requires-action intent starts authentication, whose result comes back through
		// onActivityResult. Requires-confirmation returns to the taxi service with the intent id,
		// and that reply re-enters getPaymentListener. Succeeded completes the session, and
		// requires-payment-method restarts it so another card can be chosen. Any other status does
		// nothing.
		if (paymentIntent.requiresAction()) {
			if (mListener != null) mListener.on3DSecure(true);
			mStripe.authenticatePayment(mActivity, paymentIntent.getClientSecret());
		} else if (paymentIntent.requiresConfirmation()) {
			mPaymentQuery.getConfirmPayment(paymentIntent.getId());
		} else if (paymentIntent.getStatus() == StripeIntent.Status.Succeeded) {
			mPaymentSession.onCompleted();
			if (mListener != null) mListener.onComplete();
		} else if (paymentIntent.getStatus() == StripeIntent.Status.RequiresPaymentMethod) {
			// A null state sets the session listener again without restoring saved data.
			setupPaymentSession(null);
		}
	}

	private PayOrder.OnCapturePaymentListener getPaymentListener() {
		return new PayOrder.OnCapturePaymentListener() {
			@Override
			public void onError(Exception e) {
				if (mListener != null) mListener.onError(e);
				Log.e("TEST", "Payment error: \n" + e.getMessage());
			}

			@Override
			public void onComplete(boolean success) {
				Log.e("TEST", "Payment complete: " + success);
				if (success) {
					if (mListener != null) mListener.onComplete();
					mPaymentSession.onCompleted();
				}
			}

			@Override
			public void onSecretResponse(final boolean requires, final String key) {
				if (requires) {
					// Passes false here, before the intent is fetched; processPaymentIntent passes
					// true when it starts authentication.
					if (mListener != null) mListener.on3DSecure(false);
					// retrievePaymentIntentSynchronous makes a network call, so it runs on
					// AsyncTask's background executor. processPaymentIntent and the listener calls
					// it makes then run on that thread too.
					AsyncTask.execute(
							new Runnable() {
								@Override
								public void run() {
									PaymentIntent paymentIntent;
									try {
										paymentIntent = mStripe.retrievePaymentIntentSynchronous(key);
										// A null intent ends the task without reporting anything.
										if (paymentIntent == null) return;
									} catch (Exception e) {
										// Calls this listener's onError, which forwards the
										// exception to mListener and logs it.
										onError(e);
										return;
									}
									processPaymentIntent(paymentIntent);
								}
							}
					);
				}
			}

			@Override
			public void onStart() {
				Log.e("TEST", "Payment - START");
			}
		};
	}

	public interface OnStripeListener {
		void onError(Exception e);

		void onInitialize();
	}

	/**
	 * Extends the init callbacks with payment progress, and pay calls onInitialize on it each time
	 * the picker opens.
	 */
	public interface OnStateListener extends OnStripeListener {
		void on3DSecure(boolean state);

		void onComplete();
	}
}
