/*
 * Fetches address autocomplete suggestions for typed text and turns them into AddressPush lists.
 * The constructor picks a backend from the taxi service settings and hands the resulting request
 * to the inherited getQuery: the taxi service's own autocomplete command, or a Visicom,
 * Nominatim-style, Google or Yandex-format endpoint. The response reaches onParse, which
 * dispatches on the same mServicePlaces flag and mType the constructor chose, so each JSON parser
 * matches the request that was sent. The parsers report through the single OnAutoCompleteListener,
 * with onSuccess for a list and onError with a ServerFails code otherwise.
 */
package org.ta.easy.queries;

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
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.OpenStreetPersonalApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.utils.net.OkAsyncQuery;

public class AutoCompleteAddress extends OkAsyncQuery {
   /**
    * Set by onError after a transport failure; onParse then treats any later response as a
    * timeout.
    */
   private boolean
      mTimeOut = false;
   /**
    * True when the settings ask for the taxi service's own autocomplete; it overrides mType in
    * both request building and parsing.
    */
   private boolean
      mServicePlaces = false;
   /**
    * Stored before any early return in the constructor, so a later onError can still reach it.
    */
   private OnAutoCompleteListener
      mListener;
   /**
    * Map provider from settings; stays null when the constructor returns early, since it is
    * assigned only after the null and empty checks.
    */
   private MapType
      mType;

   /**
    * onSuccess receives the parsed suggestions; onError receives a ServerFails category such as
    * ZERO_RESULTS, SERVER_ERROR, HTTP_TIMEOUT, NONE or PARSE_FIELDS.
    */
   public interface OnAutoCompleteListener {
      void onSuccess(List<AddressPush> result);

      void onError(ServerFails It);
   }

   /**
    * Builds and starts the request at once. With no TaxiService instance, null settings, or null
    * or empty text it returns without querying, and the listener is never called.
    */
   public AutoCompleteAddress(String text, TaxiServiceSettings ts, OnAutoCompleteListener listener) {
      mListener = listener;

      TaxiService service = TaxiService.getInstance();
      if (service == null || ts == null) return;
      if (text == null || text.isEmpty()) return;

      mType = ts.getMapType();
      mServicePlaces = ts.isServiceAutoComplete();

      // Service autocomplete wins regardless of the configured map type.
      if (mServicePlaces) {
         getQuery(requestTaxiService(service, text));
         return;
      }

      // Each map type selects its own request; both Yandex-flavoured types go through the taxi
      // service, whose replies onParse reads as a GeoJSON FeatureCollection.
      switch (mType) {
         case VISICOM: {
            // The Visicom request carries the map key, service id, customer phone and code, plus
            // the service location passed to getAutocomplete.
            getQuery(new VisicomApi(
               ts.getMapKey(),
               service.getId(),
               Customer.getInstance().getPhone(),
               Customer.getInstance().getCode()
            ).getAutocomplete(text, TaxiService.getInstance().getLatLng()));

            break;
         }

         case OSM: {
            getQuery(new OpenStreetApi(null).setLanguage(null).getAutocomplete(text));

            break;
         }

         case OSMPERSONAL: {
            getQuery(new OpenStreetPersonalApi(ts.getMapGeocodeUrl()).setLanguage(null).getAutocomplete(text));

            break;
         }

         case OSMCUSTOMTILE: {
            getQuery(new OpenStreetCustomApi("http://geocode.example:8077/nominatim/").setLanguage(null).getAutocomplete(text));

            break;
         }

         case GOOGLE: {
            getQuery(new GoogleApi(ts.getMapKey()).setLanguage(null).getAutocomplete(text));

            break;
         }

         case GOOGLE_YANDEX: {
            getQuery(requestTaxiService(service, text));

            break;
         }

         case YANDEX: {
            getQuery(requestTaxiService(service, text));

            break;
         }
      }
   }

   /**
    * Sends only the text after the first comma, trimmed, as input, together with customer code,
    * phone and taxi id. Example: in "Kyiv, Main st" the comma is at index 4, so begin is 5 and
    * input is "Main st"; text without a comma gives indexOf -1, begin 0, and the whole trimmed
    * text.
    */
   private String requestTaxiService(TaxiService service, String text) {
      int begin = text.indexOf(',') + 1;

      return service.getServiceUri().appendQueryParameter("command", "autocomplete")
               .appendQueryParameter("input", text.substring(begin, text.length()).trim())
               .appendQueryParameter("code", Customer.getInstance().getCode())
               .appendQueryParameter("phone", Customer.getInstance().getPhone())
               .appendQueryParameter("id_taxi", String.valueOf(service.getId()))
               .build().toString();
   }

