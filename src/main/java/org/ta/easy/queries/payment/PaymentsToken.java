/*
 * Fetches a payment token for the customer with the "get_payment_token" command and hands it to
 * OnPaymentTokenListener.onSuccess. The credentials and taxi id go as query parameters. onParse
 * expects a "payment_token" object whose negative status carries an error code. onError flags
 * mTimeOut so that a following onParse reports HTTP_TIMEOUT.
 */
package org.ta.easy.queries.payment;

import android.net.Uri;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class PaymentsToken extends OkAsyncQuery
{
	public PaymentsToken(OnPaymentTokenListener listener)
	{
		this.mListener = listener;
		final TaxiService taxiService = TaxiService.getInstance();
		final Uri.Builder builder = taxiService
				.getServiceUri()
				.appendQueryParameter("command", "get_payment_token")
				.appendQueryParameter("id_taxi", String.valueOf(taxiService.getId()))
				.appendQueryParameter("phone", Customer.getInstance().getPhone())
				.appendQueryParameter("code", Customer.getInstance().getCode());
		getQuery(builder.build());
	}

	@Override
	protected void onParse(ResponseBody body, String data, String request, int id)
	{
		if (mTimeOut || data == null)
		{
			mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}

		try
		{
			JSONObject json = new JSONObject(data);
			// isNull is true both when the key is absent and when it holds JSON null; either way
			// the reply becomes SERVER_ERROR.
			if (!json.isNull("payment_token"))
			{
				JSONObject jsonPayment = json.getJSONObject("payment_token");
				// Here failure means any negative status, read with getInt, so a missing "status"
				// throws and ends in the catch; 0 and positive values go on to read the token.
				if (jsonPayment.getInt("status") < 0)
				{
					int error = jsonPayment.getInt("error");
					if (mListener != null)
					{
						mListener.onError(ServerFails.getWhichOne(error));
					}
					return;
				}
				// getString throws when "token" is missing, which also ends in SERVER_ERROR.
				final String token = jsonPayment.getString("token");
				mListener.onSuccess(token);
			} else
			{
				if (mListener != null)
				{
					mListener.onError(ServerFails.SERVER_ERROR);
				}
			}
		} catch (JSONException e)
		{
			// Covers malformed JSON and the absence of any field the code reads with a get method
			// above.
			mListener.onError(ServerFails.SERVER_ERROR);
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
	private OnPaymentTokenListener mListener;

	public interface OnPaymentTokenListener
	{
		void onError(ServerFails err);

		void onSuccess(String token);
	}
}
