/*
 * Replacement server, side-menu part: the trip history (get_history_list, made from the
 * customer's finished orders), the bonus account (get_bonuses_list) and promo codes
 * (register_promo). Written for the tests and the start command; clear_privacy is answered by
 * StartCommands. A request needs a known customer (phone and code, see StartCommands).
 * The bonus balance is the customer's "bonus" (StartCommands' "customers", which OrderCommands
 * prices orders with); the history comes from OrderCommands' "orders" of status 6 (complete).
 * Its own state in TaxiServer.state:
 *   "promo_codes"    Map code -> Integer    the promo codes the service hands out and the bonuses
 *                                           each gives (upper case); when absent, PROMO_CODES
 *   "bonus_accounts" Map phone -> Account   each customer's bonus operations and used codes
 */
package org.ta.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MenuCommands {

    /** The service's promo codes and their bonuses, unless the state holds others. */
    private static final Map<String, Integer> PROMO_CODES = new LinkedHashMap<>();

    static {
        PROMO_CODES.put("WELCOME", 50);
        PROMO_CODES.put("FRIEND", 20);
    }

    /** Limits of using bonuses in one order. */
    static final double BONUS_USE_MIN = 10;
    static final double BONUS_USE_MAX = 100;

    /** A customer's bonus operations (newest first) and the promo codes used. */
    static final class Account {
        final List<JSONObject> history = new ArrayList<>();
        final Set<String> usedCodes = new HashSet<>();
    }

    private MenuCommands() {
    }

    public static void register(TaxiServer server) {
        server.command("get_history_list", (q, body) -> history(server, q));
        server.command("get_bonuses_list", (q, body) -> bonuses(server, q));
        server.command("register_promo", (q, body) -> promo(server, q));
    }

    @SuppressWarnings("unchecked")
    static Account account(TaxiServer server, String phone) {
        Map<String, Account> accounts = (Map<String, Account>) server.state.computeIfAbsent("bonus_accounts",
                k -> new ConcurrentHashMap<String, Account>());
        return accounts.computeIfAbsent(phone, k -> new Account());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Integer> promoCodes(TaxiServer server) {
        return (Map<String, Integer>) server.state.computeIfAbsent("promo_codes",
                k -> new ConcurrentHashMap<String, Integer>(PROMO_CODES));
    }

    /** The customer's complete orders, newest first, or only the one of id_order. */
    private static String history(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return new JSONObject().put("get_history_list", new JSONObject().put("status", -1).put("error", 2)).toString();
        }
        List<JSONObject> orders = new ArrayList<>();
        for (JSONObject order : OrderCommands.orders(server).values()) {
            if (order.optString("phone").equals(q.get("phone")) && order.optInt("status") == 6
                    && (!q.containsKey("id_order") || q.get("id_order").equals(String.valueOf(order.optInt("id"))))) {
                orders.add(order);
            }
        }
        orders.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        JSONArray list = new JSONArray();
        for (JSONObject order : orders) {
            synchronized (order) {
                list.put(trip(order));
            }
        }
        return new JSONObject().put("get_history_list", list).toString();
    }

    /** One get_history_list entry from an order of OrderCommands: route, facts, track and driver. */
    private static JSONObject trip(JSONObject order) throws JSONException {
        JSONObject car = order.optJSONObject("car");
        if (car == null) {
            car = new JSONObject();
        }
        JSONArray route = new JSONArray();
        JSONArray points = order.getJSONArray("route");
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            route.put(new JSONObject().put("city", point.optString("city")).put("street", point.optString("street"))
                    .put("home", point.optString("home")).put("entrance", point.optString("entrance"))
                    .put("lat", String.valueOf(point.getDouble("lat"))).put("lng", String.valueOf(point.getDouble("lng"))));
        }
        JSONArray coords = new JSONArray();
        JSONArray polyline = order.optJSONArray("polyline");
        for (int i = 0; polyline != null && i < polyline.length(); i++) {
            String[] latLng = polyline.getString(i).split(",");
            coords.put(new JSONObject().put("lat", latLng[0]).put("lon", latLng[1]));
        }
        JSONArray extras = new JSONArray();
        JSONArray added = order.optJSONArray("add_tariff");
        for (int i = 0; added != null && i < added.length(); i++) {
            extras.put(Integer.parseInt(added.getString(i)));
        }
        return new JSONObject()
                .put("id", order.getInt("id")).put("id_car", car.optInt("id", 0))
                .put("date", order.optString("date")).put("time", order.optString("time"))
                .put("general_time", order.optLong("general_time")).put("waiting_time", order.optLong("time_wait_fact"))
                .put("time_driver_wait", order.optInt("time_wait_fact"))
                .put("route", route).put("distance", order.optDouble("distance_fact", 0))
                .put("price", BigDecimal.valueOf(order.optDouble("price_fact", 0)).stripTrailingZeros().toPlainString())
                .put("track", new JSONObject().put("coords", coords))
                .put("add_tariffs", extras).put("car_type", Integer.parseInt(order.optString("car_type", "0")))
                .put("auto", car.optString("auto")).put("gos_number", car.optString("gos_number")).put("color", car.optString("color"))
                .put("name", car.optString("fio")).put("img_car", car.optString("car_image_url"))
                .put("img_driver", car.optString("driver_image_url"))
                .put("phone", car.optString("phone")).put("call", car.optString("call"))
                .put("car_rate", car.optDouble("car_rate", 0)).put("car_lock", false);
    }

    private static String bonuses(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject customer = StartCommands.customer(server, q);
        if (customer == null) {
            return new JSONObject().put("bonus_summ_fail", "Phone and code not found").toString();
        }
        Account account = account(server, q.get("phone"));
        JSONObject reply = new JSONObject();
        synchronized (account) {
            reply.put("summ", String.valueOf(customer.optDouble("bonus", 0)))
                    .put("limits", new JSONObject()
                            .put("bonus_use_min_summ", BONUS_USE_MIN)
                            .put("bonus_use_max_summ", BONUS_USE_MAX)
                            .put("bonus_use_max_summ_type", 0));
            if ("1".equals(q.get("history"))) {
                reply.put("history", new JSONArray(account.history));
            }
        }
        return reply.toString();
    }

    private static String promo(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject customer = StartCommands.customer(server, q);
        if (customer == null) {
            return new JSONObject().put("promo_fail", "Phone and code not found").toString();
        }
        String code = q.getOrDefault("promo", "").trim().toUpperCase(Locale.US);
        Integer bonuses = promoCodes(server).get(code);
        if (bonuses == null) {
            return new JSONObject().put("promo_fail", "Unknown promo code " + code).toString();
        }
        Account account = account(server, q.get("phone"));
        synchronized (account) {
            if (!account.usedCodes.add(code)) {
                return new JSONObject().put("promo_fail", "The promo code " + code + " has been used already").toString();
            }
            synchronized (customer) {
                customer.put("bonus", customer.optDouble("bonus", 0) + bonuses);
            }
            long now = System.currentTimeMillis();
            account.history.add(0, new JSONObject()
                    .put("id_order", 0)
                    .put("operation_type", 0)
                    .put("count", bonuses)
                    .put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)))
                    .put("timestamp", now / 1000));
        }
        return new JSONObject().put("promo_succsess", "Promo code " + code + " accepted: +" + bonuses + " bonuses").toString();
    }
}
