/*
 * Models one referral record from the server. Gson fills its fields from JSON keys given by
 * SerializedName; the nested "Driver", "User" and "From" objects become Driver and User models.
 * parseReferral converts a whole JSON string and returns null on any parse failure. parseUser and
 * parseDriver instead read the raw "To" object from a JSONObject and choose the model by the
 * "to_type" value. Most getters return stored values as they are; getRewardType turns null into ""
 * so callers can compare it without a null check.
 */
package com.driver.hire_me.modules.referralModule;

import android.util.Log;

import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.User;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Referral implements Serializable {

    @Expose
    @SerializedName("ref_id")
    private String refId;
    @Expose
    @SerializedName("reward_id")
    private String rewardId;
    @Expose
    @SerializedName("from_id")
    private String fromId;
    @Expose
    @SerializedName("to_id")
    private String toId;
    @Expose
    @SerializedName("from_type")
    private String fromType;
    @Expose
    @SerializedName("to_type")
    private String toType;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("st_dt")
    private String stDt;
    @Expose
    @SerializedName("et_dt")
    private String etDt;
    @Expose
    @SerializedName("created")
    private String created;
    @Expose
    @SerializedName("modified")
    private String modified;
    @Expose
    @SerializedName("Driver")
    private Driver driver;
    @Expose
    @SerializedName("User")
    private User user;
    /**
     * The "From" object is parsed into a User-typed field, not a Driver.
     */
    @Expose
    @SerializedName("From")
    private User refDriver;

    /**
     * The three reward fields have getters but no setters, so only JSON parsing fills them.
     */
    @Expose
    @SerializedName("reward_type")
    private String rewardType;

    @Expose
    @SerializedName("reward_discount")
    private String rewardDiscount;

    @Expose
    @SerializedName("reward_desc")
    private String rewardDesc;

    public Referral() {
    }

    public static Referral parseReferral(String jsonString){
        Referral referral;
        try {
            Gson gson = new Gson();
            referral = gson.fromJson(jsonString, Referral.class);
        }catch (Exception e){
                Log.e("Referral", "parseReferral: " + e.getMessage(), e);
                referral = null;
        }
        return referral;
    }

    /**
     * Returns a User only when "to_type" is exactly "user" (case-sensitive) and "To" is a JSON
     * object. For example, to_type "driver" or a string-valued "To" gives null. A missing
     * "to_type" throws a JSONException, which is caught and also gives null.
     */
    public static User parseUser(JSONObject referral) {
        User user = null;
        try {
            if(referral.getString("to_type").equals("user") &&
                referral.has("To") && referral.get("To") instanceof  JSONObject){
                final JSONObject userObj = referral.getJSONObject("To");
                user = User.parseJson(userObj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    /**
     * Mirrors parseUser: it needs "to_type" to be exactly "driver" and "To" to be an object, and
     * otherwise returns null, including when "to_type" is missing.
     */
    public static Driver parseDriver(JSONObject referral) {
        Driver driver = null;
        try {
            if(referral.getString("to_type").equals("driver") &&
                    referral.has("To") && referral.get("To") instanceof  JSONObject){
                final JSONObject driverObj = referral.getJSONObject("To");
                driver = Driver.parseJson(driverObj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return driver;
    }


    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public String getRewardId() {
        return rewardId;
    }

    public void setRewardId(String rewardId) {
        this.rewardId = rewardId;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    public String getToType() {
        return toType;
    }

    public void setToType(String toType) {
        this.toType = toType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStDt() {
        return stDt;
    }

    public void setStDt(String stDt) {
        this.stDt = stDt;
    }

    public String getEtDt() {
        return etDt;
    }

    public void setEtDt(String etDt) {
        this.etDt = etDt;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getRefDriver() {
        return refDriver;
    }

    public void setRefDriver(User refDriver) {
        this.refDriver = refDriver;
    }

    public String getRewardType() {
        // "" instead of null lets the adapters call equalsIgnoreCase on the result directly.
        return rewardType == null ? "" : rewardType;
    }

    public String getRewardDiscount() {
        return rewardDiscount;
    }

    public String getRewardDesc() {
        return rewardDesc;
    }
}
