/*
 * Replacement server, order part: pre_calculation, new_order, check_order_status, cancel_order and
 * get_select_cars. Written for the tests and the start command; a request needs a known customer
 * (phone and code, see StartCommands). Its state lives in TaxiServer.state:
 *   "orders"  Map<Integer, JSONObject> id -> order: id, phone, id_taxi, status (the wire id:
 *             0 searching, 1 car assigned, 2 car confirmed, 3 car on place, 5 passenger in car,
 *             6 complete, 11 canceled, 12 unpaid), route (JSONArray of {city, street, lat, lng}),
 *             polyline (JSONArray of "lat,lng"), car_type, add_tariff (JSONArray of ids),
 *             pay_type (0 cash, 1 cashless, 2 card), sum, distance (km), message, advanced
 *             ("yyyy-MM-dd HH:mm:ss" or ""), id_car (0: the dispatcher picks), car (the driver's
 *             JSONObject once assigned), date, time, price_fact, distance_fact, time_wait_fact,
 *             general_time, time_onpos. setStatus below moves an order and keeps the login keys.
 *   "login.<phone>" (read by StartCommands' login) gets "order" {order_status, id_order,
 *             order_route [{city_route, street, x = lat, y = lng}]} while the customer's order
 *             is active (status 0..5), and "unpaid" {id, date, time, general_time, waiting_time,
 *             distance, price, address_from, address_to} while it is unpaid (12); both go when
 *             the order ends (6, 11). Payment marks a paid order done with setStatus(server, id, 6).
 *   "prices"  JSONObject {"car_types": {car_type: {start, km, min}}, "add_tariffs": {id: {sum,
 *             type (1: percent)}}, "propose_price": bool}; when absent the defaults below.
 * The cars are those of the fleet MapCommands shows on the map (get_car_position around the
 * pick-up point), in the car_info form: id, status (1 free), auto, gos_number, color, x = lat,
 * y = lng, vector, phone, fio, call, car_rate.
 * The customer's JSONObject (StartCommands' "customers") may hold "bonus" (the balance) and
 * "discount" {type (1: percent), value}; pre_calculation and new_order apply them.
 * The dispatcher: after each check_order_status of an active order it moves one step on:
 * searching, a car of the fleet assigned (the chosen id_car if free), confirmed, on place, in
 * ride, then done (cash, cashless) or unpaid (card) with the fact price and distance.
 */
