/*
 * Fetches places near a coordinate and hands them to the listener as AddressPush lists. The
 * constructor picks the source: the taxi service's own "nearest" command when service autocomplete
 * is on, otherwise one chosen by map type (Google nearby search, Visicom, or the service for the
 * Yandex and OSM types). onParse routes the response to the matching parser using the same
 * mServicePlaces and mMapType, so the choice made in the constructor and the dispatch there must
 * stay in step. Each parser reports HTTP_TIMEOUT after an IO error or a null body, and
 * SERVER_ERROR when the JSON cannot be read.
 */
package org.ta.easy.queries;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class NearestPlaces extends OkAsyncQuery {

	/**
	 * May be null; every callback call checks it first.
	 */
	private OnNearestPlacesListen mListener;

	/**
	 * Set only when service autocomplete is off; onParse reads it for dispatch.
	 */
	private MapType mMapType;

	/**
	 * Set by onError; the parsers check it and report HTTP_TIMEOUT instead of parsing.
	 */
	private boolean mTimeOut = false;
	private boolean mServicePlaces = false;

	public interface OnNearestPlacesListen{

		void onSuccess(List<AddressPush> nearAddresses);

		void onError(ServerFails serverFails);

	}


	public NearestPlaces(TaxiServiceSettings settings, LatLng latLng, OnNearestPlacesListen listen){
		super();

		mListener = listen;

		// A missing position becomes 0,0 so the URL builders still get numbers.
		if (latLng == null)
			latLng = new LatLng(0, 0);

		TaxiService service = TaxiService.getInstance();

		// Without a service or settings no query is sent and the listener is never called.
		if (service == null || settings == null) return;

		mServicePlaces = settings.isServiceAutoComplete();

		if (mServicePlaces) {
			getQuery(getTakeTaxiServiceUrl(service, latLng));
		} else {

			mMapType = settings.getMapType();

			switch (mMapType) {
				case GOOGLE:
					getQuery(new GoogleApi(settings.getMapKey())
							.setLanguage(service.getCountryCode())
							.getNearBySearch(latLng));
					break;
				case YANDEX:
				case GOOGLE_YANDEX:
				case OSM:
					getQuery(getTakeTaxiServiceUrl(service, latLng));
					break;
				case VISICOM:

					Customer customer = Customer.getInstance();

					// The Visicom request carries the service id and the customer's phone and
					// code.
					getQuery(new VisicomApi(settings.getMapKey(), service.getId(), customer.getPhone(), customer.getCode()).getNearBySearch(latLng));

					break;
			}
		}
	}

	@Override
	protected void onParse(ResponseBody body, String response, String uri, int code) {
		if (mServicePlaces) {
			getJsonTaxiService(response);
		} else {
			switch (mMapType) {
				case GOOGLE:
					getJsonGoogle(response);
					break;
				case YANDEX:
				case GOOGLE_YANDEX:
				case OSM:
					getJsonTaxiService(response);
					break;
				case VISICOM:
					getJsonVisicom(response);
					break;
			}
		}
	}

	@Override
	public void onError(IOException error, int requestCode) {
		// Once this is set, any later call to a parser also reports HTTP_TIMEOUT.
		mTimeOut = true;

		if (mListener != null) mListener.onError(ServerFails.HTTP_TIMEOUT);
	}

	/**
	 * Adds command=nearest, lat, lng, id_taxi, phone and code to the service's base URI; a
	 * latitude of 50.45 is sent as "50.45" by String.valueOf.
	 */
	private String getTakeTaxiServiceUrl(TaxiService service, LatLng latLng){
		Uri.Builder builder = service.getServiceUri();

		builder.appendQueryParameter("command", "nearest");
		builder.appendQueryParameter("lat", String.valueOf(latLng.latitude));
		builder.appendQueryParameter("lng", String.valueOf(latLng.longitude));
		builder.appendQueryParameter("id_taxi", String.valueOf(service.getId()));
		builder.appendQueryParameter("phone", Customer.getInstance().getPhone());
		builder.appendQueryParameter("code", Customer.getInstance().getCode());

		return builder.build().toString();
	}

	private void getJsonTaxiService(String jsonStr){

		if (mTimeOut || jsonStr == null) {
			if (mListener != null)
				mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}

		List<AddressPush> addressList = new ArrayList<>();

		try {

			JSONObject jsonObject = new JSONObject(jsonStr);

			// A missing or null "nearest" key leaves the list empty.
			if (jsonObject.has("nearest") && !jsonObject.isNull("nearest")) {

				JSONArray jsonApiArray = jsonObject.getJSONArray("nearest");

				if (jsonApiArray.length() > 0) {
					for (int i = 0; i < jsonApiArray.length(); i++) {
						JSONObject jsonPlace = jsonApiArray.getJSONObject(i);

						AddressPush address = new AddressPush();
						address.setDataType(1);
						// Missing fields default to an empty name and 0 coordinates.
						address.setPoint(jsonPlace.optString("name", ""));
						address.setLongitude(jsonPlace.optDouble("lng", 0d));
						address.setLatitude(jsonPlace.optDouble("lat", 0d));
						addressList.add(address);
					}
				}

			}

			// Success is reported only when at least one place was parsed; an empty result
			// produces no callback at all.
			if (mListener != null && !addressList.isEmpty())
				mListener.onSuccess(addressList);


		} catch (JSONException e) {
			e.printStackTrace();

			if (mListener != null)
				mListener.onError(ServerFails.SERVER_ERROR);
		}

	}

	private void getJsonVisicom(String jsonStr){

		if (mTimeOut || jsonStr == null) {
			if (mListener != null)
				mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}

		List<AddressPush> addressList = new ArrayList<>();

		try {

			JSONObject jsonAddress = new JSONObject(jsonStr);

			// The API level is stored on TaxiService by Authorization from the login response. At
			// 50 and above places come in "map_nearest" with "coords" objects; below that they
			// come as "features" or as a single object.
			if (TaxiService.getInstance().getApi() >= 50) {

				if (jsonAddress.has("map_nearest") && !jsonAddress.isNull("map_nearest")) {

					JSONArray jsonFeatures = jsonAddress.getJSONArray("map_nearest");

					for (int i = 0; i < jsonFeatures.length(); i++) {
						addressList.add(jsonAddressVisicom(((JSONObject) jsonFeatures.get(i))));
					}

					// Here success is reported even for an empty array, but a missing
					// "map_nearest" key produces no callback.
					if (mListener != null)
						mListener.onSuccess(addressList);
				}

			} else {

				// An object with no keys returns without calling the listener.
				if (jsonAddress.names() == null || jsonAddress.names().length() <= 0) return;

				if (jsonAddress.has("features") && !jsonAddress.isNull("features")) {

					JSONArray jsonFeatures = jsonAddress.getJSONArray("features");

					for (int i = 0; i < jsonFeatures.length(); i++) {
						addressList.add(jsonAddressVisicom(((JSONObject) jsonFeatures.get(i))));
					}

				} else {

					// Without a "features" array the whole response is read as one place.
					addressList.add(jsonAddressVisicom(jsonAddress));
				}

				if (mListener != null)
					mListener.onSuccess(addressList);
			}

		} catch (JSONException e) {
			e.printStackTrace();

			if (mListener != null)
				mListener.onError(ServerFails.SERVER_ERROR);
		}

	}

	private AddressPush jsonAddressVisicom(JSONObject jsonAddress) throws JSONException {
		AddressPush newAddress = new AddressPush();
		newAddress.setDataType(1);

		if (TaxiService.getInstance().getApi() >= 50) {
			// Rebuilding from toString works whether "coords" is a nested object or a string
			// holding JSON.
			JSONObject jsonCoords = new JSONObject(jsonAddress.get("coords").toString());
			String lat = jsonCoords.get("lat").toString();

			newAddress.setLongitude(Double.parseDouble(jsonCoords.get("lng").toString()));
			newAddress.setLatitude(Double.parseDouble(lat));

			if (jsonAddress.has("placeName"))
				newAddress.setPoint(jsonAddress.getString("placeName"));

			// city, street and home are required; if any one is missing, getString throws and the
			// whole response is reported as SERVER_ERROR.
			newAddress.setCity(jsonAddress.getString("city"));
			newAddress.setStreet(jsonAddress.getString("street"));
			newAddress.setHouse(jsonAddress.getString("home"));

		} else {
			JSONObject jsonProperties = jsonAddress.getJSONObject("properties");

			newAddress.setPoint(jsonProperties.optString("name", ""));
			// The point name takes "vitrine" when present, else "name", else an empty string.
			newAddress.setPoint(jsonProperties.optString("vitrine", jsonProperties.optString("name", "")));

			if (jsonProperties.has("address") && !jsonProperties.isNull("address")) {
				String jsonAddressTemp = jsonProperties.getString("address");
				// Splitting on commas keeps any spaces: "Kyiv, Main St, 5" gives city "Kyiv",
				// street " Main St" and house " 5".
				String[] strAddress = jsonAddressTemp.split(",");
				if (strAddress.length > 0) newAddress.setCity(strAddress[0]);
				if (strAddress.length > 1) newAddress.setStreet(strAddress[1]);
				if (strAddress.length > 2) newAddress.setHouse(strAddress[2]);
			}

			// The array is ordered longitude first, so index 1 is latitude and index 0 is
			// longitude.
			JSONArray jsonGeoCentroid = jsonAddress.getJSONObject("geo_centroid").getJSONArray("coordinates");
			newAddress.setLatitude(jsonGeoCentroid.getDouble(1));
			newAddress.setLongitude(jsonGeoCentroid.getDouble(0));
		}
		return newAddress;
	}

	private void getJsonGoogle(String jsonStr){

		if (mTimeOut || jsonStr == null) {
			if (mListener != null)
				mListener.onError(ServerFails.HTTP_TIMEOUT);
			return;
		}

		List<AddressPush> addressList = new ArrayList<>();

		try {

			JSONObject jsonObject = new JSONObject(jsonStr);
			// A missing "results" key throws and is reported as SERVER_ERROR; an empty array still
			// leads to onSuccess with an empty list.
			JSONArray jsonApiArray = jsonObject.getJSONArray("results");

			for (int i = 0; i < jsonApiArray.length(); i++){
				JSONObject jsonPlace = (JSONObject)jsonApiArray.get(i);

				AddressPush address = new AddressPush();
				address.setDataType(1);

				if (!jsonPlace.isNull("place_id"))
					address.setPlaceId(jsonPlace.getString("place_id"));

				address.setPoint(jsonPlace.optString("name", ""));
				// Removes ", <country>" and ", <city>" as stored on TaxiService, which
				// Authorization fills by reverse geocoding; with city "Kyiv", "Main St 5, Kyiv"
				// becomes "Main St 5".
				address.setStreet(jsonPlace.optString("vicinity", "")
						.replace(", " + TaxiService.getInstance().getCountry(), "")
						.replace(", " + TaxiService.getInstance().getCity(), "").trim());

				JSONObject jsonLocation = jsonPlace.getJSONObject("geometry").getJSONObject("location");
				// org.json's getString turns a numeric value into text, so numbers and numeric
				// strings both parse here.
				address.setLatitude(Double.parseDouble(jsonLocation.getString("lat")));
				address.setLongitude(Double.parseDouble(jsonLocation.getString("lng")));

				addressList.add(address);
			}

			if (mListener != null)
				mListener.onSuccess(addressList);

		} catch (JSONException e) {
			e.printStackTrace();

			if (mListener != null)
				mListener.onError(ServerFails.SERVER_ERROR);
		}

	}

}
