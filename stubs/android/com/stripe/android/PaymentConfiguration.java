// Stand-in for stripe-android's PaymentConfiguration: the publishable key, kept in the app's preferences
// by init() and read back by getInstance(), which fails when init() was never called (as the SDK does).
package com.stripe.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

public final class PaymentConfiguration {

    private static final String PREFS = "PaymentConfiguration";
    private final String publishableKey;

    private PaymentConfiguration(String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public static void init(@NonNull Context context, @NonNull String publishableKey) {
        prefs(context).edit().putString("key", publishableKey).apply();
    }

    @NonNull
    public static PaymentConfiguration getInstance(@NonNull Context context) {
        String key = prefs(context).getString("key", null);
        if (key == null) {
            throw new IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().");
        }
        return new PaymentConfiguration(key);
    }

    @NonNull
    public String getPublishableKey() {
        return publishableKey;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
