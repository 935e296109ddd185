/*
 * Logs the customer in to the taxi service and spreads the login response over many listener
 * callbacks. The constructor stops with onNotAuthorized when the phone or code is missing;
 * otherwise it sends a "login" request with the push token and the OS and app versions.
 * parseJSONAuthorization writes the API level, account, invite code and country code to the
 * TaxiService and Customer singletons. It then reports, in this order, tariffs, top places,
 * service info, settings and finally one of unpaid, unrated or success, and it ends each parse
 * with onComplete.
 */
package org.ta.easy.queries.api;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.OrderStatus;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.instances.TaxiServiceTariffs;
import org.ta.easy.queries.GeoCoding;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.CountryCodes;
import org.ta.easy.utils.net.OkAsyncQuery;

public class Authorization extends OkAsyncQuery {

	private OnAuthorizeTaskListener mListener;

	/**
	 * Set by onError so that a later onParse reports HTTP_TIMEOUT and onComplete without parsing.
	 */
	private boolean mTimeOut = false;

	public interface OnAuthorizeTaskListener {

		void onSuccess(Order orders, boolean hasActiveOrder);

		void onError(ServerFails serverFails);

		void onNotAuthorized(String phone, String code);

		void onUnRated(int id);

		void onUnPaid(Order order);

		void onProfileEmpty(Requirements requirements, Customer customer);

		void onComplete();

		void onServiceTariffs(TaxiServiceTariffs serviceTariffs);

		void onServiceInfo(TaxiServiceInfo serviceInfo);

		void onServiceSettings(LatLng position, TaxiServiceSettings serviceSettings, double distanceUnit, String currency, boolean useCashlessPayment);

		void onTopOrders(List<AddressPush> fromPlaces, List<AddressPush> toPlaces);
	}

	public Authorization(String pushToken, OnAuthorizeTaskListener listener) {
		super();

		mListener = listener;

		Options options = new Options(TaxiService.getInstance(), Customer.getInstance(), null);

		String phone = options.getClient().getPhone();
		String code = options.getClient().getCode();

		// With no stored credentials no request is sent; the listener decides what to do next.
		if (phone == null || phone.isEmpty() || code == null || code.isEmpty()){
			mListener.onNotAuthorized(phone, code);
			return;
		}

		// device_type is always sent as "-1", together with the push token and the version
		// strings.
		Uri url = options.getService().getServiceUri()
				.appendQueryParameter("command", "login")
				.appendQueryParameter("id_taxi", String.valueOf(options.getService().getId()))
				.appendQueryParameter("phone", phone)
				.appendQueryParameter("code", code)
				.appendQueryParameter("a_push_token", pushToken)
				.appendQueryParameter("device_type", "-1")
				.appendQueryParameter("version_os", options.getClient().getVersionOS())
				.appendQueryParameter("version_app", options.getClient().getVersionApp())
				.build();

		getQuery(url);
	}

	@Override
	protected void onParse(ResponseBody body, String response, String uri, int code) {
		// onComplete follows the error so that anything waiting for the end of the login is
		// released.
		if (mTimeOut || response == null) {
			if (mListener != null)
				mListener.onError(ServerFails.HTTP_TIMEOUT);

			if (mListener != null)
				mListener.onComplete();

			return;
		}

		parseJSONAuthorization(response);
	}

	@Override
	public void onError(IOException error, int requestCode) {
		mTimeOut = true;
		if (mListener != null)
			mListener.onError(ServerFails.SERVER_ERROR);
	}

