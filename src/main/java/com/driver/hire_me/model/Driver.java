/*
 * Gson fills a driver from server JSON. parseJson reads a bare driver object, and
 * parseJsonAfterLogin first unwraps the reply's "response". Getters mostly return the raw strings,
 * and nothing is validated. A few accessors normalize blanks with BaseModel's nullIfEmpty and
 * zeroIfEmpty, so that "", null and the text "null" are treated alike.
 */
package com.driver.hire_me.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import org.json.JSONException;

import java.util.Locale;

/**
 * The driver as the server sends it (driverapi login, profile and trip replies); field names are
 * the server's JSON keys.
 */
public class Driver extends BaseModel {

    /**
     * Returned unchanged by both getApiKey and getApi_key.
     */
    private String api_key;
    /**
     * getFormattedDriverId expects digits here but copes with anything else.
     */
    private String driver_id;
    private String d_fname;
    private String d_lname;
    private String d_name;
    private String d_email;
    private String d_phone;
    private String c_code;
    /**
     * The coordinates are read back only through the Zero getters, never raw.
     */
    private String d_lat;
    private String d_lng;
    private String d_degree;
    private String d_is_available;
    /**
     * Has no setter; only the exact text "1" counts as verified.
     */
    private String d_is_verified;
    private String d_lang;
    private String d_wallet;
    private String d_rating;
    private String d_rating_count;
    private String d_device_token;
    private String d_device_type;
    private String fire_id;
    private String d_profile_image_path;
    private String d_car_image_path;
    private String d_car_back_image_path;
    private String city_id;
    private String category_id;
    private String car_id;
    private String car_name;
    private String car_make;
    private String car_model;
    private String car_reg_no;
    private String d_bank_info;
    private String pay_method;
    private String is_new;
    private String is_reward;
    private String tp_trip;
    private String is_subscribed;
    private String stripe_cus_id;

    /** One driver object. */
    public static Driver parseJson(String json) throws JSONException {
        try {
            // Gson's unchecked JsonParseException is rethrown as org.json's checked JSONException,
            // so callers handle both kinds of parser failure the same way. The message is kept but
            // the cause is dropped.
            return new Gson().fromJson(json, Driver.class);
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        }
    }

