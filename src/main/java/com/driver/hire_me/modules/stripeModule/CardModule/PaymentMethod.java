package com.driver.hire_me.modules.stripeModule.CardModule;

import java.util.ArrayList;
import java.util.List;

/** Stripe's list of a customer's payment methods (GET /v1/payment_methods), read with Gson. */
public class PaymentMethod {

    /**
     * This starts empty, so getData does not return null when the JSON leaves data out.
     */
    private List<Data> data = new ArrayList<>();

    public List<Data> getData() {
        return data;
    }
}
