/*
 * Stand-in for the WayForPay card-verification page (a billing service that cannot be reached
 * here), served by TaxiServer: get_form_bind_card hands the app this server's /wfp/verify with the
 * form fields, the app's web view posts them, the page asks for the card and, once the card is
 * typed, binds it to the customer and calls TaxiAdminWFP.closeActivity() as the real page does.
 * It answers UNPAID: the verification charge is declined, so the card stays unverified, unless a
 * test sets testPaid.
 */
package org.ta.stub;

import org.json.JSONException;

import java.util.Map;

public final class WayForPayStandIn {

    /** Set only by tests: makes the verification charge go through. */
    public static boolean testPaid = false;

    public static final String PATH = "/wfp/verify";

    private WayForPayStandIn() {
    }

    static void register(TaxiServer server) {
        server.path(PATH + "/card", (q, body) -> card(server, q));
        server.path(PATH, (q, body) -> form(server, q));
    }

    /** The page the form post opens: the card fields of the bind request it names. */
    private static String form(TaxiServer server, Map<String, String> q) {
        String reference = q.getOrDefault("orderReference", "");
        if (!PaymentCommands.binds(server).containsKey(reference)) {
            return page("<p>Unknown request</p>");
        }
        return page(cardForm(reference, ""));
    }

    /** The card typed on the page: binds it and closes the app's web view. */
    private static String card(TaxiServer server, Map<String, String> q) throws JSONException {
        String reference = q.getOrDefault("orderReference", "");
        String phone = PaymentCommands.binds(server).get(reference);
        if (phone == null) {
            return page("<p>Unknown request</p>");
        }
        String number = q.getOrDefault("cardNumber", "").replaceAll("[ -]", "");
        if (!PaymentCommands.luhn(number) || !q.getOrDefault("expDate", "").matches("(0[1-9]|1[0-2])/\\d{2}")
                || !q.getOrDefault("cvv", "").matches("\\d{3,4}")) {
            return page(cardForm(reference, "<p>Check the card data</p>"));
        }
        PaymentCommands.binds(server).remove(reference);
        PaymentCommands.addCard(server, phone, number, testPaid);
        return page("<p>" + (testPaid ? "The card is verified" : "The verification charge was declined") + "</p>"
                + "<script>TaxiAdminWFP.closeActivity();</script>");
    }

    private static String cardForm(String reference, String message) {
        return message + "<form method=\"post\" action=\"" + PATH + "/card\">"
                + "<input type=\"hidden\" name=\"orderReference\" value=\"" + reference + "\">"
                + "<input name=\"cardNumber\" placeholder=\"Card number\">"
                + "<input name=\"expDate\" placeholder=\"MM/YY\">"
                + "<input name=\"cvv\" placeholder=\"CVV\">"
                + "<button type=\"submit\">Verify</button></form>";
    }

    private static String page(String content) {
        return "<html><body>" + content + "</body></html>";
    }
}
