/*
 * Asks the taxi service whether the customer has a default card and reports the answer through
 * OnCardAvailableListener. The constructor puts the command, service id, phone and code into the
 * URI as query parameters, calls onCheck, then hands the URI to getQuery. onParse or onError later
 * turns the outcome into one listener call.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class CardAvailable extends OkAsyncQuery {

	private OnCardAvailableListener mListener;
	/**
	 * Set by onError; if onParse runs afterwards, it reports a timeout instead of parsing.
	 */
	private boolean mTimeOut = false;

	public CardAvailable(OnCardAvailableListener listener) {
		mListener = listener;
		TaxiService taxi = TaxiService.getInstance();
		Uri targetUri = taxi.getServiceUri().appendQueryParameter("command", "check_default_card")
				.appendQueryParameter("id_taxi", String.valueOf(taxi.getId()))
				.appendQueryParameter("phone", Customer.getInstance().getPhone())
				.appendQueryParameter("code", Customer.getInstance().getCode())
				.build();
		if (mListener != null) {
			mListener.onCheck();
		}
		getQuery(targetUri);
	}

	@Override
	protected void onParse(ResponseBody response, String str, String command, int code) {
		if (mTimeOut || str == null) {
			mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(str);
			if (jsonObject.has("check_default_card") && !jsonObject.isNull("check_default_card")) {
				jsonObject = jsonObject.getJSONObject("check_default_card");
				int status = jsonObject.getInt("status");
				// A negative status carries a numeric error code, which ServerFails.getWhichOne
				// maps to a failure reason.
				if (status < 0) {
					int err = jsonObject.getInt("error");
					if (null != mListener)
						mListener.onError(ServerFails.getWhichOne(err));
					return;
				}
				// Status 1 means a default card exists and 2 means there are none. Any other
				// non-negative status yields no callback, and so does a missing or null
				// check_default_card object.
				switch (status) {
					case 1:
						if (mListener != null)
							mListener.onSuccess();
						break;
					case 2:
						// no cards
						if (mListener != null)
							mListener.onCardEmpty();
						break;
				}
			}
		} catch (JSONException e) {
			mListener.onError(ServerFails.SERVER_ERROR);
		}
	}

	@Override
	protected void onError(IOException e, int code) {
		mTimeOut = true;
		if (mListener != null) {
			mListener.onError(ServerFails.SERVER_ERROR);
		}
	}

	public interface OnCardAvailableListener {
		void onCheck();

		void onSuccess();

		void onCardEmpty();

		void onError(ServerFails reason);
	}
}
