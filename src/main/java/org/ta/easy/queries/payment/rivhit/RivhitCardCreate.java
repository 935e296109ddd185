/*
 * The same instance sends both requests, and mRePost tells onParse which reply has arrived. While
 * it is false, the card processor's JSON is routed into getReSendPostToTaxiService; once it is
 * true, the "add_rivhit_card" result is read. Each request gets its JSON body through addJSON just
 * before getQuery and uses the long timeout. The verification id comes from the
 * RivhitCustomParameter given to the constructor.
 */
package org.ta.easy.queries.payment.rivhit;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

/**
 * Adds a card in two steps. First it posts data to the Rivhit URL. Then it forwards that reply,
 * with the customer credentials and verification id, to the taxi service command
 * "add_rivhit_card". onSuccess fires only when the second reply accepts the card.
 */
public class RivhitCardCreate extends OkAsyncQuery {
	private OnCardCreateListener mListener;
	private boolean mTimeOut = false;
	/**
	 * Copied from the parameter's verification_id, which is 0 when the card-empty reply carried
	 * none.
	 */
	private int mVerificationId = 0;
	private boolean mRePost = false;

	public interface OnCardCreateListener {
		void onError(ServerFails error);

		void onSuccess();

		void onBegin();
	}

	public RivhitCardCreate(RivhitCustomParameter param, JSONObject data, OnCardCreateListener listener) {
		mListener = listener;
		mVerificationId = param.getId();
		addJSON(data);
		if (mListener != null)
			mListener.onBegin();
		getQuery(param.getUrl().toString(),
				new Config(Config.Timeout.LONG));
	}

	private void getReSendPostToTaxiService(JSONObject responseJSON) throws JSONException {
		TaxiService service = TaxiService.getInstance();
		Uri uri = service.getServiceUri()
				.appendQueryParameter("command", "add_rivhit_card").build();
		// JSONObject.put changes responseJSON in place and returns it, so the processor's fields
		// and the customer credentials travel together in one body.
		JSONObject jsonObject = responseJSON.put("id_taxi", service.getId())
				.put("phone", Customer.getInstance().getPhone())
				.put("code", Customer.getInstance().getCode())
				.put("verification_id", mVerificationId);
		addJSON(jsonObject);
		// Set before getQuery, so the next reply is handled as the second step and not forwarded
		// again.
		mRePost = true;
		getQuery(uri, new Config(Config.Timeout.LONG));
	}

	@Override
	protected void onParse(ResponseBody responseBody, String source, String method, int code) {
		if (mTimeOut || source == null) {
			mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}
		try {
			JSONObject responseJSON = new JSONObject(source);
			if (!mRePost)
				getReSendPostToTaxiService(responseJSON);
			else if (mListener != null) {
				JSONObject added = responseJSON.getJSONObject("add_rivhit_card");
				// Accepted only when status is 1 and error is 0 or absent: {"status":1} succeeds,
				// while {"status":0} reaches getWhichOne(0).
				if (added.optInt("status", 0) == 1 && added.optInt("error", 0) == 0)
					mListener.onSuccess();
				else
					mListener.onError(ServerFails.getWhichOne(added.optInt("error", 0)));
			}
		} catch (JSONException e) {
			// Also reached when either reply is not JSON or the second lacks the "add_rivhit_card"
			// object.
			mListener.onError(ServerFails.SERVER_ERROR);
		}
	}

	@Override
	protected void onError(IOException error, int code) {
		mTimeOut = true;
		if (mListener != null)
			mListener.onError(ServerFails.SERVER_ERROR);
	}
}