    /**
     * The driver of a login or profile reply: "response" is the driver object or an array whose
     * first element is it. null when there is none or the JSON is malformed.
     */
    public static Driver parseJsonAfterLogin(String json) {
        try {
            // A missing "response" key gives null. A reply that is not a JSON object makes
            // getAsJsonObject throw, which the catch below turns into null.
            JsonElement response = new JsonParser().parse(json).getAsJsonObject().get("response");
            // A non-empty array yields its first element. An empty array stays an array and ends
            // as null below.
            if (response != null && response.isJsonArray() && response.getAsJsonArray().size() > 0) {
                response = response.getAsJsonArray().get(0);
            }
            // A response that is a string, number or JSON null also gives null.
            return response != null && response.isJsonObject() ? new Gson().fromJson(response, Driver.class) : null;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same field as getApi_key; the two getters are interchangeable.
     */
    public String getApiKey() {
        return api_key;
    }

    public String getApi_key() {
        return api_key;
    }

    /**
     * Same field as getDriver_id.
     */
    public String getDriverId() {
        return driver_id;
    }

    public String getDriver_id() {
        return driver_id;
    }

    /** The driver id as shown to the driver: at least six digits, zero-padded. */
    public String getFormattedDriverId() {
        try {
            // Example: "42" becomes "000042", while "1234567" stays "1234567" because longer ids
            // are not cut.
            return String.format(Locale.US, "%06d", Long.parseLong(driver_id));
        } catch (NumberFormatException e) {
            // Long.parseLong throws NumberFormatException for null as well as for text like "A12",
            // so those come back unchanged, null included.
            return driver_id;
        }
    }

    public String getD_fname() {
        return d_fname;
    }

    public void setD_fname(String d_fname) {
        this.d_fname = d_fname;
    }

    public String getD_lname() {
        return d_lname;
    }

    public void setD_lname(String d_lname) {
        this.d_lname = d_lname;
    }

    public String getD_name() {
        return d_name;
    }

    public void setD_name(String d_name) {
        this.d_name = d_name;
    }

    public String getD_email() {
        return d_email;
    }

    public void setD_email(String d_email) {
        this.d_email = d_email;
    }

    public String getD_phone() {
        return d_phone;
    }

    public String getC_code() {
        return c_code;
    }

    public String getD_latZero() {
        // null, "" or "null" give "0", so callers can parse the result as a number; "12.3" passes
        // through unchanged. Blank text such as " " is not converted.
        return zeroIfEmpty(d_lat);
    }

    public void setD_lat(String d_lat) {
        this.d_lat = d_lat;
    }

    public String getD_lngZero() {
        // Same rule as getD_latZero.
        return zeroIfEmpty(d_lng);
    }

    public void setD_lng(String d_lng) {
        this.d_lng = d_lng;
    }

    public String getD_degree() {
        return d_degree;
    }

    public void setD_degree(String d_degree) {
        this.d_degree = d_degree;
    }

    /** "0" offline, "1" online, "2" on a trip. */
    public String getD_is_available() {
        return d_is_available;
    }

    public void setD_is_available(String d_is_available) {
        this.d_is_available = d_is_available;
    }

    public boolean isDocVerified() {
        // null and every other value count as not verified.
        return "1".equals(d_is_verified);
    }

    public String getD_lang() {
        return d_lang;
    }

    public String getD_wallet() {
        return d_wallet;
    }

    public String getD_rating() {
        return d_rating;
    }

    public String getD_rating_count() {
        return d_rating_count;
    }

    public String getD_device_token() {
        return d_device_token;
    }

    public void setD_device_token(String d_device_token) {
        this.d_device_token = d_device_token;
    }

    public String getD_device_type() {
        return d_device_type;
    }

    public String getFire_id() {
        return fire_id;
    }

    public void setFire_id(String fire_id) {
        this.fire_id = fire_id;
    }

    public String getD_profile_image_path() {
        return d_profile_image_path;
    }

    /** True when the driver has a profile image path (callers load it then). */
    public boolean hasProfileImagePath() {
        // The text "null" and an empty string count as no path.
        return nullIfEmpty(d_profile_image_path) != null;
    }

    public String getD_car_image_path() {
        return d_car_image_path;
    }

    /** True when the front car image is still missing (callers show the stored one when false). */
    public boolean isCarFrontMissing() {
        // A path of "" or "null" counts as missing, just as null does.
        return nullIfEmpty(d_car_image_path) == null;
    }

    public String getD_car_back_image_path() {
        return d_car_back_image_path;
    }

    /** True when the back car image is still missing (callers show the stored one when false). */
    public boolean isCarBackMissing() {
        return nullIfEmpty(d_car_back_image_path) == null;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCar_id() {
        return car_id;
    }

    public String getCar_name() {
        return car_name;
    }

    public String getCar_make() {
        return car_make;
    }

    public String getCar_model() {
        return car_model;
    }

    public String getCar_reg_no() {
        return car_reg_no;
    }

    public String getCar_reg_noNull() {
        // Turns "" and "null" into null, so one null check covers every blank case.
        return nullIfEmpty(car_reg_no);
    }

    /** JSON text of the bank details. */
    public String getD_bank_info() {
        return d_bank_info;
    }

    public void setD_bank_info(String d_bank_info) {
        this.d_bank_info = d_bank_info;
    }

    public String getPay_method() {
        return pay_method;
    }

    public void setPay_method(String pay_method) {
        this.pay_method = pay_method;
    }

    public String getIsNew() {
        return is_new;
    }

    public String getIsReward() {
        return is_reward;
    }

    public String getTpTrip() {
        return tp_trip;
    }

    public String getIsSubscribed() {
        return is_subscribed;
    }

    public String getStripe_cus_id() {
        return stripe_cus_id;
    }
}
