/*
 * Fetches the taxi service's info with the info command and reports it to a listener. A null
 * service skips the request and calls onComplete at once. A good reply yields a TaxiServiceInfo
 * through onSuccess, followed by onComplete, while every failure path calls only onError.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class ServiceInfo extends OkAsyncQuery {

	private boolean mTimeOut = false;

	private OnServiceInfoListener mListener;

	public interface OnServiceInfoListener {

		/**
		 * isPrivacyNotAvailable is the negation of the info's own privacy flag.
		 */
		void onSuccess(TaxiServiceInfo data, boolean isPrivacyNotAvailable);
		void onError(ServerFails failsApi);
		void onComplete();

	}
	
	public ServiceInfo(TaxiService service, OnServiceInfoListener listener) {
		mListener = listener;
		if (service != null) {
			Uri uri = service.getServiceUri()
					.appendQueryParameter("command", "info")
					.appendQueryParameter("id_taxi", String.valueOf(service.getId()))
					.appendQueryParameter("device_type", String.valueOf(-1))
					.build();
			getQuery(uri);
		} else {
			if (mListener != null) {
				mListener.onComplete();
			}
		}
	}

	@Override
	protected void onParse(ResponseBody responseBody, String result, String headerResponse, int responseCode) {
		if (!mTimeOut && (result != null)) {
			try {
				JSONObject data = new JSONObject(result);
				// isNull is also true for a missing key, so a body without info ends in
				// SERVER_ERROR.
				if (!data.isNull("info") && data.has("info")) {
					JSONObject obj = data.getJSONObject("info");
					if (obj == null) {
						if (mListener != null) {
							mListener.onError(ServerFails.SERVER_ERROR);
						}
						return;
					}
					TaxiServiceInfo info = new TaxiServiceInfo(obj);
					if (mListener != null) {
						mListener.onSuccess(info, !info.isPrivacyAvailable());
						mListener.onComplete();
					}
				} else {
					if (mListener != null) {
						mListener.onError(ServerFails.SERVER_ERROR);
					}
				}
			} catch (JSONException e) {
				if (mListener != null) {
					mListener.onError(ServerFails.SERVER_ERROR);
				}
			}
		} else {
			if (mListener != null) {
				mListener.onError(ServerFails.HTTP_TIMEOUT);
			}
		}
	}

	@Override
	public void onError(IOException e, int responseCode) {
		// Any later onParse then skips the body and reports HTTP_TIMEOUT.
		mTimeOut = true;
		if (mListener != null) {
			mListener.onError(ServerFails.SERVER_ERROR);
		}
	}
	
}