   @Override
   protected void onParse(ResponseBody response, String content, String mime, int code) {
      // A null body or an earlier transport failure is reported as HTTP_TIMEOUT, so the parsers
      // never see null content.
      if (mTimeOut || content == null) {
         if (mListener != null) {
            mListener.onError(ServerFails.HTTP_TIMEOUT);
         }

         return;
      }

      // Mirrors the constructor's choice; the three OSM-based types share the Nominatim parser and
      // both Yandex types the GeoJSON parser.
      if (mServicePlaces) {
         jsonTaxiService(content);
      } else {
         switch (mType) {
            case VISICOM: {
               jsonVisicom(content);
               break;
            }

            case OSM:
            case OSMPERSONAL:
            case OSMCUSTOMTILE: {
               jsonNominatimMap(content);
               break;
            }

            case GOOGLE: {
               jsonGoogle(content);
               break;
            }

            case GOOGLE_YANDEX:
            case YANDEX: {
               jsonYandex(content);
               break;
            }
         }
      }
   }

   @Override
   public void onError(IOException error, int code) {
      // Marks the request as failed so any later onParse call reports a timeout instead of
      // parsing.
      mTimeOut = true;

      if (mListener != null) {
         mListener.onError(ServerFails.SERVER_ERROR);
      }
   }

   private void jsonVisicom(String json) {
      // The response shape depends on the service API level from the TaxiService singleton, the
      // same test ParseFeature repeats for each item.
      int typeServer = TaxiService.getInstance().getApi();
      if (typeServer >= 50) {
         // RESPONSE OF THE NEWER TAXI SERVICE API
         List<AddressPush> ls = new ArrayList<>();
         try {
            JSONObject data = new JSONObject(json);

            if (mListener != null) {
               // Newer servers wrap results in a map_search array; its absence is reported as NONE
               // rather than as an empty success.
               if (data.has("map_search")) {
                  JSONArray features = data.getJSONArray("map_search");

                  for (int i = 0; i < features.length(); i++) {
                     ls.add(ParseFeature(features.getJSONObject(i)));
                  }

                  mListener.onSuccess(ls);
               } else {
                  mListener.onError(ServerFails.NONE);
               }
            }
         } catch (JSONException e) {
            if (mListener != null) {
               mListener.onError(ServerFails.SERVER_ERROR);
            }
         }
      } else {
         // THIS BRANCH IS FOR COMPATIBILITY WITH OLDER VERSION OF SERVER APP
         List<AddressPush> ls = new ArrayList<>();
         try {
            JSONObject data = new JSONObject(json);

            if (mListener != null) {
               // Older servers return GeoJSON: a FeatureCollection yields one item per feature, a
               // single Feature one item; any other type value produces no listener call.
               if (data.has("type")) {
                  String type = data.getString("type");
                  if (type.equals("FeatureCollection")) {
                     JSONArray features = data.getJSONArray("features");

                     for (int i = 0; i < features.length(); i++) {
                        ls.add(ParseFeature(features.getJSONObject(i)));
                     }

                     mListener.onSuccess(ls);
                  } else if (type.equals("Feature")) {
                     ls.add(ParseFeature(data));

                     mListener.onSuccess(ls);
                  }
               } else {
                  mListener.onError(ServerFails.NONE);
               }
            }
         } catch (JSONException e) {
            if (mListener != null) {
               mListener.onError(ServerFails.SERVER_ERROR);
            }
         }
      }
   }

