/*
 * Sets a stored card as the default or removes it, depending on Action, and reports the result
 * through OnWfpSetDefaultListener. The constructor builds a JSON body with onPostBuild, attaches
 * it with addJSON, then calls getQuery on the service URI with the long timeout. onParse reads
 * whichever of the set_default_card and clear_card objects the response holds, checking each one
 * separately.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

public class QueryCardMenage extends OkAsyncQuery {

	private OnWfpSetDefaultListener mListener;
	private boolean mTimeOut = false;

	public QueryCardMenage(Options options, int id_card, Action action, OnWfpSetDefaultListener listener) {
		mListener = listener;
		Uri.Builder builder = options.getService().getServiceUri();
		// DEFAULT maps to the set_default_card command and DELETE to clear_card, and onParse looks
		// for a response object under the same name.
		addJSON(onPostBuild(options.getService().getId(), id_card, action.isDefault() ? "set_default_card" : "clear_card", options.getClient().getPhone(), options.getClient().getCode()));
		getQuery(builder.build().toString(), new Config(Config.Timeout.LONG));
	}

	@Override
	protected void onParse(ResponseBody response, String str, String command, int code) {
		if (mTimeOut || str == null) {
			if (mListener != null) {
				mListener.onError(new Exception("Timeout exception."));
			}
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(str);
			if (jsonObject.has("set_default_card") && !jsonObject.isNull("set_default_card")) {
				JSONObject setDefault = jsonObject.getJSONObject("set_default_card");
				// A missing status counts as 1. Success is reported only when data is present and
				// non-null, and failure only when error_data is a non-empty string, so some
				// replies produce no callback.
				boolean status = setDefault.optInt("status", 1) == 1;
				if (status) {
					if (setDefault.has("data") && !setDefault.isNull("data") && mListener != null) {
						mListener.onSuccess();
					}
				} else {
					if (setDefault.has("error_data") && !setDefault.isNull("error_data")) {
						String msgError = setDefault.optString("error_data");
						if (mListener != null && msgError != null && !msgError.isEmpty()) {
							mListener.onError(new Exception(msgError));
						}
					}
				}
			}
			if (jsonObject.has("clear_card") && !jsonObject.isNull("clear_card")) {
				JSONObject clearCard = jsonObject.getJSONObject("clear_card");
				// Missing error and status default to 0 and 1, so {"clear_card":{}} counts as
				// success, while {"clear_card":{"status":0}} without error_data gives no callback.
				int err = clearCard.optInt("error", 0);
				boolean status = clearCard.optInt("status", 1) == 1;
				if (status && err == 0) {
					if (mListener != null) {
						mListener.onSuccess();
					}
				} else {
					if (clearCard.has("error_data") && !clearCard.isNull("error_data")) {
						String msgError = clearCard.optString("error_data");
						if (mListener != null && msgError != null && !msgError.isEmpty()) {
							mListener.onError(new Exception(msgError));
						}
					}
				}
			}
		} catch (JSONException e) {
			if (mListener != null) {
				mListener.onError(new Exception("Error or something happens"));
			}
		}
	}

	@Override
	public void onError(IOException e, int code) {
		mTimeOut = true;
		if (mListener != null) {
			mListener.onError(new Exception(String.format("Code: %s Message: %s", code, e.getMessage())));
		}
	}

	/**
	 * args[0] is the phone and args[1] the code; id_taxi is sent as a string while id_card stays a
	 * number.
	 */
	private JSONObject onPostBuild(int id_taxi, int id_card, String action, String... args) {
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("command", action)
					.put("id_taxi", String.valueOf(id_taxi))
					.put("phone", args[0])
					.put("code", args[1])
					.put("id_card", id_card);
		} catch (JSONException e) {
			e.fillInStackTrace();
		}
		return jsonObject;
	}

	public interface OnWfpSetDefaultListener {
		void onSuccess();

		void onError(Exception e);
	}

	public enum Action {
		DEFAULT, DELETE;

		public boolean isDefault() {
			return this == DEFAULT;
		}
	}
}
