package com.driver.hire_me.model;

import java.util.HashMap;
import java.util.Map;

/** Builders of request parameters. */
public class Request {

    /** The fields of a driverapi/updatedriverprofile request. */
    public static class UpdateProfile {

        private final Map<String, String> params = new HashMap<>();

        public UpdateProfile addIsAvailable(String isAvailable) {
            params.put("d_is_available", isAvailable);
            return this;
        }

        /**
         * Always sends the literal "Android"; it takes no argument.
         */
        public UpdateProfile addDviceType() {
            params.put("d_device_type", "Android");
            return this;
        }

        public UpdateProfile addDviceToken(String deviceToken) {
            params.put("d_device_token", deviceToken);
            return this;
        }

        /** The fields added so far, in a map the caller may add to. */
        public Map<String, String> build() {
            // This is the builder's own map, not a copy, so later add calls on this builder change
            // the map already returned.
            return params;
        }
    }
}