	private void parseJSONAuthorization(String response) {

		try {
			JSONObject json = new JSONObject(response);
			JSONObject jsonLogin = json.getJSONObject("login");

			// This is stored before the status check, so it is set even for a failed login;
			// NearestPlaces branches its Visicom parsing on this value.
			TaxiService.getInstance().setApi(json.getString("api"));

			// Status -1 means failure. Error 1 becomes PARSE_FIELDS, 2 NOT_FOUND and 3
			// SERVER_ERROR, and any other code goes through getWhichOne; the finally block still
			// sends onComplete.
			if (jsonLogin.getInt("status") == -1) {
				int error = jsonLogin.getInt("error");
				switch (error) {
					case 1:
						if (mListener != null)
							mListener.onError(ServerFails.PARSE_FIELDS);
						break;
					case 2:
						if (mListener != null)
							mListener.onError(ServerFails.NOT_FOUND);
						break;
					case 3:
						if (mListener != null)
							mListener.onError(ServerFails.SERVER_ERROR);
						break;
					default:
						if (mListener != null)
							mListener.onError(ServerFails.getWhichOne(error));
				}

				return;
			}

			String x = jsonLogin.optString("x", "0.0");
			String y = jsonLogin.optString("y", "0.0");

			// The login-level "x" is the latitude and "y" the longitude; missing values give 0,0.
			LatLng serviceLocation = new LatLng(Double.parseDouble(x), Double.parseDouble(y));

			// Compared as text without regard to case, so a JSON true and a string "TRUE" both
			// enable it.
			boolean enableCardOnline = jsonLogin.optString("use_cashless_payment", "false").equalsIgnoreCase("true");
			String currency = jsonLogin.optString("currency", null);
			double distanceUnit = jsonLogin.optDouble("distance_unit", 0);

			updateClient(jsonLogin);
			Order currentOrder = new Order();
			boolean hasActiveOrder = false;

			if (jsonLogin.has("order") && !jsonLogin.isNull("order")) {
				JSONObject jsonOrder = jsonLogin.getJSONObject("order");

				String orderStatus = jsonOrder.optString("order_status", "");
				String orderId = jsonOrder.optString("id_order", "");

				// The assignment inside the condition marks an active order whenever "id_order" is
				// a non-empty string.
				if (hasActiveOrder = !orderId.isEmpty()) {

					if (!orderStatus.isEmpty())
						currentOrder.setStatus(OrderStatus.getByID(Integer.parseInt(orderStatus)));

					currentOrder.setIdOrder(Integer.parseInt(orderId));

					List<AddressPush> routeOrderCurrent = new ArrayList<>();

					if (jsonOrder.has("order_route") && !jsonOrder.isNull("order_route")) {

						JSONArray routeAddressOrderCurrent = jsonOrder.getJSONArray("order_route");

						for (int i = 0; i < routeAddressOrderCurrent.length(); i++) {
							JSONObject currentRoAddress = routeAddressOrderCurrent.getJSONObject(i);

							String city = currentRoAddress.optString("city_route", "");
							String street = currentRoAddress.optString("street", "");
							// In route entries, as at login level, "x" is the latitude and "y" the
							// longitude.
							String latitude = currentRoAddress.optString("x", "0.0");
							String longitude = currentRoAddress.optString("y", "0.0");

							AddressPush addressCurrent = new AddressPush(city, street,
									Double.parseDouble(latitude), Double.parseDouble(longitude));
							routeOrderCurrent.add(addressCurrent);
						}

					}
					currentOrder.setRoad(routeOrderCurrent);
				}
			}

			JSONObject custom = new JSONObject();
			// "tarif" is required; without it getJSONArray throws, and the whole login is reported
			// as SERVER_ERROR.
			custom.put("tarif", jsonLogin.getJSONArray("tarif"));

			if (jsonLogin.has("add_tariffs"))
				custom.put("add_tariffs", jsonLogin.getJSONArray("add_tariffs"));

			TaxiServiceTariffs taxiServiceTariffs = new TaxiServiceTariffs(custom);

			if (mListener != null)
				mListener.onServiceTariffs(taxiServiceTariffs);

			// Runs only when the key is present and not null; an empty value falls back to the
			// device locale's country in lower case.
			if (!jsonLogin.isNull("country_code")) {
				String countryCode = jsonLogin.optString("country_code", "");

				if (countryCode == null || countryCode.isEmpty())
					countryCode = Locale.getDefault().getCountry().toLowerCase();

				TaxiService.getInstance().setCountryCode(new CountryCodes().returnCode(countryCode));
			}

			List<AddressPush> fromPlaceList = new ArrayList<>();
			List<AddressPush> toPlaceList = new ArrayList<>();

			if (!jsonLogin.isNull("top_orders")) {
				JSONArray jsonTopOrders = jsonLogin.getJSONArray("top_orders");

				for (int i = 0; i < jsonTopOrders.length(); i++) {
					JSONObject jsonAddressFrom = jsonTopOrders.getJSONObject(i);
					AddressPush address = new AddressPush();
					// Data type 3 marks top-order places, while NearestPlaces uses 1 for nearby
					// places.
					address.setDataType(3);

					if (!jsonAddressFrom.isNull("address")) {
						address.setStreet(jsonAddressFrom.getString("address"));
						address.setOneStr(jsonAddressFrom.getString("address"));
					}

					// Coordinates are set only when both are present, with "x" as latitude.
					if (!jsonAddressFrom.isNull("x") && !jsonAddressFrom.isNull("y")) {
						address.setLatitude(jsonAddressFrom.getDouble("x"));
						address.setLongitude(jsonAddressFrom.getDouble("y"));
					}

					fromPlaceList.add(address);
				}

			}

			if (!jsonLogin.isNull("top_orders_to")) {

				JSONArray jsonTopOrdersTo = jsonLogin.getJSONArray("top_orders_to");

				for (int i = 0; i < jsonTopOrdersTo.length(); i++) {
					JSONObject jsonAddressTo = jsonTopOrdersTo.getJSONObject(i);
					AddressPush address = new AddressPush();

					address.setDataType(3);
					if (!jsonAddressTo.isNull("address")) {
						address.setStreet(jsonAddressTo.getString("address"));
						address.setOneStr(jsonAddressTo.getString("address"));
					}

					if (!jsonAddressTo.isNull("x") && !jsonAddressTo.isNull("y")) {
						address.setLatitude(jsonAddressTo.getDouble("x"));
						address.setLongitude(jsonAddressTo.getDouble("y"));
					}

					toPlaceList.add(address);
				}

			}

			if (mListener != null)
				mListener.onTopOrders(fromPlaceList, toPlaceList);

			TaxiServiceInfo serviceInfo = null;

			if (jsonLogin.has("info") && !jsonLogin.isNull("info")) {
				serviceInfo = getInfo(jsonLogin);

				// The profile check sits inside the listener test, so with no listener it is
				// skipped and parsing goes on.
				if (mListener != null) {
					mListener.onServiceInfo(serviceInfo);

					// When isRequirementsIncomplete returns true, onProfileEmpty ends the flow here.
					// Settings, unpaid and unrated handling are skipped.
					if (jsonLogin.optBoolean("require_profile_info", false)) {
						Customer customer = new Customer(jsonLogin.getJSONObject("profile"));

						if (customer.isRequirementsIncomplete(serviceInfo.getRequirements())) {

							mListener.onProfileEmpty(serviceInfo.getRequirements(), customer);

							return;
						}
					}
				}
			}

			if (jsonLogin.has("setup") && !jsonLogin.isNull("setup")) {

				TaxiServiceSettings serviceSettings = getSetup(jsonLogin);


				// A service info with a city replaces the login "x"/"y" position, and that
				// position is both reported and geocoded.
				if (serviceInfo != null && !serviceInfo.isCityEmpty()) {
					serviceLocation = serviceInfo.getPosition();
				}

				if (mListener != null)
					mListener.onServiceSettings(serviceLocation, serviceSettings, distanceUnit, currency, enableCardOnline);

				// The geocoding result fills TaxiService country and city, which NearestPlaces
				// removes from Google "vicinity" text; empty or failed results leave them as they
				// were.
				setLocateService(serviceLocation);

			}

			boolean isUnpaidExist = false;
			int unRatedExists = -1;

			// isNull is also true for a missing key, so an absent "unpaid" leaves the flag false.
			if (!jsonLogin.isNull("unpaid"))
				isUnpaidExist = getUnpaid(currentOrder, jsonLogin.getJSONObject("unpaid"));

			if (jsonLogin.has("unrated"))
				unRatedExists = jsonLogin.getInt("unrated");

			// The default of -1 means no unrated order; any value 0 or above is passed on as the
			// id to rate.
			boolean isUnRatedExist = unRatedExists >= 0;

			if (mListener != null) {

				// Unpaid wins over unrated, and unrated over success, so only one of the three is
				// ever reported.
				if (isUnpaidExist)
					mListener.onUnPaid(currentOrder);
				else if (isUnRatedExist)
					mListener.onUnRated(unRatedExists);
				else
					mListener.onSuccess(currentOrder, hasActiveOrder);

			}

		} catch (JSONException e) {
			if (mListener != null)
				mListener.onError(ServerFails.SERVER_ERROR);

		} finally {
			// Runs on every path out of the try, including the early returns for a failed login or
			// an incomplete profile and after a JSON error.
			if (mListener != null)
				mListener.onComplete();
		}
	}

