/*
 * Replacement server, start and sign-in part: the taxi-service directory and a taxi service's
 * info, register_phone, call_code, check_code, login, get_user_info, set_user_info, load_photo and
 * privacy_policy/clear_privacy. Written for the tests and the start command; its state lives in
 * TaxiServer.state:
 *   "directory"     List<JSONObject>  the services the directory lists; when empty, one service.
 *                                     An entry without "ip" gets this server's host:port, so the
 *                                     service's API calls come back here (see addService).
 *   "info"          JSONObject        the "info" of every service: requirements, privacy policy...
 *   "requirements"  JSONObject        replaces the "requirements" of that info (profile fields...)
 *   "setup"         JSONObject        keys put over the default "setup" of the login reply (or
 *                                     its JSON text); any payment_system but 0 turns card_pay_enable on
 *   "codes"         Map phone -> the last code sent to it (also logged)
 *   "code.handback" Boolean           register_phone/call_code give the code in the reply (default true)
 *   "customers"     Map phone -> JSONObject customer: code, access_token, name, fam, otch, email,
 *                   img, privacy (bool), photo (size of the last load_photo request)
 *   "login.<phone>" JSONObject        keys put into that customer's login reply ("order",
 *                                     "unpaid", "unrated") by the areas that keep orders
 */
