/*
 * Stand-in for the Rivhit card service (pci.rivhit.co.il / testpci.rivhit.co.il, a billing service
 * that cannot be reached here), served by TaxiServer on the same path the app posts to
 * (/api/iCreditRestApiService.svc/ChargeSimple; the host setting brings the request here).
 * It answers UNPAID: every charge is declined unless a test sets testPaid. A well-formed card
 * that is charged gets a token the taxi server keeps (add_rivhit_card) and charges later
 * (pay_order, through charge below).
 */
package org.ta.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public final class RivhitStandIn {

    /** Set only by tests: makes charges go through. */
    public static boolean testPaid = false;

    public static final String PATH = "/api/iCreditRestApiService.svc/ChargeSimple";

    private RivhitStandIn() {
    }

    static void register(TaxiServer server) {
        server.path(PATH, (q, body) -> chargeSimple(new JSONObject(body)).toString());
    }

    /** The answer to a ChargeSimple request: a declined charge, or a token when the charge went through. */
    static JSONObject chargeSimple(JSONObject request) throws JSONException {
        String number = request.optString("CardNum").replaceAll("[ -]", "");
        String expiry = request.optString("ExpDate_YYMM");
        JSONObject reply = new JSONObject().put("Approved", false);
        if (request.optString("CreditboxToken").isEmpty()) {
            return reply.put("Message", "Unknown credit box");
        }
        if (!PaymentCommands.luhn(number) || !expiry.matches("\\d{2}(0[1-9]|1[0-2])")
                || !request.optString("Cvv2").matches("\\d{3,4}")) {
            return reply.put("Message", "Invalid card data");
        }
        if (!testPaid) {
            return reply.put("Message", "The charge was declined");
        }
        String token = UUID.randomUUID().toString();
        String last4 = number.substring(number.length() - 4);
        if (request.optBoolean("CreateToken")) {
            reply.put("Token", token);
        }
        return reply.put("Approved", true).put("Message", "Approved").put("CardSuffix", last4)
                .put("Amount", request.optDouble("Amount", 0));
    }

    /** A charge of a kept card: goes through only when a test has set testPaid. */
    static boolean charge(String token, double amount) {
        return token != null && !token.isEmpty() && amount >= 0 && testPaid;
    }
}
