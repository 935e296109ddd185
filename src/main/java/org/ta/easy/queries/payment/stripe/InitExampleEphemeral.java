/*
 * Supplies Stripe's CustomerSession with ephemeral keys fetched through the taxi service's
 * "get_ephemeral_key" command. The constructor fixes the service and client query parameters in a
 * builder. createEphemeralKey adds Stripe's api_version and sends the request at most once per
 * instance. onParse reports the outcome to OnInitialization and passes the key JSON to the stored
 * EphemeralKeyUpdateListener, while onError notifies both listeners.
 */
package org.ta.easy.queries.payment.stripe;

import android.net.Uri;

import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

class InitExampleEphemeral extends OkAsyncQuery implements EphemeralKeyProvider {
	private OnInitialization mListener;
	/**
	 * Starts true and is cleared after the first request, so later calls from Stripe only replace
	 * the update listener and send nothing.
	 */
	private boolean prevent_dual_request;
	private Uri.Builder mBuilder;
	private EphemeralKeyUpdateListener mKeyUpdateListener;

	InitExampleEphemeral(Options options, OnInitialization listener) {
		mListener = listener;
		prevent_dual_request = true;

		mBuilder = options.getService().getServiceUri()
				.appendQueryParameter("command", "get_ephemeral_key")
				.appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
				.appendQueryParameter("phone", options.getClient().getPhone())
				.appendQueryParameter("code", options.getClient().getCode());
	}

	@Override
	public void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener ephemeralKeyUpdateListener) {
		mKeyUpdateListener = ephemeralKeyUpdateListener;
		// build followed by buildUpon works on a copy, so api_version is never appended to
		// mBuilder itself.
		Uri uri = mBuilder.build().buildUpon()
				.appendQueryParameter("api_version", apiVersion).build();
		if (prevent_dual_request) {
			getQuery(uri.toString(), new Config(Config.Timeout.SHORT).setLoggingInterceptor());
			prevent_dual_request = false;
		}
	}

	@Override
	protected void onParse(ResponseBody responseBody, String source, String method, int code) {
		// Without both listeners the reply is dropped, so nothing is reported before
		// createEphemeralKey has stored Stripe's listener.
		if (mListener == null || mKeyUpdateListener == null) return;
		if (source == null || source.isEmpty()) {
			mListener.onError(new Exception("Error: response empty"));
			return;
		}
		try {
			JSONObject root = new JSONObject(source);
			JSONObject response = root.optJSONObject("get_ephemeral_key");
			if (response != null && response.length() > 0) {
				int status = response.optInt("status", 0);
				if (status < 0) {
					mListener.onError(
							new Exception(String.format("Error code: %s, %s",
									response.getInt("error"), "Something happened")));
					return;
				}
				// onComplete runs before the key is handed to Stripe, and StripeHelper uses it to
				// create its payment objects.
				mListener.onComplete();
				String keyJson = response.getJSONObject("ephemeral_key").toString();
				if (!keyJson.isEmpty()) {
					mKeyUpdateListener.onKeyUpdate(keyJson);
				}
			} else {
				mListener.onError(new Exception("Error: no initialization parameters"));
			}
		} catch (JSONException e) {
			mListener.onError(e);
		}
	}

	@Override
	protected void onError(IOException error, int code) {
		// Stripe is told of a transport failure with code 0, and mListener gets the error.
		if (mKeyUpdateListener != null)
			mKeyUpdateListener.onKeyUpdateFailure(0, error.getMessage());
		if (mListener != null)
			mListener.onError(error);
	}

	public interface OnInitialization {
		void onError(Exception e);

		void onComplete();

	}
}