package org.ta.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class StartCommands {

    private static final Random RANDOM = new Random();

    private StartCommands() {
    }

    public static void register(TaxiServer server) {
        server.path("/taxi_list/taxi_list_city.php", (q, body) -> directory(server));
        server.path("/privacy", (q, body) -> "<html><body><h1>Privacy policy</h1>"
                + "<p>The service keeps your phone number, name and e-mail to take your orders.</p></body></html>");
        server.command("info", (q, body) -> wrap("info", info(server, q)));
        server.command("register_phone", (q, body) -> sendCode(server, q, "register_phone"));
        server.command("call_code", (q, body) -> sendCode(server, q, "call_code"));
        server.command("check_code", (q, body) -> checkCode(server, q));
        server.command("login", (q, body) -> login(server, q));
        server.command("get_user_info", (q, body) -> getUserInfo(server, q));
        server.command("set_user_info", (q, body) -> setUserInfo(server, q));
        server.command("load_photo", (q, body) -> loadPhoto(server, q, body));
        server.command("privacy_policy", (q, body) -> privacy(server, q, "privacy_policy", true));
        server.command("clear_privacy", (q, body) -> privacy(server, q, "clear_privacy", false));
    }

    /** Adds a service to the directory (this server answers its API) and returns its entry. */
    public static JSONObject addService(TaxiServer server, int id, String name, String country, String city) throws JSONException {
        JSONObject service = new JSONObject()
                .put("id_taxi", id).put("name", name).put("country", country).put("city", city)
                .put("lat", 46.975).put("lng", 31.994).put("currency", "UAH")
                .put("use_cashless_payment", "false").put("user_info", "-----").put("phone_format", "+");
        directoryList(server).add(service);
        return service;
    }

    /** Adds a customer who signed in with that phone and code earlier, and returns it. */
    public static JSONObject addCustomer(TaxiServer server, String phone, String code) throws JSONException {
        JSONObject customer = newCustomer().put("code", code).put("access_token", UUID.randomUUID().toString());
        customers(server).put(phone, customer);
        return customer;
    }

    @SuppressWarnings("unchecked")
    private static synchronized List<JSONObject> directoryList(TaxiServer server) {
        return (List<JSONObject>) server.state.computeIfAbsent("directory", k -> new ArrayList<JSONObject>());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, JSONObject> customers(TaxiServer server) {
        return (Map<String, JSONObject>) server.state.computeIfAbsent("customers", k -> new ConcurrentHashMap<String, JSONObject>());
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> codes(TaxiServer server) {
        return (Map<String, String>) server.state.computeIfAbsent("codes", k -> new ConcurrentHashMap<String, String>());
    }

    /** The customer the phone and code of a request name, or null. */
    static JSONObject customer(TaxiServer server, Map<String, String> q) {
        JSONObject customer = q.get("phone") == null ? null : customers(server).get(q.get("phone"));
        return customer != null && customer.optString("code").equals(q.get("code")) ? customer : null;
    }

    private static String directory(TaxiServer server) throws JSONException {
        List<JSONObject> services = directoryList(server);
        if (services.isEmpty()) {
            addService(server, 1, "Taxi One", "Ukraine", "Mykolaiv");
        }
        JSONArray list = new JSONArray();
        for (JSONObject service : services) {
            JSONObject entry = new JSONObject(service.toString());
            if (!entry.has("ip")) {
                entry.put("ip", server.authority());
            }
            list.put(entry);
        }
        return new JSONObject().put("taxi_list", list).toString();
    }

    private static JSONObject service(TaxiServer server, Map<String, String> q) {
        for (JSONObject service : directoryList(server)) {
            if (String.valueOf(service.optInt("id_taxi")).equals(q.get("id_taxi"))) {
                return service;
            }
        }
        return new JSONObject();
    }

    private static JSONObject info(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject info = json(server.state.get("info"));
        if (info == null) {
            info = new JSONObject()
                    .put("about", "Taxi service of the city.\\nOrders around the clock.")
                    .put("hello", "")
                    .put("prefix", "+")
                    .put("phones", new JSONArray().put("+380501112233"))
                    .put("privacy_policy", server.baseUrl() + "/privacy")
                    .put("requirements", new JSONObject()
                            .put("phone_length", new JSONObject().put("min", 8).put("max", 15))
                            .put("first_name", field(true, false))
                            .put("last_name", field(true, false))
                            .put("middle_name", field(false, false))
                            .put("email", field(true, false))
                            .put("auth", new JSONObject().put("sms", true).put("call", true)
                                    .put("google", false).put("facebook", false)));
        }
        JSONObject service = service(server, q);
        if (server.state.containsKey("requirements")) {
            info.put("requirements", json(server.state.get("requirements")));
        }
        if (!info.has("name")) {
            info.put("name", service.optString("name"));
        }
        if (!info.has("city") && service.has("city")) {
            info.put("city", new JSONObject().put("name", service.optString("city"))
                    .put("point", new JSONObject().put("lat", service.optDouble("lat")).put("lng", service.optDouble("lng"))));
        }
        return info;
    }

    private static JSONObject field(boolean display, boolean require) throws JSONException {
        return new JSONObject().put("display", display).put("require", require);
    }

    private static String sendCode(TaxiServer server, Map<String, String> q, String command) throws JSONException {
        String phone = q.getOrDefault("phone", "");
        JSONObject reply = new JSONObject();
        if (phone.replaceAll("[^0-9]", "").length() < 8) {
            reply.put("status", -1).put("error", 1).put("error_data", "Wrong phone number: " + phone);
            return wrap(command, reply);
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        codes(server).put(phone, code);
        System.out.println("[taxi server] " + command + ": code for " + phone + " is " + code);
        reply.put("status", 1).put("error", 0)
                .put("code", Boolean.FALSE.equals(server.state.get("code.handback")) ? "" : code);
        return wrap(command, reply);
    }

    private static String checkCode(TaxiServer server, Map<String, String> q) throws JSONException {
        String phone = q.getOrDefault("phone", "");
        String code = q.getOrDefault("code", "");
        if (code.isEmpty() || !code.equals(codes(server).get(phone))) {
            return wrap("check_code", new JSONObject().put("status", -1).put("error", 2));
        }
        codes(server).remove(phone);
        JSONObject customer = customers(server).computeIfAbsent(phone, k -> newCustomer());
        synchronized (customer) {
            customer.put("code", code).put("access_token", UUID.randomUUID().toString());
        }
        return wrap("check_code", new JSONObject().put("status", 1).put("error", 0)
                .put("access_token", customer.getString("access_token"))
                .put("user_info", userInfo(customer)));
    }

    private static JSONObject newCustomer() {
        try {
            return new JSONObject().put("name", "").put("fam", "").put("otch", "").put("email", "")
                    .put("img", "").put("privacy", false).put("order_true", 0).put("order_false", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject userInfo(JSONObject customer) throws JSONException {
        JSONObject info = new JSONObject();
        for (String key : new String[]{"name", "fam", "otch", "email", "img", "order_true", "order_false"}) {
            info.put(key, customer.opt(key));
        }
        return info.put("corporate", false);
    }

    private static String login(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject reply = new JSONObject().put("api", "0.5.0");
        JSONObject customer = customer(server, q);
        if (customer == null) {
            return reply.put("login", new JSONObject().put("status", -1).put("error", 2)).toString();
        }
        JSONObject service = service(server, q);
        JSONObject info = info(server, q);
        JSONObject setup = new JSONObject()
                .put("map_type", 5).put("payment_system", 0).put("use_local_autocomplete", false)
                .put("show_request_invoice", false).put("show_cars", true).put("use_bonus_system", false)
                .put("select_car", false).put("hand_address_priority", false).put("use_advanced_order", false)
                .put("require_end_address", false).put("show_driver_phone", true).put("show_pay_card", true)
                .put("tariff_default", 0).put("privacy_policy_agree", customer.optBoolean("privacy"))
                .put("show_places_on_map", true).put("show_address_dlg", true).put("use_driver_rate", true)
                .put("show_tariffs_dlg", false);
        putAll(setup, json(server.state.get("setup")));
        JSONObject login = new JSONObject()
                .put("status", 1).put("error", 0)
                .put("x", String.valueOf(service.optDouble("lat", 0))).put("y", String.valueOf(service.optDouble("lng", 0)))
                .put("use_cashless_payment", service.optString("use_cashless_payment", "false"))
                .put("currency", service.optString("currency", "UAH"))
                .put("distance_unit", 1.0)
                .put("account", 0.0)
                .put("country_code", "ua")
                .put("tarif", new JSONArray()
                        .put(new JSONObject().put("id", 1).put("name", "Econom").put("car_type", "0").put("order_type_in_app", "0"))
                        .put(new JSONObject().put("id", 2).put("name", "Comfort").put("car_type", "1").put("order_type_in_app", "0")))
                .put("add_tariffs", new JSONArray()
                        .put(new JSONObject().put("id", 3).put("name", "Child seat").put("sum", 20).put("type", 0)))
                .put("top_orders", new JSONArray())
                .put("top_orders_to", new JSONArray())
                .put("info", info)
                .put("require_profile_info", true)
                .put("profile", userInfo(customer))
                .put("card_pay_enable", setup.optInt("payment_system") != 0)
                .put("setup", setup)
                .put("unrated", -1);
        putAll(login, json(server.state.get("login." + q.get("phone"))));
        return reply.put("login", login).toString();
    }

    /** A copy of a JSON object kept in the state (org.json or any object printing as JSON), or null. */
    static JSONObject json(Object value) throws JSONException {
        return value == null ? null : new JSONObject(value.toString());
    }

    private static void putAll(JSONObject to, JSONObject from) throws JSONException {
        if (from != null) {
            for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                to.put(key, from.get(key));
            }
        }
    }

    private static String getUserInfo(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject customer = customer(server, q);
        if (customer == null) {
            return wrap("get_user_info", new JSONObject().put("status", -1).put("error", 2));
        }
        JSONObject reply = userInfo(customer);
        reply.put("requirements", info(server, q).optJSONObject("requirements"));
        return wrap("get_user_info", reply);
    }

    private static String setUserInfo(TaxiServer server, Map<String, String> q) throws JSONException {
        JSONObject customer = customer(server, q);
        if (customer == null) {
            return wrap("set_user_info", new JSONObject().put("status", -1).put("error", 2));
        }
        JSONObject requirements = info(server, q).optJSONObject("requirements");
        String[][] fields = {{"name", "first_name"}, {"fam", "last_name"}, {"otch", "middle_name"}, {"email", "email"}};
        for (String[] field : fields) {
            String value = value(q.get(field[0]));
            JSONObject rule = requirements == null ? null : requirements.optJSONObject(field[1]);
            if (value.isEmpty() && rule != null && rule.optBoolean("display") && rule.optBoolean("require")) {
                return wrap("set_user_info", new JSONObject().put("status", -1).put("error", 1));
            }
        }
        synchronized (customer) {
            for (String[] field : fields) {
                customer.put(field[0], value(q.get(field[0])));
            }
        }
        return wrap("set_user_info", new JSONObject().put("status", 1));
    }

    /** The app sends an unset field as the text "null". */
    private static String value(String text) {
        return text == null || text.equals("null") ? "" : text.trim();
    }

    private static String loadPhoto(TaxiServer server, Map<String, String> q, String body) throws JSONException {
        JSONObject customer = customer(server, q);
        if (customer == null) {
            return wrap("load_photo", new JSONObject().put("status", -1).put("error", 2));
        }
        if (!body.contains("name=\"photo\"")) {
            return wrap("load_photo", new JSONObject().put("status", -1).put("error", 14));
        }
        synchronized (customer) {
            customer.put("photo", body.length());
        }
        return wrap("load_photo", new JSONObject().put("status", 1));
    }

    private static String privacy(TaxiServer server, Map<String, String> q, String command, boolean agree) throws JSONException {
        JSONObject customer = customer(server, q);
        if (customer == null) {
            return wrap(command, new JSONObject().put("status", -1).put("error", 2));
        }
        synchronized (customer) {
            customer.put("privacy", agree);
        }
        return wrap(command, new JSONObject().put("status", 1));
    }

    private static String wrap(String key, JSONObject value) throws JSONException {
        return new JSONObject().put(key, value).toString();
    }
}
