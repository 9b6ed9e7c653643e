/*
 * Holds fixed string constants used as shared keys by other classes; changing a value breaks any
 * code or stored data that still uses the old string.
 */
package com.driver.hire_me.grepixutils;

public interface Config {

    String DISPLAY_MESSAGE_ACTION =
            "com.driver.hire_me.DISPLAY_MESSAGE";

    String EXTRA_MESSAGE = "message";
    String EXTRA_TRIP_ID = "trip_id";
    String EXTRA_DELIVERY_ID = "delivery_id";
    String EXTRA_TRIP_STATUS = "trip_status";

    String SHARED_PREF = "ah_firebase";
    //Topic
    String TOPIC_GLOBAL = "global";
}
