package com.driver.hire_me.modules.stripeModule;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** What the payment tests share: a card that Stripe already holds for a customer, and the message the app shows. */
public final class Payments {

    private Payments() {
    }

    /** A Visa card ending 4242 created and attached to the customer at Stripe (the stand-in must answer paid); its id. */
    public static String cardAtStripe(String customer) {
        try {
            String id = new JSONObject(post("payment_methods", "type=card&card[number]=4242424242424242&card[exp_month]=12&card[exp_year]=2034&card[cvc]=123")).getString("id");
            // Attaching needs the id that the create call returned, so the two calls cannot swap.
            post("payment_methods/" + id + "/attach", "customer=" + customer);
            return id;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.stripe.com/v1/" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer sk_test_standin");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Checked before reading, so an error body is never parsed as JSON; the failure names the
        // status code.
        if (connection.getResponseCode() != 200) throw new AssertionError("Stripe answered " + connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** The alert dialog on the screen, or null. */
    public static AlertDialog shownAlert() {
        // Searched newest first, so when several alerts were shown the latest one still on screen
        // is returned.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i) instanceof AlertDialog && dialogs.get(i).isShowing()) return (AlertDialog) dialogs.get(i);
        }
        return null;
    }

    /**
     * The dialog must be non-null and use the standard message view, or this throws.
     */
    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
