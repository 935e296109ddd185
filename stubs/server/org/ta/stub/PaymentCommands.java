/*
 * Replacement server, payment part: get_payment_token, pay_order, get_ephemeral_key,
 * get_rivhit_card, add_rivhit_card, rate, and the saved cards: get_cards, set_default_card,
 * clear_card, check_default_card, get_form_bind_card. Written for the tests and the start
 * command; a request needs a known customer (phone and code, see StartCommands), taken from the
 * query or from a JSON body. The service's payment system is StartCommands' "setup"
 * payment_system (1 Braintree, 2 Rivhit, 3 Stripe, 4 Paystack, 5 web-form cards).
 * pay_order settles an unpaid order (OrderCommands' "orders", status 12, or 13 after a failed
 * charge): a cash order at once, a card order only when the billing stand-in answers paid (a
 * Braintree nonce, which the drop-in stand-in gives only for a paid card; Stripe.testPaid; the
 * kept Rivhit card charged through RivhitStandIn; a Paystack charge), else it stays unpaid.
 * OrderCommands' check_order_status calls collect below, which settles what the service settles
 * on its own. A settled order gets "unrated" in its customer's login keys while the service rates
 * drivers; rate stores the rating on the order.
 * Its state lives in TaxiServer.state:
 *   "cards"       Map phone -> List<JSONObject> the bound cards: id, number (masked), type
 *                 (1 Mastercard, 2 Visa, 3 Amex, 4 Discover, 5 Maestro, -1 other), default,
 *                 verified. addCard below binds one.
 *   "wfp.binds"   Map orderReference -> phone: card-binding forms handed out, not yet filled
 *   "rivhit"      Map phone -> JSONObject {token, last4}: the customer's kept Rivhit card
 *   "rivhit.verifications" Map verification_id -> phone: card entries handed out
 *   "paystack"    Map id_order -> reference: Paystack charges handed out
 * An order that is rated holds "rate" and "rate_comment".
 */
package org.ta.stub;

import co.paystack.android.PaystackSdk;

