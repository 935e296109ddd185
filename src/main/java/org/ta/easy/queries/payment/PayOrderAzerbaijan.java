/*
 * Sends the same "pay_order" command as PayOrder, without a nonce, and treats a non-empty "url" in
 * the reply as the only sign of success, passing that url to onSuccess. The class is marked
 * deprecated. Parse and transport failures reach the listener as ServerFails values. onError sets
 * mTimeOut so that a later onParse goes to HTTP_TIMEOUT.
 */
package org.ta.easy.queries.payment;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

@Deprecated
public class PayOrderAzerbaijan extends OkAsyncQuery
{
	public PayOrderAzerbaijan(int orderId, OnPayListener listener)
	{
		this.mListener = listener;
		final TaxiService taxiService = TaxiService.getInstance();
		final Uri.Builder builder = taxiService
				.getServiceUri()
				.appendQueryParameter("command", "pay_order")
				.appendQueryParameter("phone", Customer.getInstance().getPhone())
				.appendQueryParameter("code", Customer.getInstance().getCode())
				.appendQueryParameter("id_taxi", String.valueOf(taxiService.getId()))
				.appendQueryParameter("id_order", String.valueOf(orderId));
		getQuery(builder.build());
	}

	@Override
	protected void onParse(ResponseBody body, String data, String request, int id)
	{

		if (mTimeOut || data == null)
		{
			if (mListener != null)
			{
				mListener.onError(ServerFails.HTTP_TIMEOUT);
			}
			return;
		}

		try
		{
			JSONObject payOrder = new JSONObject(data).getJSONObject("pay_order");
			int error = payOrder.optInt("error", 0);
			// optString without a default yields an empty string when "url" is missing, and the
			// isEmpty check below turns that into an error.
			String url = payOrder.optString("url");

			if (mListener != null)
			{
				// "status" is never read here, so a reply with status 1 but no url is reported as
				// an error.
				if (url == null || url.isEmpty())
				{
					mListener.onError(ServerFails.getWhichOne(error));
				} else
				{
					mListener.onSuccess(url);
				}
			}

		} catch (JSONException e)
		{
			// The parse failure is logged before the listener is told SERVER_ERROR.
			Log.e(TAG, e.toString());
			if (mListener != null)
			{
				mListener.onError(ServerFails.SERVER_ERROR);
			}
		}

	}

	@Override
	public void onError(IOException err, int id)
	{
		mTimeOut = true;
		if (mListener != null)
		{
			mListener.onError(ServerFails.SERVER_ERROR);
		}
	}

	private boolean mTimeOut = false;
	private OnPayListener mListener;

	public interface OnPayListener
	{
		void onError(ServerFails err);

		void onSuccess(String url);
	}

}
