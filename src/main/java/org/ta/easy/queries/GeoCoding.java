/*
 * Reverse-geocodes one LatLng into an AddressPush using whichever map provider the service
 * settings name, and reports the outcome through a GeoCodingListener. The constructor reads the
 * map type from the TaxiService and Customer singletons, builds that provider's request and starts
 * it at once, so creating the object is what sends the query. The map type is kept in a field
 * because onParse switches on it again to pick the parser for the reply. Each parser ends in
 * onSuccess when a street-level address was found, onEmpty when the point has no street, or
 * onError for bad replies; a transport failure sets a flag that onParse checks.
 */
package org.ta.easy.queries;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.Customer;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.MapType;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.OpenStreetPersonalApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.queries.mapping.YandexApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class GeoCoding extends OkAsyncQuery {

	/**
	 * Every callback is made from the parsing methods; onEmpty still receives an AddressPush
	 * carrying coordinates, so the caller can keep the point even without a street.
	 */
	public interface GeoCodingListener {
		void onEmpty(AddressPush addressPush);

		void onSuccess(AddressPush addressPush);

		void onError(ServerFails serverFails);
	}

	/**
	 * May be null; each callback site checks it first, so with a null listener the query runs but
	 * no result is delivered.
	 */
	private GeoCodingListener mListener;
	/**
	 * Set by onError; once it is true, a later onParse reports HTTP_TIMEOUT instead of parsing.
	 */
	private boolean mTimeOut = false;
	/**
	 * Chosen once in the constructor and read again in onParse, so the reply is parsed with the
	 * same provider choice the request was built from.
	 */
	private MapType mapType;
	/**
	 * The requested point; the parsers fall back to it whenever the reply carries no coordinates
	 * of its own.
	 */
	private LatLng mLatLng;

	public GeoCoding(LatLng latlng,
                     GeoCodingListener listener) {
		super();
		mListener = listener;
		mLatLng = latlng;

		// Settings come from the current TaxiService singleton, so the provider and key reflect
		// whichever service is active at construction time.
		Options opt = new Options(TaxiService.getInstance(), Customer.getInstance());
		TaxiServiceSettings settings = opt.getService().getSettings();

		mapType = settings.getMapType();

		// GOOGLE_YANDEX shares the Yandex request and parser; any map type not listed here falls
		// to the Google branch.
		switch (mapType) {
			case VISICOM:
				TaxiService service = TaxiService.getInstance();
				Customer customer = Customer.getInstance();
				// Visicom requests carry the service id and the customer's phone and code
				// alongside the map key.
				VisicomApi visicom = new VisicomApi(settings.getMapKey(), service.getId(), customer.getPhone(), customer.getCode());
				getQuery(visicom.getGeoCode(mLatLng));
				break;
			case GOOGLE_YANDEX:
			case YANDEX:
				YandexApi yandex = new YandexApi(settings.getMapKey());
				yandex.setLanguage(opt.getService().getCountryCode());

				getQuery(yandex.getGeoCode(mLatLng), true);
				break;
			case OSM:
				// Plain OSM is built with a null endpoint, unlike the custom and personal
				// variants, which pass their own base URL.
				OpenStreetApi osm = new OpenStreetApi(null);
				osm.setLanguage(opt.getService().getCountryCode());
				getQuery(osm.getGeoCode(mLatLng), true);
				break;
			case OSMCUSTOMTILE:
				OpenStreetCustomApi osmc = new OpenStreetCustomApi("http://geocode.example:8071/nominatim");
				osmc.setLanguage(opt.getService().getCountryCode());
				getQuery(osmc.getGeoCode(mLatLng), true);
				break;
			case OSMPERSONAL:
				OpenStreetPersonalApi osmp = new OpenStreetPersonalApi(settings.getMapGeocodeUrl());
				osmp.setLanguage(opt.getService().getCountryCode());
				getQuery(osmp.getGeoCode(mLatLng), true);
				break;
			default:
				GoogleApi google = new GoogleApi(settings.getMapKey());
				google.setLanguage(opt.getService().getCountryCode());
				getQuery(google.getGeoCode(mLatLng));
				break;
		}
	}

	@Override
	protected void onParse(ResponseBody response, String result, String url, int code) {
		// A null body is treated the same as a transport failure and reported as a timeout.
		if (mTimeOut || result == null) {
			if (mListener != null) {
				mListener.onError(ServerFails.HTTP_TIMEOUT);
			}
		} else {
			// OSM and OSMCUSTOMTILE ask for the suburb to be joined to the city name, while
			// OSMPERSONAL passes false, so only its town and village matches get a second part.
			switch (mapType) {
				case VISICOM:
					jsonVisicom(result);
					break;
				case YANDEX:
				case GOOGLE_YANDEX:
					jsonYandex(result);
					break;
				case OSMCUSTOMTILE:
				case OSM:
					this.jsonNominatim(result, true);
					break;
				case OSMPERSONAL:
					this.jsonNominatim(result, false);
					break;
				case GOOGLE:
					this.jsonGoogle(result);
					break;
			}
		}
	}

	@Override
	public void onError(IOException e, int code) {
		// Marks the query as failed, so a later onParse for it reports a timeout instead of
		// parsing.
		mTimeOut = true;
		if (mListener != null) {
			mListener.onError(ServerFails.SERVER_ERROR);
		}
	}

	/**
	 * Two reply formats are handled, chosen by the service API level: from 50 up, the address sits
	 * in a map_reverse_geocode object with its own coords; below that, it is a feature with
	 * properties and a geo_centroid.
	 */
	private void jsonVisicom(String api_response) {
		AddressPush data = new AddressPush();

		if (TaxiService.getInstance().getApi() >= 50) {
			try {
				JSONObject all_json = new JSONObject(api_response);
				// If the key is missing or the listener is null, nothing is reported for this
				// reply.
				if (mListener != null && all_json.has("map_reverse_geocode")) {
					data.setDataType(4);
					// A JSON null is detected by its string form "null" and becomes onEmpty at the
					// requested point.
					if (!all_json.get("map_reverse_geocode").toString().equals("null")) {
						JSONObject geocode = new JSONObject(all_json.get("map_reverse_geocode").toString());
						JSONObject coords = new JSONObject(geocode.get("coords").toString());

						// Coordinates are read as strings and then parsed, which accepts both
						// numeric and quoted JSON numbers.
						double lat = Double.valueOf(coords.get("lat").toString());
						double lng = Double.valueOf(coords.get("lng").toString());

						data.setLongitude(lng);
						data.setLatitude(lat);
						data.setOneStr("");
						data.setCountry("");

						if (geocode.has("city")) {
							data.setCity(geocode.getString("city"));
						}

						if (geocode.has("street")) {
							data.setStreet(geocode.getString("street"));
						}

						if (geocode.has("home")) {
							data.setHouse(geocode.getString("home"));
						}

						this.mListener.onSuccess(data);
					} else {
						data.setDataType(4);
						data.setOneStr("");
						data.setCountry("");
						data.setLongitude(mLatLng.longitude);
						data.setLatitude(mLatLng.latitude);

						this.mListener.onEmpty(data);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				if (mListener != null) {
					mListener.onError(ServerFails.SERVER_ERROR);
				}
			}
		} else {
			try {
				JSONObject js = new JSONObject(api_response);

				if (js.has("properties") && !js.isNull("properties")) {

					JSONObject properties = js.getJSONObject("properties");

					data.setDataType(4);
					data.setOneStr("");
					data.setCountry("");

					if (!properties.isNull("settlement")) {
						data.setCity(properties.getString("settlement"));
					}

					// The street is set only when both parts exist, joined type first; for
					// example, street_type "vul." and street "Main" give "vul. Main".
					if (!properties.isNull("street") && !properties.isNull("street_type")) {
						data.setStreet(String.format("%s %s", properties.getString("street_type"), properties.getString("street")));
					}

					if (!properties.isNull("name")) {
						data.setHouse(properties.getString("name"));
					}

					// The distance from the requested point to the found address, when the reply
					// gives one.
					if (!properties.isNull("dist_meters")) {
						data.setDistanceToPoint(properties.getInt("dist_meters"));
					}

					if (!js.isNull("geo_centroid") && !js.isNull("geo_centroid")) {
						JSONObject geo = js.getJSONObject("geo_centroid");

						if (!geo.isNull("coordinates")) {
							// GeoJSON order puts longitude at index 0 and latitude at index 1; for
							// example, [30.5, 50.4] gives latitude 50.4 and longitude 30.5.
							JSONArray arr_coord = geo.getJSONArray("coordinates");
							data.setLongitude(arr_coord.getDouble(0));
							data.setLatitude(arr_coord.getDouble(1));
						}
					}

					if (this.mListener != null) {
						this.mListener.onSuccess(data);
					}
				} else {
					data.setDataType(4);
					data.setOneStr("");
					data.setCountry("");
					data.setLongitude(mLatLng.longitude);
					data.setLatitude(mLatLng.latitude);

					if (this.mListener != null) {
						this.mListener.onEmpty(data);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
				if (mListener != null) {
					mListener.onError(ServerFails.SERVER_ERROR);
				}
			}
		}
	}


	private void jsonGoogle(String api_response) {
		try {
			JSONObject all_json = new JSONObject(api_response);

			// Any status other than OK is reported as a server error rather than through onEmpty.
			String status = all_json.getString("status");
			if (!status.equals("OK")) {
				if (mListener != null) {
					mListener.onError(ServerFails.SERVER_ERROR);
				}
				return;
			}

			JSONArray resultsJson = all_json.getJSONArray("results");
			// Only the first result is used; an empty results array throws JSONException and so
			// ends in onError.
			JSONObject geocodingResultsJson = resultsJson.getJSONObject(0);

			JSONArray address_components = geocodingResultsJson.getJSONArray("address_components");

			AddressPush data = new AddressPush();

			data.setDataType(4);
			data.setOneStr("");

			data.setCountry(this.googleAddressByKind(address_components, "country"));
			data.setCity(this.googleAddressByKind(address_components, "locality"));

			String street = this.googleAddressByKind(address_components, "route");

			String house = this.googleAddressByKind(address_components, "street_number");

			// "Unnamed Road" is kept as the street here so that the check below can turn it into
			// onEmpty; when there is no street, the sublocality stands in.
			if (street != null && !street.isEmpty() || street.equalsIgnoreCase("Unnamed Road")) {
				data.setStreet(street);
				if (house != null && !house.isEmpty()) {
					data.setHouse(house);
				}
			} else {
				data.setStreet(this.googleAddressByKind(address_components, "sublocality"));
			}

			data.setPostalCode(this.googleAddressByKind(address_components, "postal_code"));
			data.setLatitude(mLatLng.latitude);
			data.setLongitude(mLatLng.longitude);

			// A route named Unnamed Road counts as no street: the street is cleared and onEmpty is
			// sent, with country, city and postal code still filled.
			if (!data.getStreet().equalsIgnoreCase("Unnamed Road")) {
				if (this.mListener != null) {
					this.mListener.onSuccess(data);
				}
			} else {

				data.setStreet("");
				if (this.mListener != null) {
					this.mListener.onEmpty(data);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.onError(ServerFails.SERVER_ERROR);
			}
		}
	}

	/**
	 * need_suburb decides whether a suburb is appended for city and state matches; town and
	 * village matches append the county whenever one is present.
	 */
	private void jsonNominatim(String api_response, boolean need_suburb) {
		try {

			JSONObject all_json = new JSONObject(api_response);

			// A point with no address, such as open water, is read as an empty address and ends in
			// onEmpty.
			if (!all_json.has("address") || all_json.isNull("address")) {
				all_json.put("address", new JSONObject());
			}

			JSONObject addressObject = all_json.getJSONObject("address");

			AddressPush data = new AddressPush();

			data.setDataType(4);
			data.setOneStr("");

			data.setCountry(addressObject.optString("country", ""));

			String city = "";
			String suburb = "";
			String street = "";
			String house = "";

			// The locality comes from the first key present in the order city, town, state,
			// village, and with none of them the city stays unset; for example, city "A" with
			// suburb "B" and need_suburb true gives "A / B".
			if (addressObject.has("city") && !addressObject.isNull("city")) {

				city = addressObject.optString("city", "");
				suburb = addressObject.optString("suburb", "");

				if (suburb != null && !suburb.isEmpty() && need_suburb) {
					data.setCity(String.format("%s / %s", city, suburb));

				} else {

					data.setCity(city);

				}
			} else if (addressObject.has("town") && !addressObject.isNull("town")) {
				city = addressObject.optString("town", "");
				suburb = addressObject.optString("county", "");

				if (suburb != null && !suburb.isEmpty()) {
					data.setCity(String.format("%s / %s", city, suburb));

				} else {

					data.setCity(city);

				}

			} else if (addressObject.has("state") && !addressObject.isNull("state")) {

				city = addressObject.optString("state", "");
				suburb = addressObject.optString("suburb", "");

				if (suburb != null && !suburb.isEmpty() && need_suburb) {
					data.setCity(String.format("%s / %s", city, suburb));

				} else {

					data.setCity(city);

				}
			} else if (addressObject.has("village") && !addressObject.isNull("village")) {
				city = addressObject.optString("village", "");
				suburb = addressObject.optString("county", "");

				if (suburb != null && !suburb.isEmpty()) {
					data.setCity(String.format("%s / %s", city, suburb));

				} else {

					data.setCity(city);

				}

			}

			street = addressObject.optString("road", "");
			house = addressObject.optString("house_number", "");

			// A house number is kept only together with a road; a number without a road is
			// dropped.
			if (street != null && !street.isEmpty() && house != null && !house.isEmpty()) {
				data.setStreet(street);
				data.setHouse(house);
			} else {
				data.setStreet(street);
			}

			data.setPostalCode(addressObject.optString("postcode", ""));
			data.setLatitude(mLatLng.latitude);
			data.setLongitude(mLatLng.longitude);

			// A non-empty road decides success; otherwise the result goes through onEmpty with the
			// street blank.
			if (street != null && !street.isEmpty()) {

				if (this.mListener != null) {
					this.mListener.onSuccess(data);
				}
			} else {

				data.setStreet("");

				if (this.mListener != null) {
					this.mListener.onEmpty(data);
				}

			}

		} catch (JSONException e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.onError(ServerFails.SERVER_ERROR);
			}
		}
	}

	/**
	 * Walks every featureMember and sends one callback per GeoObject, so a single reply can call
	 * the listener several times. The same AddressPush is reused across iterations, so fields set
	 * from an earlier member stay unless a later one overwrites them.
	 */
	private void jsonYandex(String s_response) {
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(s_response);
			double lat_pos, long_pos;
			// A missing or null response object is reported as a server error.
			if (!jsonObject.isNull("response")) {

				AddressPush addressPush = new AddressPush();

				addressPush.setDataType(4);
				addressPush.setOneStr("");

				JSONObject meta_response = jsonObject.getJSONObject("response");

				JSONObject j_collection = meta_response.getJSONObject("GeoObjectCollection");

				JSONArray featureMember = j_collection.optJSONArray("featureMember");

				if (featureMember != null && featureMember.length() > 0) {

					boolean after_first = false;

					for (int i = 0; i < featureMember.length(); i++) {

						JSONObject oneAddr = featureMember.getJSONObject(i);

						if (!oneAddr.has("GeoObject") || oneAddr.isNull("GeoObject")) {
							continue;
						}

						JSONObject GeoObject = oneAddr.getJSONObject("GeoObject");

						boolean is_street_finded = false;
						JSONObject metaDataProperty, GeocoderMetaData, Address;

						if (GeoObject.has("metaDataProperty") && !GeoObject.isNull("metaDataProperty") &&
								(metaDataProperty = GeoObject.getJSONObject("metaDataProperty")).has("GeocoderMetaData") &&
								!metaDataProperty.isNull("GeocoderMetaData")) {

							GeocoderMetaData = metaDataProperty.getJSONObject("GeocoderMetaData");

							String kind = GeocoderMetaData.getString("kind");

							// A result of kind street or house counts as a street match; for other
							// kinds, the district name is tried as the street instead.
							if (kind.equalsIgnoreCase("street") || kind.equalsIgnoreCase("house")) {
								is_street_finded = true;
							}

							if (GeocoderMetaData.has("Address") && !GeocoderMetaData.isNull("Address")) {
								Address = GeocoderMetaData.getJSONObject("Address");
								JSONArray Components = Address.optJSONArray("Components");

								// Country and city are overwritten for every member that has an
								// Address, and become empty when the component is absent.
								addressPush.setCountry(this.yandexAddressByKind(Components, "country"));
								addressPush.setCity(this.yandexAddressByKind(Components, "locality"));

								String street = this.yandexAddressByKind(Components, "street");
								String house = this.yandexAddressByKind(Components, "house");

								if (is_street_finded) {

									if (!street.isEmpty()) {
										addressPush.setStreet(street);
									}
									if (!house.isEmpty()) {
										addressPush.setHouse(house);
									}

								} else {
									String district = this.yandexAddressByKind(Components, "district");
									is_street_finded = !district.isEmpty();
									if (is_street_finded) {
										addressPush.setStreet(district);
									}
								}


							}

						}

						lat_pos = mLatLng.latitude;
						long_pos = mLatLng.longitude;

						// the first object keeps the requested position, later ones use their own point
						if (after_first && GeoObject.has("Point") && !GeoObject.isNull("Point")) {
							JSONObject Point = GeoObject.getJSONObject("Point");

							// pos holds "longitude latitude" separated by a space; for example,
							// "30.5 50.4" gives latitude 50.4 and longitude 30.5.
							String sLatLng = Point.getString("pos");
							String[] latlong = sLatLng.split(" ");
							lat_pos = Double.parseDouble(latlong[1]);
							long_pos = Double.parseDouble(latlong[0]);

						}

						after_first = true;

						addressPush.setLatitude(lat_pos);
						addressPush.setLongitude(long_pos);


						if (is_street_finded) {

							if (this.mListener != null) {
								this.mListener.onSuccess(addressPush);
							}

						} else {

							// Clearing the street on the shared object stops a street from an
							// earlier member being carried into this callback.
							addressPush.setStreet("");
							if (this.mListener != null) {
								this.mListener.onEmpty(addressPush);
							}

						}


					}
				} else {
					// No match for the point: the requested position, with no street.
					addressPush.setLatitude(mLatLng.latitude);
					addressPush.setLongitude(mLatLng.longitude);
					if (this.mListener != null) {
						this.mListener.onEmpty(addressPush);
					}
				}
			} else if (mListener != null) {
				mListener.onError(ServerFails.SERVER_ERROR);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.onError(ServerFails.SERVER_ERROR);
			}
		}
	}

	/**
	 * Returns the name of the first component whose kind matches, ignoring case, or an empty
	 * string; components that fail to parse are skipped.
	 */
	private String yandexAddressByKind(JSONArray Components, String kind) {

		for (int j = 0; j < Components.length(); j++) {
			try {
				JSONObject Component = Components.getJSONObject(j);
				String name = Component.getString("name");
				if (Component.getString("kind").equalsIgnoreCase(kind)) {
					return name;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Every component is scanned and the result is overwritten on each match, so when several
	 * components carry the kind, the last one wins; the break only leaves the inner loop over
	 * kinds. Returns an empty string, not null, when nothing matches.
	 */
	private String googleAddressByKind(JSONArray address_components, String... kind) {
		String result = "";
		for (int j = 0; j < address_components.length(); j++) {
			try {
				JSONObject address_component = address_components.getJSONObject(j);
				String long_name = address_component.getString("long_name");

				JSONArray types = address_component.getJSONArray("types");

				for (int i = 0; i < types.length(); i++) {
					for (String k : kind) {
						if (types.getString(i).equals(k)) {
							result = long_name;
							break;
						}
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
}
