/*
 * Asks the taxi service whether the current customer has a stored card and reports the answer
 * through OnCardAvailableListener. The constructor builds the "get_rivhit_card" query from the
 * TaxiService and Customer singletons, calls onCheck and starts the request. The OkAsyncQuery base
 * then calls back onParse with the reply, or onError on a transport failure. A status below zero
 * maps the "error" code to a ServerFails value. Status 1 reports success, and status 2 hands the
 * reply to RivhitCustomParameter through onCardEmpty so a card can be added.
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
import org.ta.easy.utils.net.OkAsyncQuery;

public class RivhitCardAvailable extends OkAsyncQuery {
	private OnCardAvailableListener mListener;
	/**
	 * Set by onError, so that a later onParse reports a timeout instead of parsing.
	 */
	private boolean mTimeOut;

	public interface OnCardAvailableListener {
		void onError(ServerFails error);

		void onSuccess();

		void onCardEmpty(RivhitCustomParameter parameter);

		void onCheck();
	}

	public RivhitCardAvailable(OnCardAvailableListener listener) {
		mTimeOut = false;
		mListener = listener;
		TaxiService taxiService = TaxiService.getInstance();
		Uri uri = taxiService.getServiceUri()
				.appendQueryParameter("command", "get_rivhit_card")
				.appendQueryParameter("id_taxi", String.valueOf(taxiService.getId()))
				.appendQueryParameter("phone", Customer.getInstance().getPhone())
				.appendQueryParameter("code", Customer.getInstance().getCode()).build();
		// onCheck fires before the request is started, so the listener always sees it ahead of any
		// result.
		if (mListener != null)
			mListener.onCheck();
		getQuery(uri);
	}

	@Override
	protected void onParse(ResponseBody responseBody, String source, String method, int code) {
		if (mTimeOut || source == null) {
			mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}
		try {
			JSONObject rootJson = new JSONObject(source);
			if (rootJson.has("get_rivhit_card") && !rootJson.isNull("get_rivhit_card")) {
				JSONObject subJson = rootJson.getJSONObject("get_rivhit_card");
				int status = subJson.getInt("status");
				if (status < 0) {
					int error = subJson.getInt("error");
					if (mListener != null)
						mListener.onError(ServerFails.getWhichOne(error));
					return;
				}
				// Any other non-negative status, like a reply without the "get_rivhit_card"
				// object, ends with no listener call.
				switch (status) {
					case 1:
						if (mListener != null)
							mListener.onSuccess();
						break;
					case 2:
						if (mListener != null)
							mListener.onCardEmpty(new RivhitCustomParameter(subJson));
						break;
				}
			}
		} catch (JSONException e) {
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
