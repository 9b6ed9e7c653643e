// Stand-in for stripe-android's PaymentIntentResult: the payment intent that a confirmation left.
package com.stripe.android;

import androidx.annotation.NonNull;

import com.stripe.android.model.PaymentIntent;

public final class PaymentIntentResult {

    private final PaymentIntent intent;

    PaymentIntentResult(PaymentIntent intent) {
        this.intent = intent;
    }

    @NonNull
    public PaymentIntent getIntent() {
        return intent;
    }
}
