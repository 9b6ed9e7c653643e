package com.driver.hire_me.modules.stripeModule.paymentResponse;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Stripe's answer to POST /v1/payment_intents, read with Gson: its status and its charges' outcomes. */
public class PaymentResponse {

    private String id;
    private String status;
    /**
     * charges, and its data list, are null when the JSON leaves them out, so check both before
     * reading an outcome.
     */
    private Charges charges;

    public String getId() {
        return id;
    }

    /** "succeeded" once the card was charged. */
    public String getStatus() {
        return status;
    }

    public Charges getCharges() {
        return charges;
    }

    public static class Charges {
        private List<Charge> data;

        public List<Charge> getData() {
            return data;
        }
    }

    public static class Charge {
        private Outcome outcome;

        public Outcome getOutcome() {
            return outcome;
        }
    }

    public static class Outcome {
        /**
         * The JSON key differs from the field name, so it is mapped by name here.
         */
        @SerializedName("seller_message")
        private String sellerMessage;

        public String getSellerMessage() {
            return sellerMessage;
        }
    }
}
