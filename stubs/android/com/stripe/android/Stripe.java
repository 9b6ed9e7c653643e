// Stand-in for stripe-android's Stripe client (the SDK versions whose API the app calls are not served here).
// It makes the same REST calls as the SDK, to https://api.stripe.com/v1 with the publishable key, on a
// background thread, and answers on the main thread: there the stand-in server declines every card
// unless a test switched it to paid. Only the members the app calls.
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.PaymentMethodCreateParams;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Stripe {

    /** The request code under which the SDK hands a payment confirmation back to onActivityResult. */
    public static final int PAYMENT_REQUEST_CODE = 50000;
    private static final String API = "https://api.stripe.com/v1/";
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    private final String publishableKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The answer of the last confirmPayment, for onPaymentResult. */
    private Object confirmation;

    public Stripe(@NonNull Context context, @NonNull String publishableKey) {
        if (publishableKey == null || publishableKey.trim().isEmpty()) {
            // Only a blank key is rejected here; the SDK also throws for a secret key (sk_...).
            throw new IllegalArgumentException("Invalid Publishable Key: You must use a valid Stripe API key to make a Stripe API request.");
        }
        this.publishableKey = publishableKey;
    }

    /** POST /v1/payment_methods with the card; the callback gets the new payment method or Stripe's error message. */
    public void createPaymentMethod(@NonNull PaymentMethodCreateParams params, @NonNull ApiResultCallback<PaymentMethod> callback) {
        BACKGROUND.execute(() -> {
            try {
                JSONObject json = post("payment_methods", params.toForm());
                PaymentMethod paymentMethod = new PaymentMethod(json.optString("id", null));
                main.post(() -> callback.onSuccess(paymentMethod));
            } catch (Exception e) {
                main.post(() -> callback.onError(e));
            }
        });
    }

    /**
     * POST /v1/payment_intents/{id}/confirm with the card. The SDK hands the answer back through
     * onActivityResult(PAYMENT_REQUEST_CODE) after its own screens; here the answer is kept for
     * onPaymentResult, and no screen is shown (nothing in the app reaches this call).
     */
    public void confirmPayment(@NonNull Activity activity, @NonNull ConfirmPaymentIntentParams params) {
        BACKGROUND.execute(() -> {
            Object answer;
            try {
                Map<String, String> form = params.getPaymentMethodCreateParams().toForm("payment_method_data");
                form.put("client_secret", params.getClientSecret());
                answer = new PaymentIntent(post("payment_intents/" + params.getIntentId() + "/confirm", form));
            } catch (Exception e) {
                answer = e;
            }
            Object result = answer;
            main.post(() -> confirmation = result);
        });
    }

    /** True when the activity result is a payment confirmation, which the callback then gets. */
    public boolean onPaymentResult(int requestCode, @Nullable Intent data, @NonNull ApiResultCallback<PaymentIntentResult> callback) {
        // data is ignored here, and a confirmation still in flight gives false; the SDK reads the
        // result from data.
        if (requestCode != PAYMENT_REQUEST_CODE || confirmation == null) {
            return false;
        }
        Object answer = confirmation;
        confirmation = null;
        if (answer instanceof PaymentIntent) {
            callback.onSuccess(new PaymentIntentResult((PaymentIntent) answer));
        } else {
            callback.onError((Exception) answer);
        }
        return true;
    }

    /** A form POST to Stripe; an error answer becomes an exception with Stripe's message. */
    private JSONObject post(String path, Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (e.getValue() == null) continue;
            body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Unlike the SDK, no Stripe-Version header is sent, so the account's default API version
        // applies.
        connection.setRequestProperty("Authorization", "Bearer " + publishableKey);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = connection.getResponseCode();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            }
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        if (code >= 400) {
            JSONObject error = json.optJSONObject("error");
            throw new Exception(error != null ? error.optString("message", "Stripe error " + code) : "Stripe error " + code);
        }
        return json;
    }
}
