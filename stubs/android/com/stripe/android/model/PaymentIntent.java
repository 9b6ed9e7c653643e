// Stand-in for stripe-android's PaymentIntent: the id, status and last payment error of Stripe's answer.
package com.stripe.android.model;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public final class PaymentIntent implements StripeIntent {

    private final String id;
    private final String status;
    private final Error lastPaymentError;

    public PaymentIntent(JSONObject json) {
        id = json.optString("id", null);
        status = json.optString("status", null);
        JSONObject error = json.optJSONObject("last_payment_error");
        lastPaymentError = error == null ? null : new Error(error.optString("message", null));
    }

    @Nullable
    public String getId() {
        return id;
    }

    @Nullable
    @Override
    public Status getStatus() {
        return Status.fromCode(status);
    }

    @Nullable
    public Error getLastPaymentError() {
        return lastPaymentError;
    }

    public static final class Error {
        private final String message;

        Error(String message) {
            this.message = message;
        }

        @Nullable
        public String getMessage() {
            return message;
        }
    }
}
