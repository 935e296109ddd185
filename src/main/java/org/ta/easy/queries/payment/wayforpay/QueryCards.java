/*
 * Fetches the customer's saved cards from the taxi service and delivers them as a list of Cards
 * through OnWfpCardsListener. The constructor posts a get_cards JSON body built by onPostBuild
 * with the long timeout. onParse unpacks the get_cards object, and onError reports transport
 * failures with the code and message.
 */
package org.ta.easy.queries.payment.wayforpay;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Cards;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.utils.net.Config;
import org.ta.easy.utils.net.OkAsyncQuery;

public class QueryCards extends OkAsyncQuery {

	private OnWfpCardsListener mListener;
	private boolean mTimeOut = false;

	public QueryCards(Options options, OnWfpCardsListener listener) {
		mListener = listener;
		Uri.Builder builder = options.getService().getServiceUri();
		addJSON(onPostBuild(options.getService().getId(), options.getClient().getPhone(), options.getClient().getCode()));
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
			if (jsonObject.has("get_cards") && !jsonObject.isNull("get_cards")) {
				jsonObject = jsonObject.getJSONObject("get_cards");
				int err = jsonObject.optInt("error", 0);
				// Absent status and error default to 1 and 0, so only an explicit non-1 status or
				// a non-zero error is treated as failure.
				boolean status = jsonObject.optInt("status", 1) == 1;
				if (status && err == 0) {
					// A successful reply without a data array produces no callback. An empty array
					// yields onSuccess with an empty list, and a data array of two objects yields
					// a two-element list.
					if (jsonObject.has("data") && !jsonObject.isNull("data")) {
						List<Cards> cards = new ArrayList<>();
						JSONArray arr = jsonObject.getJSONArray("data");
						for (int i = 0; i < arr.length(); i++) {
							cards.add(new Cards(arr.getJSONObject(i)));
						}
						if (mListener != null) {
							mListener.onSuccess(cards);
						}
					}
				} else {
					if (mListener != null) {
						mListener.onError(new Exception("Server request error."));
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
	 * args[0] is the phone and args[1] the code, matching the order the constructor passes.
	 */
	private JSONObject onPostBuild(int id_taxi, String... args) {
		final JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("command", "get_cards")
					.put("id_taxi", String.valueOf(id_taxi))
					.put("phone", args[0])
					.put("code", args[1]);
		} catch (JSONException e) {
			e.fillInStackTrace();
		}
		return jsonObject;
	}

	public interface OnWfpCardsListener {
		void onSuccess(List<Cards> cards);

		void onError(Exception e);
	}
}