   /**
    * Converts one Visicom result into an AddressPush. Reporting PARSE_FIELDS here does not stop
    * the batch: the partly filled item is returned and still added to the caller's list.
    */
   private AddressPush ParseFeature(JSONObject feature) throws JSONException {
      AddressPush it = new AddressPush();
      // Data type 2 is set on every item built in this class's parsers.
      it.setDataType(2);

      int typeServer = TaxiService.getInstance().getApi();
      if (typeServer >= 50) {
         // RESPONSE OF THE NEWER TAXI SERVICE API
         String str = feature.get("coords").toString();
         if (str == null || str.isEmpty()) {
            mListener.onError(ServerFails.PARSE_FIELDS);

            return it;
         }

         JSONObject coord = new JSONObject(str);
         str = coord.get("lat").toString();
         it.setLongitude(Double.parseDouble(coord.get("lng").toString()));
         it.setLatitude(Double.parseDouble(str));

         it.setCity(feature.getString("city"));
         it.setStreet(feature.getString("street"));
         // The newer API names the house number field home.
         it.setHouse(feature.getString("home"));
      } else {
         // THIS BRANCH IS FOR COMPATIBILITY WITH OLDER VERSION OF SERVER APP
         // PARSE BLOCK PROPERTIES
         JSONObject properties = feature.getJSONObject("properties");

         // PARSE BLOCK COORDINATES
         JSONObject geometry = feature.getJSONObject("geo_centroid");
         // GeoJSON order is longitude then latitude, hence index 0 is the longitude.
         JSONArray coordinates = geometry.getJSONArray("coordinates");

         double longitude = coordinates.getDouble(0);
         double latitude = coordinates.getDouble(1);

         it.setLongitude(longitude);
         it.setLatitude(latitude);

         // PARSE BLOCK CATEGORY
         String category;
         // The category decides which property names hold the street and house.
         if ((category = properties.getString("categories")) == null || category.isEmpty()) {
            mListener.onError(ServerFails.PARSE_FIELDS);

            return it;
         } else {
            // For streets and districts the street is "type name", e.g. type "vul." and name
            // "Main" give "vul. Main", and the point repeats that street.
            if (category.equals("adr_street") || category.equals("adm_district")) {
               if (!properties.isNull("country")) {
                  it.setCountry(properties.getString("country"));
               }

               if (!properties.isNull("settlement")) {
                  it.setCity(properties.getString("settlement"));
               }

               if (!properties.isNull("type")) {
                  it.setStreet(String.format("%s %s", properties.getString("type"), properties.getString("name")));
               }

               it.setPoint(it.getStreet());

               return it;
            } else if (category.equals("adr_address")) {
               if (!properties.isNull("country")) {
                  it.setCountry(properties.getString("country"));
               }

               if (!properties.isNull("settlement")) {
                  it.setCity(properties.getString("settlement"));
               }

               if (!properties.isNull("street_type")) {
                  it.setStreet(
                     String.format("%s %s", properties.getString("street_type"), properties.getString("street"))
                  );
               }

               if (!properties.isNull("name")) {
                  it.setHouse(properties.getString("name"));

                  it.setPoint(
                     String.format("%s %s", properties.getString("street"), it.getHouse())
                  );
               } else {
                  it.setPoint(properties.getString("street"));
               }

               return it;
            } else if (!category.equals("adr_street") || !category.equals("adr_address") || !category.equals("adm_district")) {
               if (!properties.isNull("name")) {
                  it.setPoint(properties.getString("name"));
               }

               if (!properties.isNull("address")) {
                  String[] parts = properties.getString("address").split(",\\s");

                  if (parts.length >= 1) {
                     it.setCity(parts[0].trim());
                  }

                  if (parts.length >= 2) {
                     it.setStreet(parts[1].trim());
                  }

                  if (parts.length >= 3) {
                     it.setHouse(parts[2].trim());
                  }
               }

               return it;
            }
         }
      }

      // Reached by the newer-API branch once its fields are set.
      return it;
   }

