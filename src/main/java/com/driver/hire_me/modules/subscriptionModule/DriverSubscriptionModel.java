package com.driver.hire_me.modules.subscriptionModule;

import org.json.JSONObject;

/**
 * The driver's subscription to a category (a category's "DriverSubscription", or the reply of
 * subscriptionapi/success): its id and its start and end dates ("yyyy-MM-dd HH:mm:ss").
 */
public class DriverSubscriptionModel {

    private final String subscription_id;
    private final String start_date;
    private final String end_date;

    public DriverSubscriptionModel(JSONObject json) {
        // A missing key gives null, but a key holding JSON null gives the text "null", so callers
        // should test for both.
        subscription_id = json.optString("subscription_id", null);
        start_date = json.optString("start_date", null);
        end_date = json.optString("end_date", null);
    }

    public String getSubscription_id() {
        return subscription_id;
    }

    public String getStart_date() {
        return start_date;
    }

    public String getEnd_date() {
        return end_date;
    }
}
