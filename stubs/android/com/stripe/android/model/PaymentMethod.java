// Stand-in for stripe-android's PaymentMethod: the payment method that Stripe created (the app reads its id).
package com.stripe.android.model;

import androidx.annotation.Nullable;

public final class PaymentMethod {

    @Nullable
    public final String id;

    public PaymentMethod(@Nullable String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "PaymentMethod(id=" + id + ")";
    }
}
