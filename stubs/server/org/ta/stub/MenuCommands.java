/*
 * Replacement server, side-menu part: the trip history (get_history_list, made from the
 * customer's finished orders), the bonus account (get_bonuses_list) and promo codes
 * (register_promo). Written for the tests and the start command; clear_privacy is answered by
 * StartCommands. Its state lives in TaxiServer.state:
 *   "promo_codes"    Map code -> Integer    the promo codes the service hands out and the bonuses
 *                                           each gives (upper case); when absent, PROMO_CODES
 *   "bonus_accounts" Map phone -> Account   each customer's balance, operations and used codes
 * The customers are StartCommands' ("customers", by phone and code).
 */
package org.ta.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

    /** A customer's bonus account. */
    static final class Account {
        double summ;
        final List<JSONObject> history = new ArrayList<>();
        final Set<String> usedCodes = new HashSet<>();

        /** Adds (count > 0) or takes (count < 0) bonuses and notes the operation. */
        synchronized void add(int count, int idOrder) throws JSONException {
            summ += count;
            long now = System.currentTimeMillis();
            history.add(0, new JSONObject()
                    .put("id_order", idOrder)
                    .put("operation_type", count >= 0 ? 0 : 1)
                    .put("count", Math.abs(count))
                    .put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(now)))
                    .put("timestamp", now / 1000));
        }
    }

    private MenuCommands() {
    }

    public static void register(TaxiServer server) {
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

    private static String bonuses(TaxiServer server, Map<String, String> q) throws JSONException {
        if (StartCommands.customer(server, q) == null) {
            return new JSONObject().put("bonus_summ_fail", "Phone and code not found").toString();
        }
        Account account = account(server, q.get("phone"));
        JSONObject reply = new JSONObject();
        synchronized (account) {
            reply.put("summ", String.valueOf(account.summ))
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
        if (StartCommands.customer(server, q) == null) {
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
            account.add(bonuses, 0);
        }
        return new JSONObject().put("promo_succsess", "Promo code " + code + " accepted: +" + bonuses + " bonuses").toString();
    }
}