package org.ta.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class OrderCommands {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1001);
    private static final int[] STEPS = {0, 1, 2, 3, 5};
    private static final double SPEED_KMH = 30;

    private OrderCommands() {
    }

    public static void register(TaxiServer server) {
        server.command("pre_calculation", (q, body) -> preCalculation(server, q));
        server.command("new_order", (q, body) -> newOrder(server, q));
        server.command("check_order_status", (q, body) -> checkStatus(server, q));
        server.command("cancel_order", (q, body) -> cancel(server, q));
        server.command("get_select_cars", (q, body) -> selectCars(server, q));
    }

    @SuppressWarnings("unchecked")
    public static Map<Integer, JSONObject> orders(TaxiServer server) {
        return (Map<Integer, JSONObject>) server.state.computeIfAbsent("orders", k -> new ConcurrentHashMap<Integer, JSONObject>());
    }

    /** The order of that id, or null. */
    public static JSONObject order(TaxiServer server, int id) {
        return orders(server).get(id);
    }

    /** Moves the order to a status and updates its customer's login keys. */
    public static void setStatus(TaxiServer server, int id, int status) throws JSONException {
        JSONObject order = order(server, id);
        synchronized (order) {
            order.put("status", status);
            JSONObject login = loginKeys(server, order.getString("phone"));
            synchronized (login) {
                login.remove("order");
                login.remove("unpaid");
                if (active(order)) {
                    JSONArray route = new JSONArray();
                    for (JSONObject point : points(order)) {
                        route.put(new JSONObject().put("city_route", point.optString("city")).put("street", point.optString("street"))
                                .put("x", String.valueOf(point.getDouble("lat"))).put("y", String.valueOf(point.getDouble("lng"))));
                    }
                    login.put("order", new JSONObject().put("order_status", String.valueOf(status))
                            .put("id_order", String.valueOf(id)).put("order_route", route));
                } else if (status == 12) {
                    login.put("unpaid", unpaidDetail(order));
                }
            }
        }
    }

    private static JSONObject loginKeys(TaxiServer server, String phone) {
        return (JSONObject) server.state.computeIfAbsent("login." + phone, k -> new JSONObject());
    }

    private static boolean active(JSONObject order) {
        return order.optInt("status") <= 5;
    }

    private static String preCalculation(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject customer = StartCommands.customer(server, q);
        if (customer == null) {
            return wrap("pre_calculation", error(5));
        }
        List<double[]> points = new ArrayList<>();
        for (String point : values(q, "point[]")) {
            String[] latLng = point.split(",");
            points.add(new double[]{Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])});
        }
        JSONObject price = price(server, customer, q, points);
        if (price == null) {
            return wrap("pre_calculation", error(30));
        }
        return wrap("pre_calculation", price);
    }

    /** The price of a route with the tariff, extras, discount and bonuses of a request; null for an unknown car type. */
    private static JSONObject price(TaxiServer server, JSONObject customer, Map<String, String> q, List<double[]> points) throws JSONException {
        JSONObject prices = prices(server);
        JSONObject tariff = prices.getJSONObject("car_types").optJSONObject(q.getOrDefault("car_type", ""));
        if (tariff == null) {
            return null;
        }
        double km = 0;
        JSONArray polyline = new JSONArray();
        for (int i = 0; i < points.size(); i++) {
            if (i > 0) {
                km += distanceKm(points.get(i - 1), points.get(i));
                for (int step = 1; step <= 4; step++) {
                    polyline.put(latLng(between(points.get(i - 1), points.get(i), step / 4.0)));
                }
            } else {
                polyline.put(latLng(points.get(0)));
            }
        }
        double base = Math.max(tariff.getDouble("min"), tariff.getDouble("start") + km * tariff.getDouble("km"));
        double sum = base;
        for (String id : values(q, "add_tariff[]")) {
            JSONObject extra = prices.getJSONObject("add_tariffs").optJSONObject(id);
            if (extra != null) {
                sum += extra.optInt("type") == 1 ? base * extra.getDouble("sum") / 100 : extra.getDouble("sum");
            }
        }
        JSONObject reply = new JSONObject();
        JSONObject discount = customer.optJSONObject("discount");
        if (discount != null) {
            sum -= discount.optInt("type") == 1 ? sum * discount.getDouble("value") / 100 : discount.getDouble("value");
            reply.put("discount", discount);
        }
        // bonuses pay part of the order within the service's limits (MenuCommands)
        double bonusAll = customer.optDouble("bonus", 0);
        double bonusMax = Math.floor(Math.min(Math.min(bonusAll, MenuCommands.BONUS_USE_MAX), sum));
        double bonusUse = "1".equals(q.get("use_bonuses")) && bonusMax >= MenuCommands.BONUS_USE_MIN ? bonusMax : 0;
        sum = Math.round(sum - bonusUse);
        return reply.put("sum", sum)
                .put("distance", points.size() > 1 ? String.format(Locale.US, "%.1f", km) : "")
                .put("duration", Math.round(km / SPEED_KMH * 3600))
                .put("route", polyline)
                .put("bonus_all", bonusAll).put("bonus_sum", bonusUse)
                .put("bonus_limits", new JSONObject().put("min_sum", (int) MenuCommands.BONUS_USE_MIN).put("max_sum", (int) bonusMax))
                .put("propose_price", new JSONObject().put("enabled", prices.optBoolean("propose_price", true))
                        .put("step", 5).put("min_limit", sum).put("max_limit", sum * 2));
    }

    private static JSONObject prices(TaxiServer server) {
        return (JSONObject) server.state.computeIfAbsent("prices", k -> {
            try {
                return new JSONObject()
                        .put("car_types", new JSONObject()
                                .put("0", new JSONObject().put("start", 30).put("km", 8).put("min", 45))
                                .put("1", new JSONObject().put("start", 45).put("km", 11).put("min", 65)))
                        .put("add_tariffs", new JSONObject()
                                .put("3", new JSONObject().put("sum", 20).put("type", 0)))
                        .put("propose_price", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static String newOrder(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject customer = StartCommands.customer(server, q);
        if (customer == null) {
            return wrap("new_order", error(5));
        }
        String[] lat = values(q, "x[]");
        String[] lng = values(q, "y[]");
        String[] street = values(q, "street[]");
        String[] city = values(q, "city[]");
        if (lat.length == 0 || lat.length != lng.length) {
            return wrap("new_order", error(1));
        }
        String phone = q.get("phone");
        for (JSONObject other : orders(server).values()) {
            if (other.getString("phone").equals(phone) && (active(other) || other.optInt("status") >= 12)) {
                return wrap("new_order", error(19));
            }
        }
        JSONArray route = new JSONArray();
        List<double[]> points = new ArrayList<>();
        for (int i = 0; i < lat.length; i++) {
            points.add(new double[]{Double.parseDouble(lat[i]), Double.parseDouble(lng[i])});
            route.put(new JSONObject().put("lat", points.get(i)[0]).put("lng", points.get(i)[1])
                    .put("street", i < street.length ? street[i] : "").put("city", i < city.length ? city[i] : ""));
        }
        JSONObject price = price(server, customer, q, points);
        if (price == null) {
            return wrap("new_order", error(30));
        }
        double sum = price.getDouble("sum");
        if (q.containsKey("propose_price")) {
            sum = Math.max(sum, Double.parseDouble(q.get("propose_price")));
        }
        int id = NEXT_ID.getAndIncrement();
        Date now = new Date();
        JSONObject order = new JSONObject().put("id", id).put("phone", phone).put("id_taxi", q.get("id_taxi"))
                .put("route", route).put("polyline", price.getJSONArray("route"))
                .put("car_type", q.get("car_type")).put("add_tariff", new JSONArray(values(q, "add_tariff[]")))
                .put("pay_type", Integer.parseInt(q.getOrDefault("pay_type", "0")))
                .put("sum", sum).put("distance", price.getString("distance").isEmpty() ? 0 : Double.parseDouble(price.getString("distance")))
                .put("message", q.getOrDefault("message", "")).put("advanced", q.getOrDefault("advanced", ""))
                .put("id_car", Integer.parseInt(q.getOrDefault("id_car", "0")))
                .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now))
                .put("time", new SimpleDateFormat("HH:mm", Locale.US).format(now))
                .put("price_fact", 0).put("distance_fact", 0).put("time_wait_fact", 0).put("general_time", 0).put("time_onpos", 0);
        orders(server).put(id, order);
        setStatus(server, id, 0);
        return wrap("new_order", new JSONObject().put("status", 1).put("error", 0).put("id_order", String.valueOf(id)));
    }

    private static String checkStatus(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject order = own(server, q);
        if (order == null) {
            return wrap("check_order_status", new JSONObject().put("id_order", "").put("order_status", "0").put("time_onpos", 0));
        }
        synchronized (order) {
            PaymentCommands.collect(server, order);
            JSONObject reply = new JSONObject()
                    .put("id_order", String.valueOf(order.getInt("id")))
                    .put("order_status", String.valueOf(order.getInt("status")))
                    .put("time_onpos", order.getInt("time_onpos"))
                    .put("id_car", order.has("car") ? order.getJSONObject("car").get("id") : JSONObject.NULL)
                    .put("pay_type", order.getInt("pay_type"))
                    .put("date", order.getString("date")).put("time", order.getString("time"))
                    .put("time_wait_fact", order.getLong("time_wait_fact"))
                    .put("price_fact", order.getDouble("price_fact")).put("distance_fact", order.getDouble("distance_fact"));
            if (order.has("car")) {
                reply.put("car_info", order.getJSONObject("car"));
            }
            JSONArray route = new JSONArray();
            for (JSONObject point : points(order)) {
                route.put(new JSONObject().put("lat", String.valueOf(point.getDouble("lat"))).put("lng", String.valueOf(point.getDouble("lng")))
                        .put("city", point.optString("city")).put("street", point.optString("street")));
            }
            reply.put("route", route);
            reply.put("unpaid_detail", order.getInt("status") >= 12 ? unpaidDetail(order) : JSONObject.NULL);
            // the dispatcher moves the order on until the next look
            if (active(order)) {
                dispatch(server, order);
            }
            return wrap("check_order_status", reply);
        }
    }

    /** One step of the dispatcher on an active order. */
    private static void dispatch(TaxiServer server, JSONObject order) throws JSONException {
        int status = order.getInt("status");
        int id = order.getInt("id");
        List<JSONObject> points = points(order);
        double[] pickUp = {points.get(0).getDouble("lat"), points.get(0).getDouble("lng")};
        if (status == 0) {
            JSONObject car = freeCar(server, order.getInt("id_car"), pickUp);
            if (car == null) {
                return;
            }
            order.put("car", new JSONObject(car.toString()).put("status", 2));
            order.put("time_onpos", (int) Math.ceil(car.getInt("dist") / 1000.0 / SPEED_KMH * 60));
            setStatus(server, id, 1);
        } else if (status == 1) {
            setStatus(server, id, 2);
        } else if (status == 2) {
            moveCar(order, pickUp);
            order.put("time_onpos", 0);
            setStatus(server, id, 3);
        } else if (status == 3) {
            JSONArray polyline = order.getJSONArray("polyline");
            String[] middle = polyline.getString(polyline.length() / 2).split(",");
            moveCar(order, new double[]{Double.parseDouble(middle[0]), Double.parseDouble(middle[1])});
            order.put("time_wait_fact", 120);
            setStatus(server, id, 5);
        } else {
            double[] end = {points.get(points.size() - 1).getDouble("lat"), points.get(points.size() - 1).getDouble("lng")};
            moveCar(order, end);
            order.put("price_fact", order.getDouble("sum")).put("distance_fact", order.getDouble("distance"))
                    .put("general_time", Math.round(order.getDouble("distance") / SPEED_KMH * 3600) + 120);
            setStatus(server, id, order.getInt("pay_type") == 2 ? 12 : 6);
        }
    }

    private static void moveCar(JSONObject order, double[] to) throws JSONException {
        order.getJSONObject("car").put("x", to[0]).put("y", to[1]);
    }

    /** The chosen car if it is free, else the nearest free car of the fleet; null when none is free. */
    private static JSONObject freeCar(TaxiServer server, int chosen, double[] near) throws JSONException {
        JSONObject best = null;
        for (JSONObject car : freeCars(server, near)) {
            if (car.getInt("id") == chosen) {
                return car;
            }
            if (best == null || car.getInt("dist") < best.getInt("dist")) {
                best = car;
            }
        }
        return best;
    }

    /** The free cars of the fleet around a point that no active order holds, with their distance in metres. */
    private static List<JSONObject> freeCars(TaxiServer server, double[] near) throws JSONException {
        Map<String, String> around = new HashMap<>();
        around.put("lat", String.valueOf(near[0]));
        around.put("lng", String.valueOf(near[1]));
        JSONArray cars = new JSONObject(MapCommands.carPositions(server, around)).getJSONArray("get_car_position");
        List<JSONObject> free = new ArrayList<>();
        for (int i = 0; i < cars.length(); i++) {
            JSONObject car = cars.getJSONObject(i);
            if (car.getInt("status") == 1 && !busy(server, car.getInt("id"))) {
                free.add(car);
            }
        }
        return free;
    }

    private static boolean busy(TaxiServer server, int carId) throws JSONException {
        for (JSONObject order : orders(server).values()) {
            if (active(order) && order.has("car") && order.getJSONObject("car").getInt("id") == carId) {
                return true;
            }
        }
        return false;
    }

    private static String cancel(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject order = own(server, q);
        if (order == null) {
            return wrap("cancel_order", error(4));
        }
        synchronized (order) {
            if (!active(order) || order.getInt("status") == 5) {
                return wrap("cancel_order", error(19));
            }
            setStatus(server, order.getInt("id"), 11);
        }
        return wrap("cancel_order", new JSONObject().put("status", 1).put("error", 0));
    }

    private static String selectCars(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return new JSONObject().put("get_select_cars", error(5)).toString();
        }
        double[] near = {Double.parseDouble(q.getOrDefault("lat", "0")), Double.parseDouble(q.getOrDefault("lng", "0"))};
        return new JSONObject().put("get_select_cars", new JSONArray(freeCars(server, near))).toString();
    }

    /** The order that the request's id_order names, if it is the requesting customer's. */
    private static JSONObject own(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return null;
        }
        try {
            JSONObject order = order(server, Integer.parseInt(q.getOrDefault("id_order", "")));
            return order != null && order.getString("phone").equals(q.get("phone")) ? order : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject unpaidDetail(JSONObject order) throws JSONException {
        List<JSONObject> points = points(order);
        return new JSONObject().put("id", order.getInt("id")).put("date", order.getString("date")).put("time", order.getString("time"))
                .put("general_time", order.getLong("general_time")).put("waiting_time", order.getLong("time_wait_fact"))
                .put("distance", order.getDouble("distance_fact")).put("price", order.getDouble("price_fact"))
                .put("address_from", points.get(0).optString("street"))
                .put("address_to", points.get(points.size() - 1).optString("street"));
    }

    private static List<JSONObject> points(JSONObject order) throws JSONException {
        List<JSONObject> points = new ArrayList<>();
        JSONArray route = order.getJSONArray("route");
        for (int i = 0; i < route.length(); i++) {
            points.add(route.getJSONObject(i));
        }
        return points;
    }

    private static String[] values(Map<String, String> q, String key) {
        String value = q.get(key);
        return value == null ? new String[0] : value.split("\n");
    }

    private static double[] between(double[] a, double[] b, double part) {
        return new double[]{a[0] + (b[0] - a[0]) * part, a[1] + (b[1] - a[1]) * part};
    }

    private static String latLng(double[] point) {
        return String.format(Locale.US, "%.6f,%.6f", point[0], point[1]);
    }

    /** Great-circle distance in km. */
    static double distanceKm(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("status", -1).put("error", code);
    }

    private static String wrap(String key, JSONObject value) throws JSONException {
        return new JSONObject().put(key, value).toString();
    }
}
