/*
 * Gson fills a single key/value pair, and both getters return the raw text, possibly null.
 */
package com.driver.hire_me.model;

/** One row of constantapi/getconstants: {"ckey":..,"cvalue":..}. */
public class DriverConstants extends BaseModel {

    private String ckey;
    private String cvalue;

    public String getCkey() {
        return ckey;
    }

    public String getCvalue() {
        return cvalue;
    }
}
