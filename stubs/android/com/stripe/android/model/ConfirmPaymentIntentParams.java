// Stand-in for stripe-android's ConfirmPaymentIntentParams: which payment intent to confirm, with which card.
package com.stripe.android.model;

import androidx.annotation.NonNull;

public final class ConfirmPaymentIntentParams {

    private final PaymentMethodCreateParams paymentMethodCreateParams;
    private final String clientSecret;

    private ConfirmPaymentIntentParams(PaymentMethodCreateParams paymentMethodCreateParams, String clientSecret) {
        this.paymentMethodCreateParams = paymentMethodCreateParams;
        this.clientSecret = clientSecret;
    }

    @NonNull
    public static ConfirmPaymentIntentParams createWithPaymentMethodCreateParams(@NonNull PaymentMethodCreateParams paymentMethodCreateParams,
                                                                                 @NonNull String clientSecret) {
        return new ConfirmPaymentIntentParams(paymentMethodCreateParams, clientSecret);
    }

    public PaymentMethodCreateParams getPaymentMethodCreateParams() {
        return paymentMethodCreateParams;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /** The intent's id: the client secret is "<id>_secret_<...>". */
    public String getIntentId() {
        int secret = clientSecret.indexOf("_secret_");
        return secret < 0 ? clientSecret : clientSecret.substring(0, secret);
    }
}
