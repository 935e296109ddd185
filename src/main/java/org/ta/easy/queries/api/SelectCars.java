/*
 * Asks the service for free cars near a location and hands them to a listener as Driver objects.
 * The constructor sends the client's identity, the coordinates and a car type chosen the same way
 * as for an order. That type is the first tariff's unless the order names a non-empty one. onParse
 * turns each entry of the get_select_cars array into a Driver.
 */
package org.ta.easy.queries.api;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class SelectCars extends OkAsyncQuery {

	/**
	 * Set by onError; once it is true, onParse skips the body and reports HTTP_TIMEOUT.
	 */
	private boolean mTimeOut = false;

	private OnFreeCarListener mListener;

	public interface OnFreeCarListener {

		void onShowNearestCars(List<Driver> drivers);

		void onEmptyNearestCars();

		void onError(ServerFails failsApi);

	}
	
	public SelectCars(Options options, LatLng stayLocation, OnFreeCarListener listener) {
		mListener = listener;
		// carType stays an empty string when there are no tariffs and the order names none.
		String carType = new String();
		List<TaxiServiceTariffs.Tariff> tariffs = options.getService().getTariffsList();
		if (tariffs.size() > 0) {
			carType = tariffs.get(0).getCarType();
		}
		if (options.getOrder().getTariffCar() != null && !options.getOrder().getTariffCar().isEmpty()) {
			carType = options.getOrder().getTariffCar();
		}
		Uri uri = options.getService().getServiceUri()
				.appendQueryParameter("command", "get_select_cars")
				.appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
				.appendQueryParameter("phone", options.getClient().getPhone())
				.appendQueryParameter("code", options.getClient().getCode())
				.appendQueryParameter("lat", String.valueOf(stayLocation.latitude))
				.appendQueryParameter("lng", String.valueOf(stayLocation.longitude))
				.appendQueryParameter("car_type", carType)
				.build();
		getQuery(uri);
	}
	
	@Override
	protected void onParse(ResponseBody responseBody, String result, String headerResponse, int responseCode) {
		if (!mTimeOut && (result != null)) {
			try {
				List<Driver> nearestCars = new ArrayList<>();
				JSONObject data = new JSONObject(result);
				// A missing, null or empty array leaves the list empty rather than raising an
				// error.
				if (data.has("get_select_cars") && !data.isNull("get_select_cars")) {
					final JSONArray array = data.getJSONArray("get_select_cars");
					if (array.length() > 0) {
						for(int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							Driver car = new Driver(obj);
							nearestCars.add(car);
						}
					}
				}
				// With no cars, onEmptyNearestCars fires and onShowNearestCars still follows with
				// the empty list, so listeners receive both calls.
				if (mListener != null) {
					if (nearestCars.isEmpty()) {
						mListener.onEmptyNearestCars();
					}
					mListener.onShowNearestCars(nearestCars);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.toString());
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
	protected void onError(IOException e, int responseCode) {
		// A transport failure is reported as HTTP_TIMEOUT here, the same code onParse uses after a
		// timeout.
		mTimeOut = true;
		if (mListener != null) {
			mListener.onError(ServerFails.HTTP_TIMEOUT);
		}
	}

}