   /**
    * Parses a Google Places autocomplete reply. Status ZERO_RESULTS maps to ZERO_RESULTS and any
    * status other than OK to SERVER_ERROR; a missing status, predictions, types, terms or
    * structured_formatting field fails the whole reply as SERVER_ERROR through the JSONException
    * handler.
    */
   private void jsonGoogle(String json) {
      try {
         JSONObject googlePlaces = new JSONObject(json);

         if (googlePlaces.getString("status").equals("ZERO_RESULTS")) {
            mListener.onError(ServerFails.ZERO_RESULTS);

            return;
         } else if (!googlePlaces.getString("status").equals("OK")) {
            mListener.onError(ServerFails.SERVER_ERROR);

            return;
         }

         List<AddressPush> ls = new ArrayList<>();
         JSONArray predsJsonArray = googlePlaces.getJSONArray("predictions");

         for (int i = 0; i < predsJsonArray.length(); i++) {
            AddressPush it = new AddressPush();
            it.setDataType(2);

            JSONObject feature = predsJsonArray.getJSONObject(i);

            if (!feature.isNull("place_id")) {
               it.setPlaceId(feature.getString("place_id"));
            }

            // Premises, subpremises and establishments are built from the terms array; every other
            // prediction uses structured_formatting.
            boolean isAddress = false;
            JSONArray types = feature.getJSONArray("types");
            for (int t = 0; t < types.length(); t++) {
               String type = types.getString(t);

               if (type.equalsIgnoreCase("premise") ||
                  type.equalsIgnoreCase("subpremise") ||
                  type.equalsIgnoreCase("establishment")) {
                  isAddress = true;

                  break;
               }
            }

            JSONObject format = feature.getJSONObject("structured_formatting");
            JSONArray terms = feature.getJSONArray("terms");
            // The first two terms go into oneStr in reverse order and the third to fifth into
            // street; e.g. terms A, B, C, D give oneStr "B, A" and street "C, D". Terms past the
            // fifth are dropped.
            if (isAddress) {
               for (int t = 0; t < terms.length(); t++) {
                  JSONObject prt = terms.getJSONObject(t);

                  switch (t) {
                     case 0: {
                        it.setOneStr(prt.getString("value"));
                        break;
                     }

                     case 1: {
                        it.setOneStr(String.format("%s, %s", prt.getString("value"), it.getOneStr()));

                        break;
                     }

                     case 2: {
                        it.setStreet(prt.getString("value"));

                        break;
                     }

                     case 3: {
                        it.setStreet(String.format("%s, %s", it.getStreet(), prt.getString("value")));

                        break;
                     }

                     case 4: {
                        it.setStreet(String.format("%s, %s", it.getStreet(), prt.getString("value")));

                        break;
                     }
                  }
               }
            } else {
               // Missing or null main or secondary text is skipped, leaving that field of the item
               // unset.
               if (format.has("main_text") && !format.isNull("main_text")) {
                  it.setOneStr(format.getString("main_text"));
               }

               if (format.has("secondary_text") && !format.isNull("secondary_text")) {
                  it.setStreet(format.getString("secondary_text"));
               }
            }

            ls.add(it);
         }

         if (mListener != null) {
            mListener.onSuccess(ls);
         }
      } catch (JSONException e) {
         if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
         }
      }
   }

   /**
    * Parses a GeoJSON FeatureCollection from the taxi service for the Yandex map types. A
    * different type is reported as ZERO_RESULTS, while an empty features array returns without any
    * listener call.
    */
   private void jsonYandex(String json) {
      List<AddressPush> ls = new ArrayList<>();
      try {
         JSONObject data = new JSONObject(json);

         if (!data.getString("type").equals("FeatureCollection")) {
            mListener.onError(ServerFails.ZERO_RESULTS);

            return;
         }

         JSONArray features = data.getJSONArray("features");
         if (features == null || features.length() <= 0) {
            return;
         }

         for (int i = 0; i < features.length(); i++) {
            AddressPush it = new AddressPush();
            it.setDataType(2);

            JSONObject feature = features.getJSONObject(i);
            if (feature.has("properties") && !feature.isNull("properties")) {
               JSONObject properties = feature.getJSONObject("properties");

               // optString yields an empty string for an absent name or description, so name
               // becomes the street and description the one-line text without further checks.
               it.setStreet(properties.optString("name"));
               it.setOneStr(properties.optString("description"));
            }

            if (feature.has("geometry") && !feature.isNull("geometry")) {
               JSONObject geometry = feature.getJSONObject("geometry");
               JSONArray coordinates = geometry.getJSONArray("coordinates");

               // Coordinates are longitude then latitude; a missing or non-numeric entry becomes
               // 0.
               double longitude = coordinates.optDouble(0, 0), latitude = coordinates.optDouble(1, 0);

               it.setLongitude(longitude);
               it.setLatitude(latitude);
            }

            ls.add(it);
         }

         if (mListener != null) {
            mListener.onSuccess(ls);
         }
      } catch (JSONException e) {
         if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
         }
      }
   }

   /**
    * Parses a Nominatim search array; an empty array is reported as ZERO_RESULTS, and a body that
    * is not a JSON array as SERVER_ERROR.
    */
   private void jsonNominatimMap(String json) {
      List<AddressPush> ls = new ArrayList<>();
      try {
         JSONArray data = new JSONArray(json);
         if (data.length() > 0) {
            for (int i = 0; i < data.length(); i++) {
               AddressPush it = new AddressPush();
               it.setDataType(2);

               JSONObject reverse = data.getJSONObject(i);
               if (!reverse.isNull("place_id")) it.setPlaceId(reverse.optString("place_id", ""));

               if (reverse.has("lat") && !reverse.isNull("lat") &&
                  reverse.has("lon") && !reverse.isNull("lon")) {
                  // Nominatim sends lat and lon as strings, so they are read as text and
                  // converted.
                  double latitude = Double.valueOf(reverse.optString("lat", "0")),
                     longitude = Double.valueOf(reverse.optString("lon", "0"));

                  it.setLatitude(latitude);
                  it.setLongitude(longitude);
               }

               // The result's type names a key inside address that holds the place's own name,
               // e.g. type "cafe" with address.cafe; that value becomes the point.
               String category = reverse.optString("type");

               if (reverse.has("address") && !reverse.isNull("address")) {
                  JSONObject address = reverse.getJSONObject("address");

                  it.setPostalCode(address.optString("postcode", ""));
                  it.setCountry(address.optString("country", ""));

                  if (category != null && !category.isEmpty() &&
                     address.has(category) && !address.isNull(category)) {
                     it.setPoint(address.optString(category, ""));
                  }

                  // City precedence is city, then village, then town; city is paired with suburb,
                  // village and town with county, as "City / Suburb" when the second part is
                  // non-empty.
                  if (address.has("city") && !address.isNull("city")) {
                     String city = address.optString("city", "");
                     String suburb = address.optString("suburb", "");

                     if (suburb != null && !suburb.isEmpty()) {
                        it.setCity(String.format("%s / %s", city, suburb));
                     } else it.setCity(city);
                  } else if (address.has("village") && !address.isNull("village")) {
                     String village = address.optString("village", "");
                     String county = address.optString("county", "");

                     if (county != null && !county.isEmpty()) {
                        it.setCity(String.format("%s / %s", village, county));
                     } else it.setCity(village);
                  } else if (address.has("town") && !address.isNull("town")) {
                     String town = address.optString("town", "");
                     String county = address.optString("county", "");

                     if (county != null && !county.isEmpty()) {
                        it.setCity(String.format("%s / %s", town, county));
                     } else it.setCity(town);
                  }

                  String road = address.optString("road", "");
                  String housenumber = address.optString("house_number", "");

                  // With both road and house number the one-line text is "road, house"; otherwise
                  // only the road is used, and it may be empty.
                  if (road != null && !road.isEmpty() && housenumber != null && !housenumber.isEmpty()) {
                     it.setStreet(road);
                     it.setHouse(housenumber);

                     it.setOneStr(String.format("%s, %s", road, housenumber));
                  } else {
                     it.setStreet(road);

                     it.setOneStr(road);
                  }
               }

               // namedetails.name overrides the point taken from the address type key.
               if (reverse.has("namedetails") && !reverse.isNull("namedetails")) {
                  JSONObject details = reverse.getJSONObject("namedetails");
                  it.setPoint(details.optString("name", ""));
               }

               // A point that is still empty falls back to the city text.
               if (it.getPoint().isEmpty()) {
                  it.setPoint(it.getCity());
               }

               ls.add(it);
            }

            if (mListener != null) {
               mListener.onSuccess(ls);
            }
         } else {
            if (mListener != null) {
               mListener.onError(ServerFails.ZERO_RESULTS);
            }
         }
      } catch (JSONException e) {
         if (mListener != null) {
            mListener.onError(ServerFails.SERVER_ERROR);
         }
      }
   }

   /** TAXI SERVICE AS MAP PROVIDER */
   // {
   // 	"autocomplete":[
   // 		{
   // 			"kind":1,
   // 			"name":"<address>",
   // 			"lat":<latitude>,
   // 			"lng":<longitude>
   // 		},
   // 		{
   // 			"kind":0,
   // 			"name":"<text>"
   // 		}
   // 	]
   // }

   private void jsonTaxiService(String json) {
      // Entries of kind 0 are free text placed in oneStr; kinds 1 and 2 are places with a point
      // name and coordinates defaulting to 0; other kinds are added with only the data type set. A
      // missing autocomplete key is SERVER_ERROR and an empty array ZERO_RESULTS.
      List<AddressPush> ls = new ArrayList<>();
      try {
         JSONObject data = new JSONObject(json);

         if (data.has("autocomplete") && !data.isNull("autocomplete")) {
            JSONArray predsJsonArray = data.getJSONArray("autocomplete");
            if (predsJsonArray.length() > 0) {
               for (int i = 0; i < predsJsonArray.length(); i++) {
                  AddressPush it = new AddressPush();
                  it.setDataType(2);

                  JSONObject place = predsJsonArray.getJSONObject(i);

                  int kind = place.optInt("kind", 0);
                  switch (kind) {
                     case 0: {
                        it.setOneStr(place.optString("name", ""));

                        break;
                     }

                     case 1:
                     case 2: {
                        it.setPoint(place.optString("name", ""));
                        it.setLatitude(place.optDouble("lat", 0));
                        it.setLongitude(place.optDouble("lng", 0));

                        break;
                     }
                  }

                  ls.add(it);
               }

               if (mListener != null) {
                  mListener.onSuccess(ls);
               }
            } else {
               if (mListener != null) {
                  mListener.onError(ServerFails.ZERO_RESULTS);
               }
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
   }
}