	private void setLocateService(LatLng serviceLocation) {

		new GeoCoding(serviceLocation, new GeoCoding.GeoCodingListener() {
			@Override
			public void onSuccess(AddressPush address) {
				TaxiService.getInstance().setCountry(address.getCountry());
				TaxiService.getInstance().setCity(address.getCity());
			}

			@Override
			public void onEmpty(AddressPush addressPush) {

			}

			@Override
			public void onError(ServerFails serverFails) {

			}
		});


	}

	/**
	 * The account and the invite code are changed only when their keys are present and not null.
	 */
	private void updateClient(JSONObject jsonLogin) throws JSONException {
		if (!jsonLogin.isNull("account")) {
			double account = jsonLogin.optDouble("account", 0);
			Customer.getInstance().setAccountValue(account);
		}

		if (!jsonLogin.isNull("invite_code")) {
			String inviteCode = jsonLogin.getString("invite_code");
			Customer.getInstance().setInviteCode(inviteCode);
		}
	}

	private TaxiServiceSettings getSetup(JSONObject jsonLogin) throws JSONException {
		// The login-level "card_pay_enable" is copied into the setup object so that
		// TaxiServiceSettings reads it from the same place as the rest; it defaults to false.
		boolean enableCardOnline = jsonLogin.optBoolean("card_pay_enable", false);
		JSONObject jsonSetup = jsonLogin.getJSONObject("setup");
		jsonSetup.put("card_pay_enable", enableCardOnline);
		return new TaxiServiceSettings(jsonSetup);
	}

