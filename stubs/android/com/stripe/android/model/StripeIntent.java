// Stand-in for stripe-android's StripeIntent: an intent's status, from Stripe's "status" codes.
package com.stripe.android.model;

public interface StripeIntent {

    Status getStatus();

    /**
     * Here toString gives the constant's name, where the SDK's Status gives its code.
     */
    enum Status {
        Canceled("canceled"),
        Processing("processing"),
        RequiresAction("requires_action"),
        RequiresConfirmation("requires_confirmation"),
        RequiresPaymentMethod("requires_payment_method"),
        Succeeded("succeeded"),
        RequiresCapture("requires_capture");

        public final String code;

        Status(String code) {
            this.code = code;
        }

        public static Status fromCode(String code) {
            for (Status status : values()) {
                if (status.code.equals(code)) return status;
            }
            return null;
        }
    }
}
