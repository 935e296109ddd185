/*
 * Replacement server, push part: the customer's push token (set_push_token) and the
 * acknowledgement of each push the app received (callback_push). Both need a known customer
 * (phone and code, see StartCommands). Its state lives in TaxiServer.state:
 *   "customers"      the customer's JSONObject gets "push_token", the latest token sent;
 *   "push_callbacks" List<Map<String, String>>: each acknowledgement's parameters (id_taxi, phone,
 *                    push_type, and id_order, id_sound for a status push), oldest first.
 */
package org.ta.stub;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PushCommands {

    private static final String NOT_FOUND = "{\"%s\":{\"status\":-1,\"error\":2}}";

    private PushCommands() {
    }

    public static void register(TaxiServer server) {
        server.command("set_push_token", (q, body) -> {
            JSONObject customer = StartCommands.customer(server, q);
            String token = q.get("a_push_token");
            if (customer == null || token == null || token.isEmpty()) {
                return String.format(NOT_FOUND, "set_push_token");
            }
            customer.put("push_token", token);
            return "{\"set_push_token\":{\"status\":1}}";
        });

        server.command("callback_push", (q, body) -> {
            if (StartCommands.customer(server, q) == null) {
                return String.format(NOT_FOUND, "callback_push");
            }
            Map<String, String> ack = new LinkedHashMap<>(q);
            ack.remove("command");
            ack.remove("code");
            callbacks(server).add(ack);
            return "{\"callback_push\":{\"status\":1}}";
        });
    }

    /** The acknowledged pushes, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> callbacks(TaxiServer server) {
        return (List<Map<String, String>>) server.state.computeIfAbsent("push_callbacks",
                k -> Collections.synchronizedList(new ArrayList<Map<String, String>>()));
    }
}
