package com.driver.hire_me.model;

import com.google.gson.annotations.SerializedName;

/** One city of cityapi/getcities; field names are the server's JSON keys. */
public class City extends BaseModel {

    private String city_id;
    private String city_name;
    /**
     * Gson fills this field from the JSON key city_currency, not from the field name. The same
     * holds for the other annotated fields.
     */
    @SerializedName("city_currency")
    private String city_cur;
    @SerializedName("city_pg_currency")
    private String city_pg_cur;
    private String city_tax;
    private String city_dunit;
    @SerializedName("city_max_settle_amount")
    private String max_settle_amt;

    public City() {
    }

    /** A placeholder row (a "select" entry) with a name and no id. */
    public City(String cityName) {
        // Every other field, the id included, stays null.
        this.city_name = cityName;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getCity_name() {
        return city_name;
    }

    /** The currency shown with amounts. */
    public String getCity_cur() {
        return city_cur;
    }

    /** The currency of the payment gateway. */
    public String getCity_pg_cur() {
        return city_pg_cur;
    }

    /** The tax percentage. */
    public String getCity_tax() {
        return city_tax;
    }

    /** The distance unit: "km" or "mi". */
    public String getCity_dunit() {
        return city_dunit;
    }

    public String getMax_settle_amt() {
        return max_settle_amt;
    }
}
