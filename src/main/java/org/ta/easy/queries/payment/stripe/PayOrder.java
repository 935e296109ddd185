/*
 * Sends the taxi service's "pay_order" command for one order and parses the reply for
 * StripeHelper. The constructor fixes the phone, code, taxi id and order id in a builder, then
 * calls onStart. getCapturePayment adds a return URL and payment method id, and getConfirmPayment
 * adds a payment intent id; each sends its request on a copy of the builder. One onParse serves
 * both calls: a negative status becomes an error carrying error and error_data, otherwise the
 * "result" object drives onComplete and onSecretResponse.
 */
package org.ta.easy.queries.payment.stripe;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

class PayOrder extends OkAsyncQuery {
	private OnCapturePaymentListener mListener;
	private Uri.Builder mBuilder;

	PayOrder(Options options, int orderId, OnCapturePaymentListener listener) {
		mListener = listener;

		mBuilder = options.getService().getServiceUri()
				.appendQueryParameter("command", "pay_order")
				.appendQueryParameter("phone", options.getClient().getPhone())
				.appendQueryParameter("code", options.getClient().getCode())
				.appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
				.appendQueryParameter("id_order", String.valueOf(orderId));

		if (mListener != null)
			mListener.onStart();
	}

	void getCapturePayment(String returnUrl, String paymentMethodId) {
		// Copying through build and buildUpon keeps per-call parameters out of mBuilder, so
		// capture and then confirm can run on the same instance.
		Uri uri = mBuilder.build().buildUpon()
				.appendQueryParameter("return_url", returnUrl)
				.appendQueryParameter("payment_method_id", paymentMethodId)
				.build();
		getQuery(uri.toString(), new Config(Config.Timeout.SHORT));
	}

	void getConfirmPayment(String paymentId) {
		Uri uri = mBuilder.build().buildUpon()
				.appendQueryParameter("payment_intent_id", paymentId)
				.build();
		getQuery(uri.toString(), new Config(Config.Timeout.SHORT));
	}

	@Override
	protected void onParse(ResponseBody responseBody, String source, String method, int code) {
		if (mListener == null) return;
		if (source == null || source.isEmpty()) {
			mListener.onError(new Exception("Error: response empty"));
			return;
		}
		try {
			JSONObject root = new JSONObject(source);
			// An empty object {} takes the else branch, while a non-empty object without
			// "pay_order" throws and ends in the catch.
			if (root.length() > 0) {
				JSONObject response = root.getJSONObject("pay_order");
				int status = response.getInt("status");
				if (status < 0) {
					int error = response.getInt("error");
					String error_data = response.optString("error_data");
					mListener.onError(new Exception(String.format("Error code: %s, %s", error, error_data)));
					return;
				}
				JSONObject result = response.getJSONObject("result");
				// The two checks are independent, so a result holding success, requires_action and
				// secret fires both callbacks, onComplete first.
				if (result.has("success")) {
					mListener.onComplete(result.optBoolean("success"));
				}
				if (result.has("requires_action") && result.has("secret")) {
					boolean required = result.optBoolean("requires_action");
					String key = result.optString("secret");
					mListener.onSecretResponse(required, key);
				}
			} else {
				mListener.onError(new Exception("Api error, empty response body"));
			}
		} catch (JSONException e) {
			mListener.onError(e);
		}

	}

	@Override
	protected void onError(IOException error, int code) {
		// code is the HTTP code passed in by OkAsyncQuery and is placed in front of the exception
		// message.
		if (mListener != null) mListener.onError(new Exception(String.format("Error code: %s, %s", code, error.getMessage())));
	}

	public interface OnCapturePaymentListener {
		void onError(Exception e);

		void onComplete(boolean success);

		void onSecretResponse(boolean requires, String key);

		void onStart();
	}
}
