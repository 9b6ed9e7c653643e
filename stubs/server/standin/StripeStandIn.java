// Stand-in for Stripe's REST API (api.stripe.com/v1/...): answers unpaid (card declined, no payment methods) unless a test calls answerPaid(true).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unpaid (the default): GET /v1/payment_methods lists nothing; creating or attaching a payment
 * method, creating, confirming or reading a payment intent answer HTTP 402 card_declined.
 * Paid (only after answerPaid(true)): payment methods are created and attached per customer and
 * payment intents succeed. Detaching always works.
 */
public final class StripeStandIn {
    private static volatile boolean paid;
    private static final Map<String, JsonObject> methods = new LinkedHashMap<>();
    private static final List<JsonObject> intents = new ArrayList<>();
    private static int counter;

    private StripeStandIn() { }

    /** The only switch between unpaid (false, the default) and paid answers. */
    public static void answerPaid(boolean answerPaid) { paid = answerPaid; }

    public static boolean answersPaid() { return paid; }

    /** Copies of the payment intents that succeeded. */
    public static synchronized List<JsonObject> paymentIntents() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : intents) out.add(o.deepCopy());
        return out;
    }

    /** Forgets payment methods and intents (the paid switch is left as it is). */
    static synchronized void clear() { methods.clear(); intents.clear(); }

    static synchronized StandInServer.Reply handle(String method, String path, Map<String, String> p) {
        String[] seg = path.replaceAll("/+$", "").split("/");   // "", "v1", resource, id, action
        String res = seg.length > 2 ? seg[2] : "", id = seg.length > 3 ? seg[3] : "", action = seg.length > 4 ? seg[4] : "";
        if (res.equals("payment_methods")) {
            if (id.isEmpty() && method.equals("GET")) {
                JsonArray data = new JsonArray();
                for (JsonObject m : methods.values())
                    if (paid && m.has("customer") && !m.get("customer").isJsonNull() && m.get("customer").getAsString().equals(p.get("customer"))) data.add(m);
                JsonObject list = new JsonObject();
                list.addProperty("object", "list");
                list.add("data", data);
                list.addProperty("has_more", false);
                list.addProperty("url", "/v1/payment_methods");
                return StandInServer.Reply.json(200, list);
            }
            if (action.equals("detach")) {
                // A detached method is dropped from the map here, unlike Stripe, where it stays
                // retrievable with customer null.
                JsonObject m = methods.remove(id);
                if (m == null) return error(404, "invalid_request_error", "resource_missing", "No such PaymentMethod: '" + id + "'");
                m.add("customer", null);
                return StandInServer.Reply.json(200, m);
            }
            if (!paid) return declined();
            JsonObject m = id.isEmpty() ? null : methods.get(id);
            // An unknown id is not an error in this stub: it builds a new card under that id,
            // where Stripe answers 404 resource_missing.
            if (m == null) m = card(id.isEmpty() ? "pm_standin_" + (++counter) : id, p.get("card[number]"), p.get("card[exp_month]"), p.get("card[exp_year]"));
            if (action.equals("attach")) m.addProperty("customer", p.get("customer"));
            methods.put(m.get("id").getAsString(), m);
            return StandInServer.Reply.json(200, m);
        }
        if (res.equals("payment_intents") || res.equals("setup_intents")) {
            if (!paid) return declined();
            // A read by id builds a fresh object from the request parameters rather than returning
            // the stored intent as Stripe does.
            JsonObject pi = new JsonObject();
            String pid = id.isEmpty() ? (res.equals("payment_intents") ? "pi_standin_" : "seti_standin_") + (++counter) : id;
            pi.addProperty("id", pid);
            pi.addProperty("object", res.equals("payment_intents") ? "payment_intent" : "setup_intent");
            pi.addProperty("amount", (long) Store.num(p.get("amount")));
            pi.addProperty("currency", p.getOrDefault("currency", "usd"));
            pi.addProperty("customer", p.get("customer"));
            pi.addProperty("payment_method", p.get("payment_method"));
            pi.addProperty("client_secret", pid + "_secret_standin");
            // Every intent, whether created, confirmed or read, is succeeded at once, unlike
            // Stripe, where an unconfirmed intent stays in a requires_ status.
            pi.addProperty("status", "succeeded");
            JsonObject outcome = new JsonObject();
            outcome.addProperty("type", "authorized");
            outcome.addProperty("network_status", "approved_by_network");
            outcome.addProperty("seller_message", "Payment complete.");
            JsonObject charge = new JsonObject();
            charge.addProperty("id", "ch_standin_" + (++counter));
            charge.addProperty("paid", true);
            charge.addProperty("status", "succeeded");
            charge.addProperty("amount", (long) Store.num(p.get("amount")));
            charge.add("outcome", outcome);
            JsonArray data = new JsonArray();
            data.add(charge);
            JsonObject charges = new JsonObject();
            charges.addProperty("object", "list");
            charges.add("data", data);
            pi.add("charges", charges);
            if (method.equals("POST")) intents.add(pi);
            return StandInServer.Reply.json(200, pi);
        }
        // While unpaid, an unrecognized URL answers 402 card_declined, where Stripe gives 404.
        return paid ? error(404, "invalid_request_error", "resource_missing", "Unrecognized request URL (" + method + ": " + path + ")") : declined();
    }

    private static JsonObject card(String id, String number, String month, String year) {
        JsonObject c = new JsonObject();
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        c.addProperty("brand", digits.startsWith("5") ? "mastercard" : "visa");
        c.addProperty("last4", digits.length() >= 4 ? digits.substring(digits.length() - 4) : "4242");
        c.addProperty("exp_month", (int) (Store.num(month) > 0 ? Store.num(month) : 12));
        c.addProperty("exp_year", (int) (Store.num(year) > 0 ? Store.num(year) : 2034));
        c.addProperty("funding", "credit");
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("object", "payment_method");
        m.addProperty("type", "card");
        m.add("card", c);
        m.add("customer", null);
        return m;
    }

    private static StandInServer.Reply declined() {
        return error(402, "card_error", "card_declined", "Your card was declined.");
    }

    private static StandInServer.Reply error(int http, String type, String code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("code", code);
        if (code.equals("card_declined")) e.addProperty("decline_code", "generic_decline");
        e.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return StandInServer.Reply.json(http, o);
    }
}