import com.stripe.android.Stripe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PaymentCommands {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private PaymentCommands() {
    }

    public static void register(TaxiServer server) {
        server.command("get_payment_token", (q, body) -> paymentToken(server, q));
        server.command("pay_order", (q, body) -> payOrder(server, q));
        server.command("get_ephemeral_key", (q, body) -> ephemeralKey(server, q));
        server.command("get_rivhit_card", (q, body) -> rivhitCard(server, q));
        server.command("add_rivhit_card", (q, body) -> addRivhitCard(server, json(q, body), new JSONObject(body)));
        server.command("rate", (q, body) -> rate(server, q));
        server.command("get_cards", (q, body) -> getCards(server, json(q, body)));
        server.command("set_default_card", (q, body) -> setDefault(server, json(q, body)));
        server.command("clear_card", (q, body) -> clearCard(server, json(q, body)));
        server.command("check_default_card", (q, body) -> checkDefault(server, q));
        server.command("get_form_bind_card", (q, body) -> formBindCard(server, json(q, body)));
        RivhitStandIn.register(server);
        WayForPayStandIn.register(server);
    }

    @SuppressWarnings("unchecked")
    private static <V> Map<String, V> map(TaxiServer server, String key) {
        return (Map<String, V>) server.state.computeIfAbsent(key, k -> new ConcurrentHashMap<String, V>());
    }

    /** The customer's bound cards. */
    public static List<JSONObject> cards(TaxiServer server, String phone) {
        return PaymentCommands.<List<JSONObject>>map(server, "cards").computeIfAbsent(phone, k -> new ArrayList<>());
    }

    static Map<String, String> binds(TaxiServer server) {
        return map(server, "wfp.binds");
    }

    /** The customer's kept Rivhit card {token, last4}, by phone. */
    public static Map<String, JSONObject> rivhitCards(TaxiServer server) {
        return map(server, "rivhit");
    }

    /** Binds a card number to the customer; a verified card becomes the default when there is none. */
    public static JSONObject addCard(TaxiServer server, String phone, String number, boolean verified) throws JSONException {
        List<JSONObject> cards = cards(server, phone);
        synchronized (cards) {
            JSONObject card = new JSONObject().put("id", NEXT_ID.getAndIncrement())
                    .put("number", number.substring(0, 4) + " **** **** " + number.substring(number.length() - 4))
                    .put("type", cardType(number)).put("verified", verified)
                    .put("default", verified && defaultCard(cards) == null);
            cards.add(card);
            return card;
        }
    }

    private static int cardType(String number) {
        if (number.matches("5[1-5].*|2[2-7].*")) return 1;
        if (number.startsWith("4")) return 2;
        if (number.matches("3[47].*")) return 3;
        if (number.matches("6011.*|65.*")) return 4;
        if (number.matches("5[06-9].*|6.*")) return 5;
        return -1;
    }

    /** The Luhn check of a card number of 12 to 19 digits. */
    static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** StartCommands' "setup", read as its login reads it (the start command keeps text). */
    private static JSONObject setup(TaxiServer server) throws JSONException {
        JSONObject setup = StartCommands.json(server.state.get("setup"));
        return setup != null ? setup : new JSONObject();
    }

    /** The query with the fields of a JSON body added (the card commands send everything there). */
    private static Map<String, String> json(Map<String, String> q, String body) throws JSONException {
        Map<String, String> all = new HashMap<>(q);
        if (body.startsWith("{")) {
            JSONObject json = new JSONObject(body);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                all.put(key, String.valueOf(json.get(key)));
            }
        }
        return all;
    }

    private static String paymentToken(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("payment_token", error(5));
        }
        String random = UUID.randomUUID().toString().replace("-", "");
        String token;
        switch (setup(server).optInt("payment_system", 0)) {
            case 1:
                token = "sandbox_" + random;
                break;
            case 3:
            case 4:
                token = "pk_test_" + random;
                break;
            default:
                token = "";
        }
        return wrap("payment_token", new JSONObject().put("status", 1).put("error", 0).put("token", token));
    }

    private static String payOrder(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("pay_order", error(5));
        }
        JSONObject order = own(server, q);
        if (order == null) {
            return wrap("pay_order", error(4));
        }
        synchronized (order) {
            int id = order.getInt("id");
            if (order.getInt("status") == 6) {
                return wrap("pay_order", paid(server));
            }
            if (order.getInt("status") != 12 && order.getInt("status") != 13) {
                return wrap("pay_order", error(4));
            }
            if (order.getInt("pay_type") == 0) {
                // cash: the customer pays the driver
                return settle(server, order);
            }
            if (q.containsKey("nonce")) {
                return q.get("nonce").isEmpty() ? wrap("pay_order", error(9)) : settle(server, order);
            }
            if (q.containsKey("payment_method_id") || q.containsKey("payment_intent_id")) {
                if (!Stripe.testPaid) {
                    return wrap("pay_order", error(12).put("error_data", "Your card was declined."));
                }
                settle(server, order);
                return wrap("pay_order", paid(server).put("result", new JSONObject().put("success", true)));
            }
            switch (setup(server).optInt("payment_system", 0)) {
                case 2:
                    JSONObject card = rivhitCards(server).get(order.getString("phone"));
                    if (card == null) {
                        return wrap("pay_order", error(10));
                    }
                    return RivhitStandIn.charge(card.optString("token"), order.optDouble("price_fact", 0))
                            ? settle(server, order) : wrap("pay_order", error(12));
                case 4:
                    Map<String, String> charges = map(server, "paystack");
                    if (charges.containsKey(String.valueOf(id)) && PaystackSdk.testPaid) {
                        return settle(server, order);
                    }
                    String reference = "R" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
                    charges.put(String.valueOf(id), reference);
                    return wrap("pay_order", new JSONObject().put("status", 1).put("error", 0).put("complete", false)
                            .put("data", new JSONObject().put("access_code", "AC" + reference.substring(1))
                                    .put("authorization_url", server.baseUrl() + "/paystack/" + reference)
                                    .put("reference", reference)));
                default:
                    return wrap("pay_order", error(11));
            }
        }
    }

    /**
     * What the service does with a finished, unpaid order when check_order_status looks at it:
     * the driver confirms a cash payment, the kept Rivhit card is charged once, a Paystack charge
     * handed out counts once the Paystack stand-in answers paid. When the card charge fails the
     * order waits for the customer to pay (13, payment failed).
     */
    public static void collect(TaxiServer server, JSONObject order) throws JSONException {
        int status = order.getInt("status");
        if (status == 12 && order.getInt("pay_type") == 0) {
            settle(server, order);
        } else if ((status == 12 || status == 13) && map(server, "paystack").containsKey(String.valueOf(order.getInt("id")))) {
            if (PaystackSdk.testPaid) {
                settle(server, order);
            }
        } else if (status == 12 && setup(server).optInt("payment_system", 0) == 2) {
            JSONObject card = rivhitCards(server).get(order.getString("phone"));
            if (card != null && RivhitStandIn.charge(card.optString("token"), order.optDouble("price_fact", 0))) {
                settle(server, order);
            } else {
                // the login keeps reporting it unpaid
                order.put("status", 13);
            }
        }
    }

    /** Marks the order paid; the customer is asked for a rating while the service rates drivers. */
    private static String settle(TaxiServer server, JSONObject order) throws JSONException {
        int id = order.getInt("id");
        OrderCommands.setStatus(server, id, 6);
        if (setup(server).optBoolean("use_driver_rate", true)) {
            JSONObject login = (JSONObject) server.state.computeIfAbsent("login." + order.getString("phone"), k -> new JSONObject());
            synchronized (login) {
                login.put("unrated", id);
            }
        }
        return wrap("pay_order", paid(server));
    }

    private static JSONObject paid(TaxiServer server) throws JSONException {
        return new JSONObject().put("status", 1).put("error", 0).put("complete", true)
                .put("evaluate", setup(server).optBoolean("use_driver_rate", true));
    }

    private static String ephemeralKey(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("get_ephemeral_key", error(5));
        }
        long now = System.currentTimeMillis() / 1000;
        String random = UUID.randomUUID().toString().replace("-", "");
        JSONObject key = new JSONObject().put("id", "ephkey_" + random.substring(0, 16)).put("object", "ephemeral_key")
                .put("associated_objects", new JSONArray().put(new JSONObject().put("type", "customer")
                        .put("id", "cus_" + q.get("phone").replaceAll("[^0-9]", ""))))
                .put("created", now).put("expires", now + 3600).put("livemode", false).put("secret", "ek_test_" + random);
        return wrap("get_ephemeral_key", new JSONObject().put("status", 1).put("error", 0).put("ephemeral_key", key));
    }

    private static String rivhitCard(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("get_rivhit_card", error(5));
        }
        if (rivhitCards(server).containsKey(q.get("phone"))) {
            return wrap("get_rivhit_card", new JSONObject().put("status", 1).put("error", 0));
        }
        int verification = NEXT_ID.getAndIncrement();
        PaymentCommands.<String>map(server, "rivhit.verifications").put(String.valueOf(verification), q.get("phone"));
        return wrap("get_rivhit_card", new JSONObject().put("status", 2).put("error", 0)
                .put("credit_box_token", "box-" + q.get("id_taxi")).put("is_test", false)
                .put("verification_id", verification));
    }

    /** Keeps the card when the Rivhit answer the app forwards approved it with a token. */
    private static String addRivhitCard(TaxiServer server, Map<String, String> q, JSONObject rivhit) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("add_rivhit_card", error(5));
        }
        String owner = PaymentCommands.<String>map(server, "rivhit.verifications").remove(q.getOrDefault("verification_id", ""));
        if (!q.get("phone").equals(owner) || !rivhit.optBoolean("Approved") || rivhit.optString("Token").isEmpty()) {
            return wrap("add_rivhit_card", error(10));
        }
        rivhitCards(server).put(owner, new JSONObject().put("token", rivhit.getString("Token"))
                .put("last4", rivhit.optString("CardSuffix")));
        return wrap("add_rivhit_card", new JSONObject().put("status", 1).put("error", 0));
    }

    private static String rate(TaxiServer server, Map<String, String> q) throws JSONException {
        String comment = q.getOrDefault("comment", "").trim();
        int rate;
        try {
            rate = Integer.parseInt(q.getOrDefault("rate", ""));
        } catch (NumberFormatException e) {
            rate = 0;
        }
        JSONObject reply = new JSONObject().put("comment", comment).put("rate", rate);
        if (StartCommands.customer(server, q) == null) {
            return wrap("rate", reply.put("status", -1).put("error", 5));
        }
        JSONObject order = own(server, q);
        if (order == null || order.getInt("status") != 6) {
            return wrap("rate", reply.put("status", -1).put("error", 4));
        }
        synchronized (order) {
            if (rate < 1 || rate > 5 || (rate < 4 && comment.isEmpty())) {
                return wrap("rate", reply.put("status", -1).put("error", 6));
            }
            if (order.has("rate")) {
                return wrap("rate", reply.put("status", -1).put("error", 7));
            }
            order.put("rate", rate).put("rate_comment", comment);
        }
        JSONObject login = (JSONObject) server.state.get("login." + q.get("phone"));
        if (login != null) {
            synchronized (login) {
                if (login.optInt("unrated", -1) == order.getInt("id")) {
                    login.remove("unrated");
                }
            }
        }
        return wrap("rate", reply.put("status", 1).put("error", 0));
    }

    private static String getCards(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("get_cards", error(5));
        }
        List<JSONObject> cards = cards(server, q.get("phone"));
        synchronized (cards) {
            return wrap("get_cards", new JSONObject().put("status", 1).put("error", 0).put("data", new JSONArray(cards)));
        }
    }

    private static String setDefault(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("set_default_card", error(5));
        }
        List<JSONObject> cards = cards(server, q.get("phone"));
        synchronized (cards) {
            JSONObject card = card(cards, q.get("id_card"));
            if (card == null) {
                return wrap("set_default_card", error(27).put("status", 0).put("error_data", "The card was not found"));
            }
            if (!card.getBoolean("verified")) {
                return wrap("set_default_card", error(10).put("status", 0).put("error_data", "The card is not verified"));
            }
            for (JSONObject other : cards) {
                other.put("default", other == card);
            }
            return wrap("set_default_card", new JSONObject().put("status", 1).put("error", 0).put("data", card));
        }
    }

    /** With id_card that card goes; without, the customer's saved card: the default card and the Rivhit card. */
    private static String clearCard(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("clear_card", error(5));
        }
        List<JSONObject> cards = cards(server, q.get("phone"));
        boolean removed;
        synchronized (cards) {
            JSONObject card = q.containsKey("id_card") ? card(cards, q.get("id_card")) : defaultCard(cards);
            removed = cards.remove(card);
        }
        if (!q.containsKey("id_card")) {
            removed |= rivhitCards(server).remove(q.get("phone")) != null;
        }
        if (!removed) {
            return wrap("clear_card", error(27).put("status", 0).put("error_data", "The card was not found"));
        }
        return wrap("clear_card", new JSONObject().put("status", 1).put("error", 0));
    }

    private static String checkDefault(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("check_default_card", error(5));
        }
        List<JSONObject> cards = cards(server, q.get("phone"));
        synchronized (cards) {
            return wrap("check_default_card", new JSONObject().put("status", defaultCard(cards) != null ? 1 : 2).put("error", 0));
        }
    }

    private static String formBindCard(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return wrap("get_form_bind_card", error(5));
        }
        String reference = "BIND" + NEXT_ID.getAndIncrement();
        binds(server).put(reference, q.get("phone"));
        JSONObject body = new JSONObject().put("merchantAccount", "taxi_" + q.get("id_taxi"))
                .put("orderReference", reference).put("orderDate", System.currentTimeMillis() / 1000)
                .put("amount", "1").put("currency", "UAH")
                .put("productName", new JSONArray().put("Card_verification"))
                .put("productPrice", new JSONArray().put("1")).put("productCount", new JSONArray().put("1"));
        return wrap("get_form_bind_card", new JSONObject().put("status", 1).put("error", 0)
                .put("data", new JSONObject().put("url", server.baseUrl() + WayForPayStandIn.PATH).put("body", body)));
    }

    private static JSONObject card(List<JSONObject> cards, String id) {
        for (JSONObject card : cards) {
            if (String.valueOf(card.optInt("id")).equals(id)) {
                return card;
            }
        }
        return null;
    }

    private static JSONObject defaultCard(List<JSONObject> cards) {
        for (JSONObject card : cards) {
            if (card.optBoolean("default")) {
                return card;
            }
        }
        return null;
    }

    /** The order that the request's id_order names, if it is the requesting customer's. */
    private static JSONObject own(TaxiServer server, Map<String, String> q) throws JSONException {
        try {
            JSONObject order = OrderCommands.order(server, Integer.parseInt(q.getOrDefault("id_order", "")));
            return order != null && order.getString("phone").equals(q.get("phone")) ? order : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static JSONObject error(int code) throws JSONException {
        return new JSONObject().put("status", -1).put("error", code);
    }

    private static String wrap(String key, JSONObject value) throws JSONException {
        return new JSONObject().put(key, value).toString();
    }
}
