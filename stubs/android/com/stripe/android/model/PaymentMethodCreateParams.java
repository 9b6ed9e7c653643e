// Stand-in for stripe-android's PaymentMethodCreateParams: a card's number, expiry and CVC, as CardInputWidget
// gives them, sent as Stripe's card[...] form fields.
package com.stripe.android.model;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PaymentMethodCreateParams {

    private final String number;
    private final int expMonth;
    private final int expYear;
    private final String cvc;

    public PaymentMethodCreateParams(@NonNull String number, int expMonth, int expYear, @NonNull String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
    }

    /** The form of POST /v1/payment_methods. */
    public Map<String, String> toForm() {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("type", "card");
        form.putAll(toForm(null));
        return form;
    }

    /** The card fields, under prefix[...] when a prefix is given (payment_method_data[card][number]). */
    public Map<String, String> toForm(String prefix) {
        String card = prefix == null ? "card" : prefix + "[card]";
        Map<String, String> form = new LinkedHashMap<>();
        if (prefix != null) form.put(prefix + "[type]", "card");
        form.put(card + "[number]", number);
        form.put(card + "[exp_month]", String.valueOf(expMonth));
        form.put(card + "[exp_year]", String.valueOf(expYear));
        form.put(card + "[cvc]", cvc);
        return form;
    }
}
