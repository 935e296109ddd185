/*
 * Replacement for the map providers and the map commands of a taxi service (see TaxiServer):
 * cars around a point, named places, autocomplete, the Visicom relays of the service API (api 50
 * and above) and the geocoders that queries/ and queries/mapping call (Google Places and
 * Geocoding, Nominatim public / custom / personal, Yandex geocoder, Visicom data API), plus map
 * tiles. Every answer comes from the gazetteer (gazetteer.csv beside this class on the class path,
 * from stubs/server-resources) by text search and by distance, in the JSON layout each parser of
 * the app reads.
 *
 * Hosts all reach this server through the host setting, so providers are told apart by path:
 *   /maps/api/...                 Google          /search, /reverse           public Nominatim
 *   /nominatim/...                custom Nominatim /geocoder/search.php ...   a service's own
 *   /1.x/                         Yandex geocoder  /data-api/3.0/...          Visicom data API
 *   tiles: /{z}/... (OSM), /hot/ (custom), /personal/ (a service's map_tiles), /2.0.0/ (Visicom),
 *   /tiles (Yandex); the paths asked for are kept in state "tile_requests".
 */
package org.ta.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public final class MapCommands {

    /** A reverse lookup names the nearest address within this distance, else only the city. */
    private static final double ADDRESS_RADIUS_M = 150;
    /** Beyond this distance from every entry a point is outside the covered area. */
    private static final double CITY_RADIUS_M = 20000;
    private static final double NEAREST_RADIUS_M = 1000;
    private static final double CARS_RADIUS_M = 3000;
    private static final int LIMIT = 10;

    private static final String GAZETTEER_FILE = "stubs/server-resources/org/ta/stub/gazetteer.csv";
    private static final List<Place> GAZETTEER = load();

    private MapCommands() {
    }

    public static void register(TaxiServer server) {
        // taxi service commands
        server.command("get_car_position", (q, body) -> carPositions(server, q));
        server.command("nearest", (q, body) -> nearest(q));
        server.command("autocomplete", (q, body) -> autocomplete(server, q));
        server.command("map_search", (q, body) -> visicomRelaySearch(q));
        server.command("map_reverse_geocode", (q, body) -> visicomRelayReverse(q));
        server.command("map_geocode", (q, body) -> visicomRelayGeocode(q));
        server.command("map_nearest", (q, body) -> visicomRelayNearest(q));
        // Google
        server.path("/maps/api/place/autocomplete/json", (q, body) -> googleAutocomplete(q));
        server.path("/maps/api/place/details/json", (q, body) -> googleDetails(q));
        server.path("/maps/api/place/nearbysearch/json", (q, body) -> googleNearby(q));
        server.path("/maps/api/geocode/json", (q, body) -> googleGeocode(q));
        // Nominatim: public, custom and a service's own (same answers, told apart by path)
        server.path("/search", (q, body) -> nominatimSearch(q));
        server.path("/reverse", (q, body) -> nominatimReverse(q));
        for (String base : new String[]{"/nominatim/", "/geocoder/"}) {
            server.path(base + "search", (q, body) -> nominatimSearch(q));
            server.path(base + "reverse", (q, body) -> nominatimReverse(q));
        }
        // Yandex geocoder and Visicom data API (the language is a path segment)
        server.path("/1.x", (q, body) -> yandexGeocode(q));
        for (String lang : new String[]{"ru", "uk", "en"}) {
            String base = "/data-api/3.0/" + lang + "/";
            server.path(base + "search/adr_address,adr_street.json", (q, body) -> visicomSearch(q));
            server.path(base + "search/adr_address.json", (q, body) -> visicomReverse(q));
            server.path(base + "geocode.json", (q, body) -> visicomGeocode(q));
            server.path(base + "search/poi_", (q, body) -> visicomNearest(q));
        }
        // tiles
        TaxiServer.Handler tiles = (q, body) -> tile(server, q);
        for (int z = 0; z <= 21; z++) {
            server.path("/" + z + "/", tiles);
        }
        for (String prefix : new String[]{"/hot/", "/personal/", "/2.0.0/", "/tiles"}) {
            server.path(prefix, tiles);
        }
    }

    // ---------------------------------------------------------------- taxi service commands

    /** A small fleet near the point; each call moves every car a little along its way (OrderCommands' dispatcher takes its cars here). */
    static String carPositions(TaxiServer server, Map<String, String> q) {
        double lat = number(q, "lat");
        double lng = number(q, "lng");
        @SuppressWarnings("unchecked")
        List<Car> fleet = (List<Car>) server.state.computeIfAbsent("fleet", key -> new ArrayList<Car>());
        JsonArray cars = new JsonArray();
        synchronized (fleet) {
            boolean near = false;
            for (Car car : fleet) {
                near |= distance(lat, lng, car.lat, car.lng) < CARS_RADIUS_M;
            }
            if (!near) {
                fleet.clear();
                Random random = new Random(Double.doubleToLongBits(lat) ^ Double.doubleToLongBits(lng));
                for (int i = 1; i <= 6; i++) {
                    fleet.add(new Car(i, offset(lat, lng, random.nextDouble() * 800, random.nextDouble() * 360), random));
                }
            }
            for (Car car : fleet) {
                car.move();
                double dist = distance(lat, lng, car.lat, car.lng);
                if (dist > CARS_RADIUS_M) continue;
                JsonObject c = new JsonObject();
                c.addProperty("id", car.id);
                c.addProperty("status", car.status);
                c.addProperty("transfer", false);
                c.addProperty("x", car.lat);
                c.addProperty("y", car.lng);
                c.addProperty("vector", Math.round(car.bearing));
                c.addProperty("dist", Math.round(dist));
                c.addProperty("auto", car.model);
                c.addProperty("gos_number", car.plate);
                c.addProperty("color", car.color);
                c.addProperty("fio", car.driver);
                c.addProperty("call", String.valueOf(100 + car.id));
                c.addProperty("phone", "+38050000000" + car.id);
                c.addProperty("car_rate", 4.5);
                cars.add(c);
            }
        }
        return wrap("get_car_position", cars);
    }

    /** Named places around the point, nearest first, distance in kilometres. */
    private static String nearest(Map<String, String> q) {
        double lat = number(q, "lat");
        double lng = number(q, "lng");
        JsonArray list = new JsonArray();
        for (Place p : byDistance(named(), lat, lng, NEAREST_RADIUS_M)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("name", p.name);
            o.addProperty("lat", p.lat);
            o.addProperty("lng", p.lng);
            o.addProperty("dist", distance(lat, lng, p.lat, p.lng) / 1000d);
            list.add(o);
        }
        return wrap("nearest", list);
    }

    /**
     * The service's own autocomplete: streets as text (kind 0) when no house number is typed,
     * then named places (kind 1) and addresses (kind 2). A service on Yandex maps without its own
     * autocomplete (its setup in state "setup") gets a GeoJSON FeatureCollection instead.
     */
    private static String autocomplete(TaxiServer server, Map<String, String> q) {
        String input = q.getOrDefault("input", "");
        List<Place> found = search(input);
        JsonObject setup = setup(server);
        if (setup != null && setup.has("map_type") && (setup.get("map_type").getAsInt() == 1 || setup.get("map_type").getAsInt() == 8)
                && !(setup.has("use_local_autocomplete") && setup.get("use_local_autocomplete").getAsBoolean())) {
            JsonObject collection = new JsonObject();
            collection.addProperty("type", "FeatureCollection");
            JsonArray features = new JsonArray();
            for (Place p : found) {
                JsonObject properties = new JsonObject();
                properties.addProperty("name", p.named() ? p.name : p.line());
                properties.addProperty("description", p.named() ? p.line() + ", " + p.city : p.city + ", " + p.country);
                JsonObject feature = new JsonObject();
                feature.addProperty("type", "Feature");
                feature.add("properties", properties);
                feature.add("geometry", point(p));
                features.add(feature);
            }
            collection.add("features", features);
            return collection.toString();
        }
        JsonArray list = new JsonArray();
        if (!input.matches(".*\\d.*")) {
            Set<String> streets = new LinkedHashSet<>();
            for (Place p : found) streets.add(p.street);
            for (String street : streets) {
                JsonObject o = new JsonObject();
                o.addProperty("kind", 0);
                o.addProperty("name", street);
                list.add(o);
            }
        }
        for (Place p : found) {
            JsonObject o = new JsonObject();
            o.addProperty("kind", p.named() ? 1 : 2);
            o.addProperty("name", p.named() ? p.name : p.street + ", " + p.house);
            o.addProperty("lat", p.lat);
            o.addProperty("lng", p.lng);
            list.add(o);
        }
        return wrap("autocomplete", list);
    }

    private static String visicomRelaySearch(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (Place p : sortByDistance(search(q.getOrDefault("text", "")), number(q, "lat"), number(q, "lng"))) {
            list.add(relayAddress(p));
        }
        return wrap("map_search", list);
    }

    private static String visicomRelayReverse(Map<String, String> q) {
        Place p = nearestAddress(number(q, "lat"), number(q, "lng"), ADDRESS_RADIUS_M);
        return wrap("map_reverse_geocode", p == null ? JsonNull.INSTANCE : relayAddress(p));
    }

    private static String visicomRelayGeocode(Map<String, String> q) {
        List<Place> found = sortByDistance(search(q.getOrDefault("text", "")), number(q, "lat"), number(q, "lng"));
        return wrap("map_geocode", found.isEmpty() ? JsonNull.INSTANCE : relayAddress(found.get(0)));
    }

    private static String visicomRelayNearest(Map<String, String> q) {
        JsonArray list = new JsonArray();
        for (Place p : byDistance(named(), number(q, "lat"), number(q, "lng"), 300)) {
            JsonObject o = relayAddress(p);
            o.addProperty("placeName", p.name);
            list.add(o);
        }
        return wrap("map_nearest", list);
    }

    private static JsonObject relayAddress(Place p) {
        JsonObject coords = new JsonObject();
        coords.addProperty("lat", p.lat);
        coords.addProperty("lng", p.lng);
        JsonObject o = new JsonObject();
        o.add("coords", coords);
        o.addProperty("city", p.city);
        o.addProperty("street", p.street);
        o.addProperty("home", p.house);
        return o;
    }

    // ---------------------------------------------------------------- Google

    private static String googleAutocomplete(Map<String, String> q) {
        // Only input is read, unlike Google, where location, radius, language and components bias
        // or filter the predictions; the API key is never checked, so a request Google would
        // refuse with REQUEST_DENIED still gets OK or ZERO_RESULTS here.
        List<Place> found = search(q.getOrDefault("input", ""));
        JsonArray predictions = new JsonArray();
        for (Place p : found) {
            JsonObject o = new JsonObject();
            o.addProperty("place_id", p.placeId());
            o.addProperty("description", p.named() ? p.name + ", " + p.line() + ", " + p.city : p.line() + ", " + p.city);
            JsonArray types = new JsonArray();
            if (p.named()) {
                types.add("establishment");
                types.add("point_of_interest");
            } else {
                types.add("street_address");
            }
            o.add("types", types);
            JsonObject format = new JsonObject();
            format.addProperty("main_text", p.named() ? p.name : p.line());
            format.addProperty("secondary_text", p.city + ", " + p.country);
            o.add("structured_formatting", format);
            JsonArray terms = new JsonArray();
            if (p.named()) {
                terms.add(term(p.name));
                terms.add(term(p.line()));
            } else {
                terms.add(term(p.house));
                terms.add(term(p.street));
            }
            terms.add(term(p.city));
            terms.add(term(p.country));
            o.add("terms", terms);
            predictions.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        answer.add("predictions", predictions);
        return answer.toString();
    }

    private static String googleDetails(Map<String, String> q) {
        Place p = byPlaceId(q.getOrDefault("placeid", ""));
        JsonObject answer = new JsonObject();
        if (p == null) {
            answer.addProperty("status", "NOT_FOUND");
            return answer.toString();
        }
        JsonObject result = googleResult(p);
        result.addProperty("name", p.named() ? p.name : p.line());
        JsonArray types = new JsonArray();
        types.add(p.named() ? "establishment" : "street_address");
        result.add("types", types);
        answer.addProperty("status", "OK");
        answer.add("result", result);
        return answer.toString();
    }

    private static String googleNearby(Map<String, String> q) {
        String[] location = q.getOrDefault("location", "0,0").split(",");
        double lat = Double.parseDouble(location[0]);
        double lng = Double.parseDouble(location[1]);
        // When radius is missing this stub falls back to NEAREST_RADIUS_M, where Google's Nearby
        // Search answers INVALID_REQUEST unless rankby is distance; keyword and type are not read,
        // so no such filter is applied.
        double radius = q.containsKey("radius") ? Double.parseDouble(q.get("radius")) : NEAREST_RADIUS_M;
        JsonArray results = new JsonArray();
        // Results come nearest first, at most LIMIT of them, with no next_page_token, whereas
        // Google ranks by prominence unless told otherwise and pages further results.
        for (Place p : byDistance(named(), lat, lng, radius)) {
            JsonObject o = new JsonObject();
            o.addProperty("place_id", p.placeId());
            o.addProperty("name", p.name);
            o.addProperty("vicinity", p.line() + ", " + p.city);
            o.add("geometry", googleGeometry(p));
            results.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        answer.add("results", results);
        return answer.toString();
    }

    /** Reverse (latlng) or forward (address) geocoding. */
    private static String googleGeocode(Map<String, String> q) {
        JsonArray results = new JsonArray();
        if (q.containsKey("latlng")) {
            String[] latlng = q.get("latlng").split(",");
            double lat = Double.parseDouble(latlng[0]);
            double lng = Double.parseDouble(latlng[1]);
            // Google's reverse geocoding gives several results for one point, from the street
            // address up to the country; here there is at most one, the nearest entry within
            // ADDRESS_RADIUS_M, else a locality-and-country result.
            Place p = nearestAddress(lat, lng, ADDRESS_RADIUS_M);
            if (p != null) {
                results.add(googleResult(p));
            } else {
                Place city = nearestAddress(lat, lng, CITY_RADIUS_M);
                if (city != null) {
                    JsonObject o = new JsonObject();
                    JsonArray components = new JsonArray();
                    components.add(component(city.city, "locality", "political"));
                    components.add(component(city.country, "country", "political"));
                    o.add("address_components", components);
                    o.addProperty("formatted_address", city.city + ", " + city.country);
                    results.add(o);
                }
            }
        } else {
            for (Place p : search(q.getOrDefault("address", ""))) {
                results.add(googleResult(p));
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", results.size() == 0 ? "ZERO_RESULTS" : "OK");
        answer.add("results", results);
        return answer.toString();
    }

    private static JsonObject googleResult(Place p) {
        JsonObject o = new JsonObject();
        o.addProperty("place_id", p.placeId());
        JsonArray components = new JsonArray();
        components.add(component(p.house, "street_number"));
        components.add(component(p.street, "route"));
        components.add(component(p.city, "locality", "political"));
        components.add(component(p.country, "country", "political"));
        components.add(component(p.postcode, "postal_code"));
        o.add("address_components", components);
        o.addProperty("formatted_address", p.line() + ", " + p.city + ", " + p.country);
        o.add("geometry", googleGeometry(p));
        return o;
    }

    private static JsonObject googleGeometry(Place p) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", p.lat);
        location.addProperty("lng", p.lng);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        return geometry;
    }

    private static JsonObject component(String name, String... types) {
        JsonObject o = new JsonObject();
        o.addProperty("long_name", name);
        // Google gives a shorter short_name for some components, such as the two-letter code of a
        // country; here short_name always repeats long_name.
        o.addProperty("short_name", name);
        JsonArray array = new JsonArray();
        for (String type : types) array.add(type);
        o.add("types", array);
        return o;
    }

    private static JsonObject term(String value) {
        JsonObject o = new JsonObject();
        o.addProperty("value", value);
        return o;
    }

    // ---------------------------------------------------------------- Nominatim

    private static String nominatimSearch(Map<String, String> q) {
        JsonArray list = new JsonArray();
        // Nominatim's limit, format and countrycodes parameters are not read: at most LIMIT
        // entries come back, always as a JSON array.
        for (Place p : search(q.getOrDefault("q", ""))) {
            JsonObject o = new JsonObject();
            o.addProperty("place_id", p.id);
            o.addProperty("lat", String.valueOf(p.lat));
            o.addProperty("lon", String.valueOf(p.lng));
            // Nominatim puts the category in class and the kind within it in type (class amenity,
            // type cafe, for instance); this stub sets no class and writes amenity or house into
            // type.
            o.addProperty("type", p.named() ? "amenity" : "house");
            o.addProperty("display_name", (p.named() ? p.name + ", " : "") + p.line() + ", " + p.city + ", " + p.country);
            // Nominatim adds address only when addressdetails=1 is asked; here it is always
            // present.
            JsonObject address = nominatimAddress(p);
            if (p.named()) address.addProperty("amenity", p.name);
            o.add("address", address);
            list.add(o);
        }
        return list.toString();
    }

    private static String nominatimReverse(Map<String, String> q) {
        double lat = number(q, "lat");
        double lon = number(q, "lon");
        Place p = nearestAddress(lat, lon, ADDRESS_RADIUS_M);
        JsonObject answer = new JsonObject();
        if (p != null) {
            answer.addProperty("place_id", p.id);
            answer.add("address", nominatimAddress(p));
        } else {
            Place city = nearestAddress(lat, lon, CITY_RADIUS_M);
            if (city == null) {
                answer.addProperty("error", "Unable to geocode");
                return answer.toString();
            }
            JsonObject address = new JsonObject();
            address.addProperty("city", city.city);
            address.addProperty("country", city.country);
            answer.add("address", address);
        }
        // Nominatim's reverse answer carries the coordinates and display_name of the place it
        // found; this stub echoes the queried point and gives no display_name.
        answer.addProperty("lat", String.valueOf(lat));
        answer.addProperty("lon", String.valueOf(lon));
        return answer.toString();
    }

    private static JsonObject nominatimAddress(Place p) {
        JsonObject address = new JsonObject();
        address.addProperty("house_number", p.house);
        address.addProperty("road", p.street);
        address.addProperty("city", p.city);
        address.addProperty("postcode", p.postcode);
        address.addProperty("country", p.country);
        return address;
    }

    // ---------------------------------------------------------------- Yandex geocoder

    /** geocode is either "lng,lat" (reverse) or a typed address; results caps the members. */
    private static String yandexGeocode(Map<String, String> q) {
        String geocode = q.getOrDefault("geocode", "");
        // Yandex's geocoder needs an apikey, answers in XML unless format=json is asked, and
        // honours lang, kind and sco; none of these is read here, so the answer is always JSON.
        int results = q.containsKey("results") ? Integer.parseInt(q.get("results")) : LIMIT;
        JsonArray members = new JsonArray();
        if (geocode.matches("\\s*-?[\\d.]+\\s*,\\s*-?[\\d.]+\\s*")) {
            String[] lnglat = geocode.split(",");
            double lng = Double.parseDouble(lnglat[0].trim());
            double lat = Double.parseDouble(lnglat[1].trim());
            // For coordinates Yandex lists objects from the house up to the country, up to results
            // of them; here one member at most comes back, at house level or locality only.
            Place p = nearestAddress(lat, lng, ADDRESS_RADIUS_M);
            if (p != null) {
                members.add(yandexMember(p, true));
            } else {
                Place city = nearestAddress(lat, lng, CITY_RADIUS_M);
                if (city != null) members.add(yandexMember(city, false));
            }
        } else {
            for (Place p : search(geocode)) {
                if (members.size() < results) members.add(yandexMember(p, true));
            }
        }
        // Yandex also puts a GeocoderResponseMetaData object, with the request and the found and
        // results counts, under metaDataProperty of GeoObjectCollection; this answer has none.
        JsonObject collection = new JsonObject();
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject answer = new JsonObject();
        answer.add("response", response);
        return answer.toString();
    }

    private static JsonObject yandexMember(Place p, boolean house) {
        JsonArray components = new JsonArray();
        components.add(yandexComponent("country", p.country));
        components.add(yandexComponent("locality", p.city));
        if (house) {
            components.add(yandexComponent("street", p.street));
            components.add(yandexComponent("house", p.house));
        }
        JsonObject address = new JsonObject();
        address.addProperty("formatted", house ? p.country + ", " + p.city + ", " + p.line() : p.country + ", " + p.city);
        address.add("Components", components);
        JsonObject meta = new JsonObject();
        meta.addProperty("kind", house ? "house" : "locality");
        meta.addProperty("text", address.get("formatted").getAsString());
        meta.add("Address", address);
        JsonObject metaData = new JsonObject();
        metaData.add("GeocoderMetaData", meta);
        JsonObject pos = new JsonObject();
        pos.addProperty("pos", p.lng + " " + p.lat);
        JsonObject geo = new JsonObject();
        geo.add("metaDataProperty", metaData);
        geo.addProperty("name", house ? p.line() : p.city);
        geo.addProperty("description", house ? p.city + ", " + p.country : p.country);
        geo.add("Point", pos);
        JsonObject member = new JsonObject();
        member.add("GeoObject", geo);
        return member;
    }

    private static JsonObject yandexComponent(String kind, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("name", name);
        return o;
    }

    // ---------------------------------------------------------------- Visicom data API

    private static String visicomSearch(Map<String, String> q) {
        List<Place> found = search(q.getOrDefault("text", ""));
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        JsonArray features = new JsonArray();
        for (Place p : found) features.add(visicomAddress(p));
        collection.add("features", features);
        return collection.toString();
    }

    /** n is "lng,lat", r the radius in metres: the nearest address as one Feature, or {}. */
    private static String visicomReverse(Map<String, String> q) {
        String[] n = q.getOrDefault("n", "0,0").split(",");
        double lng = Double.parseDouble(n[0]);
        double lat = Double.parseDouble(n[1]);
        double radius = q.containsKey("r") ? Double.parseDouble(q.get("r")) : ADDRESS_RADIUS_M;
        Place p = nearestAddress(lat, lng, radius);
        if (p == null) return "{}";
        JsonObject feature = visicomAddress(p);
        feature.getAsJsonObject("properties").addProperty("dist_meters", Math.round(distance(lat, lng, p.lat, p.lng)));
        return feature.toString();
    }

    private static String visicomGeocode(Map<String, String> q) {
        List<Place> found = search(q.getOrDefault("text", ""));
        return found.isEmpty() ? "{}" : visicomAddress(found.get(0)).toString();
    }

    /** near is "lng,lat": named places within r metres, or {} when there are none. */
    private static String visicomNearest(Map<String, String> q) {
        String[] near = q.getOrDefault("near", "0,0").split(",");
        double radius = q.containsKey("r") ? Double.parseDouble(q.get("r")) : 300;
        List<Place> found = byDistance(named(), Double.parseDouble(near[1]), Double.parseDouble(near[0]), radius);
        if (found.isEmpty()) return "{}";
        JsonArray features = new JsonArray();
        for (Place p : found) {
            JsonObject properties = new JsonObject();
            properties.addProperty("categories", "poi_place");
            properties.addProperty("name", p.name);
            properties.addProperty("vitrine", p.name);
            properties.addProperty("address", p.city + ", " + p.street + ", " + p.house);
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            feature.add("properties", properties);
            feature.add("geo_centroid", point(p));
            features.add(feature);
        }
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", features);
        return collection.toString();
    }

    /** An address Feature; the street's last word is Visicom's street type ("Soborna St"). */
    private static JsonObject visicomAddress(Place p) {
        int space = p.street.lastIndexOf(' ');
        JsonObject properties = new JsonObject();
        properties.addProperty("categories", "adr_address");
        properties.addProperty("country", p.country);
        properties.addProperty("settlement", p.city);
        properties.addProperty("street_type", space < 0 ? "" : p.street.substring(space + 1));
        properties.addProperty("street", space < 0 ? p.street : p.street.substring(0, space));
        properties.addProperty("name", p.house);
        properties.addProperty("zip", p.postcode);
        JsonObject feature = new JsonObject();
        feature.addProperty("type", "Feature");
        feature.addProperty("id", p.placeId());
        feature.add("properties", properties);
        feature.add("geo_centroid", point(p));
        return feature;
    }

    // ---------------------------------------------------------------- tiles

    /** One plain tile image; the path and query asked for go to state "tile_requests". */
    private static String tile(TaxiServer server, Map<String, String> q) throws IOException {
        StringBuilder request = new StringBuilder(TaxiServer.requestPath());
        String separator = "?";
        for (Map.Entry<String, String> e : q.entrySet()) {
            request.append(separator).append(e.getKey()).append('=').append(e.getValue());
            separator = "&";
        }
        @SuppressWarnings("unchecked")
        List<String> requests = (List<String>) server.state.computeIfAbsent("tile_requests",
                key -> Collections.synchronizedList(new ArrayList<String>()));
        requests.add(request.toString());

        // Every tile is the same flat 256 by 256 square of one colour, whatever zoom and tile
        // numbers are asked, where real tile servers draw map content.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, 256, 256);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return TaxiServer.PNG + Base64.getEncoder().encodeToString(out.toByteArray());
    }

    // ---------------------------------------------------------------- gazetteer

    static final class Place {
        int id;
        String name, street, house, city, country, postcode;
        double lat, lng;

        boolean named() {
            return !name.isEmpty();
        }

        String line() {
            return street + " " + house;
        }

        String placeId() {
            return "gz" + id;
        }

        String words() {
            return (name + " " + street + " " + house + " " + city + " " + postcode).toLowerCase(Locale.ROOT);
        }
    }

    private static List<Place> load() {
        List<Place> places = new ArrayList<>();
        // from the class path, else from the project folder (stubs/server-resources)
        InputStream found = MapCommands.class.getResourceAsStream("gazetteer.csv");
        try (InputStream in = found != null ? found : new FileInputStream(GAZETTEER_FILE)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(";", -1);
                Place p = new Place();
                p.id = places.size() + 1;
                p.name = f[0];
                p.street = f[1];
                p.house = f[2];
                p.city = f[3];
                p.country = f[4];
                p.postcode = f[5];
                p.lat = Double.parseDouble(f[6]);
                p.lng = Double.parseDouble(f[7]);
                places.add(p);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Collections.unmodifiableList(places);
    }

    private static List<Place> named() {
        List<Place> list = new ArrayList<>();
        for (Place p : GAZETTEER) if (p.named()) list.add(p);
        return list;
    }

    private static Place byPlaceId(String placeId) {
        for (Place p : GAZETTEER) if (p.placeId().equals(placeId)) return p;
        return null;
    }

    /**
     * Entries whose words start with every word of the text (case ignored), named places first,
     * at most LIMIT.
     */
    static List<Place> search(String text) {
        String[] tokens = text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        List<Place> found = new ArrayList<>();
        for (Place p : GAZETTEER) {
            String[] words = p.words().split("[^\\p{L}\\p{N}]+");
            boolean all = false;
            for (String token : tokens) {
                if (token.isEmpty()) continue;
                all = false;
                for (String word : words) {
                    if (word.startsWith(token)) {
                        all = true;
                        break;
                    }
                }
                if (!all) break;
            }
            if (all) found.add(p);
        }
        found.sort(Comparator.comparing(p -> !p.named()));
        return found.size() > LIMIT ? new ArrayList<>(found.subList(0, LIMIT)) : found;
    }

    private static List<Place> sortByDistance(List<Place> places, double lat, double lng) {
        List<Place> sorted = new ArrayList<>(places);
        sorted.sort(Comparator.comparingDouble(p -> distance(lat, lng, p.lat, p.lng)));
        return sorted;
    }

    /** Entries within radius metres of the point, nearest first, at most LIMIT. */
    private static List<Place> byDistance(List<Place> places, double lat, double lng, double radius) {
        List<Place> near = new ArrayList<>();
        for (Place p : sortByDistance(places, lat, lng)) {
            if (distance(lat, lng, p.lat, p.lng) <= radius && near.size() < LIMIT) near.add(p);
        }
        return near;
    }

    private static Place nearestAddress(double lat, double lng, double radius) {
        List<Place> near = byDistance(GAZETTEER, lat, lng, radius);
        return near.isEmpty() ? null : near.get(0);
    }

    private static JsonObject point(Place p) {
        JsonArray coordinates = new JsonArray();
        coordinates.add(p.lng);
        coordinates.add(p.lat);
        JsonObject geometry = new JsonObject();
        geometry.addProperty("type", "Point");
        geometry.add("coordinates", coordinates);
        return geometry;
    }

    // ---------------------------------------------------------------- helpers

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The point metres away from lat, lng towards bearing (degrees). */
    static double[] offset(double lat, double lng, double metres, double bearing) {
        double b = Math.toRadians(bearing);
        double dLat = metres * Math.cos(b) / 111320d;
        double dLng = metres * Math.sin(b) / (111320d * Math.cos(Math.toRadians(lat)));
        return new double[]{lat + dLat, lng + dLng};
    }

    private static double number(Map<String, String> q, String key) {
        try {
            return Double.parseDouble(q.getOrDefault(key, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static JsonObject setup(TaxiServer server) {
        Object setup = server.state.get("setup");
        if (setup == null) return null;
        JsonElement element = setup instanceof JsonElement ? (JsonElement) setup : JsonParser.parseString(setup.toString());
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String wrap(String key, JsonElement value) {
        JsonObject answer = new JsonObject();
        answer.add(key, value);
        return answer.toString();
    }

    /** A car of the fleet: drives straight on, turning a little at random. */
    private static final class Car {
        private static final String[] MODELS = {"Skoda Octavia", "Toyota Corolla", "Kia Rio", "Hyundai Accent", "Renault Logan", "VW Passat"};
        private static final String[] COLORS = {"white", "silver", "black", "blue", "grey", "red"};
        private static final String[] DRIVERS = {"Ivan Petrenko", "Oleh Bondar", "Serhii Koval", "Andrii Melnyk", "Yurii Tkachenko", "Pavlo Shevchuk"};

        final int id;
        final String model, color, driver, plate;
        final Random random;
        double lat, lng, bearing;
        int status;

        Car(int id, double[] position, Random random) {
            this.id = id;
            this.random = random;
            lat = position[0];
            lng = position[1];
            bearing = random.nextInt(360);
            status = 1 + random.nextInt(3);
            model = MODELS[(id - 1) % MODELS.length];
            color = COLORS[(id - 1) % COLORS.length];
            driver = DRIVERS[(id - 1) % DRIVERS.length];
            plate = String.format(Locale.ROOT, "BE %04d AA", 1000 + id * 137);
        }

        void move() {
            bearing = (bearing + random.nextInt(41) - 20 + 360) % 360;
            double[] next = offset(lat, lng, 30 + random.nextInt(30), bearing);
            lat = next[0];
            lng = next[1];
        }
    }
}