	private TaxiServiceInfo getInfo(JSONObject jsonLogin) throws JSONException {
		JSONObject jsonInfo = jsonLogin.getJSONObject("info");
		return new TaxiServiceInfo(jsonInfo);
	}

	/**
	 * Always returns true; it overwrites the id, status and route of the current order with the
	 * unpaid trip, using the from and to addresses as a two-point route.
	 */
	private boolean getUnpaid(Order currentOrder, JSONObject jsonUnpaid){

		currentOrder.setStatus(OrderStatus.ORDER_UNPAID);

		currentOrder.setIdOrder(jsonUnpaid.optInt("id"));
		currentOrder.setDate(jsonUnpaid.optString("date"));
		currentOrder.setTime(jsonUnpaid.optString("time"));
		currentOrder.setGeneralTime(jsonUnpaid.optLong("general_time"));
		currentOrder.setTimeWaitFact(jsonUnpaid.optLong("waiting_time"));
		currentOrder.setDistanceFact(jsonUnpaid.optDouble("distance", 0d));
		currentOrder.setPriceFact(jsonUnpaid.optDouble("price", 0d));

		List<AddressPush> list = new ArrayList<>();

		list.add(new AddressPush(jsonUnpaid.optString("address_from")));
		list.add(new AddressPush(jsonUnpaid.optString("address_to")));

		currentOrder.setRoad(list);


		return true;
	}

}
