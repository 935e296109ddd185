/*
 * Fetches Google place details for an AddressPush's place id and turns the reply into a new
 * AddressPush with coordinates, city, street, house, postal code and, for places of interest, the
 * place name. The constructor sends the request at once. onParse then checks the timeout flag set
 * by onError before parsing, and for each reply it reaches, the listener gets one onSuccess or one
 * onError.
 */
package org.ta.easy.queries;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class GoogleGeoByPlace extends OkAsyncQuery {

	public interface OnRequestListener {
		void onSuccess(AddressPush addressPush);

		void onError(ServerFails serverFails);
	}

	private OnRequestListener mListener;

	private boolean mTimeOut = false;

	public GoogleGeoByPlace(TaxiServiceSettings settings,
                            AddressPush place,
                            OnRequestListener pListener) {
		super();
		this.mListener = pListener;

		// With no settings or no place, no request is sent and the listener is never called.
		if(settings == null || place == null){
			return;
		}
		GoogleApi google = new GoogleApi(settings.getMapKey());
		google.setLanguage(null);
		getQuery(google.getPlaceDetails(place.getPlaceId()));
	}

	@Override
	protected void onParse(ResponseBody response, String result, String url, int code) {
		if (mTimeOut || result == null) {

			if (mListener != null) {
				mListener.onError(ServerFails.HTTP_TIMEOUT);
			}

		} else {

			this.autoCompleteByGoogle(result);
		}
	}

	@Override
	public void onError(IOException e, int code) {
		mTimeOut = true;
		if (mListener != null) {
			mListener.onError(ServerFails.SERVER_ERROR);
		}
	}

	private void autoCompleteByGoogle(String api_response) {

		try {
			JSONObject all_json = new JSONObject(api_response);

			String status = all_json.getString("status");
			if (!status.equals("OK")) {
				if (mListener != null) {
					mListener.onError(ServerFails.SERVER_ERROR);
				}
				return;
			}

			// Place details return a single result object rather than an array, and its geometry
			// location supplies the coordinates.
			JSONObject geocodingResultsJson = all_json.getJSONObject("result");

			JSONArray address_components = geocodingResultsJson.getJSONArray("address_components");

			JSONObject location = geocodingResultsJson.getJSONObject("geometry").getJSONObject("location");

			double lat = location.getDouble("lat");
			double lng = location.getDouble("lng");

			AddressPush addr = new AddressPush();

			addr.setDataType(2);

			// The place name becomes the point label when any listed type appears; the first
			// matching type ends the scan.
			if (!geocodingResultsJson.isNull("types")) {
				JSONArray types = geocodingResultsJson.getJSONArray("types");
				for (int i = 0; i < types.length(); i++) {
					String typeName = types.getString(i);
					if (typeName.equals("establishment")) {
						addr.setPoint(geocodingResultsJson.optString("name"));
						break;
					} else if (typeName.equals("point_of_interest") ||
							typeName.equals("airport") ||
							typeName.equals("park")) {
						addr.setPoint(geocodingResultsJson.optString("name"));
						break;
					}
				}
			}

			addr.setCity(IncompleteAddress.find_name_from_google_json("locality", address_components));
			addr.setStreet(IncompleteAddress.find_name_from_google_json("route", address_components));
			addr.setHouse(IncompleteAddress.find_name_from_google_json("street_number", address_components));
			addr.setPostalCode(IncompleteAddress.find_name_from_google_json("postal_code", address_components));
			addr.setLatitude(lat);
			addr.setLongitude(lng);

			if (this.mListener != null) {
				this.mListener.onSuccess(addr);
			}

		} catch (JSONException e) {
			// Malformed or incomplete JSON, such as a missing geometry, is reported as a server
			// error.
			if (mListener != null) {
				mListener.onError(ServerFails.SERVER_ERROR);
			}
		}
	}
}
