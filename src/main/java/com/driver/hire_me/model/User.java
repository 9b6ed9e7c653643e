package com.driver.hire_me.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.json.JSONException;

/**
 * A rider as the server sends it (a trip's "User" or "Receiver", near users, referrals); field
 * names are the server's JSON keys.
 */
public class User extends BaseModel {

    /**
     * Field names are the JSON keys, so renaming a field leaves it null after parsing; the getters
     * can be renamed freely.
     */
    private String user_id;
    private String u_name;
    private String u_fname;
    private String u_email;
    private String u_phone;
    private String u_device_type;
    private String u_device_token;
    private String u_profile_image_path;
    private String rating;
    private String is_new;
    private String fire_id;

    /** One user object. */
    public static User parseJson(String json) throws JSONException {
        // Unknown keys are ignored and missing ones stay null; an empty or null string returns
        // null.
        try {
            return new Gson().fromJson(json, User.class);
        } catch (JsonParseException e) {
            // Rethrown as the checked JSONException, so callers must handle malformed user JSON.
            throw new JSONException(e.getMessage());
        }
    }

    public String getUserId() {
        return user_id;
    }

    public String getU_name() {
        return u_name;
    }

    public String getU_fname() {
        return u_fname;
    }

    public String getU_email() {
        return u_email;
    }

    public String getU_phone() {
        return u_phone;
    }

    /** "Android" or another platform name. */
    public String getU_device_type() {
        return u_device_type;
    }

    public String getU_device_token() {
        return u_device_token;
    }

    public String getUProfileImagePath() {
        return u_profile_image_path;
    }

    /** True when the user has a profile image path (callers load it then). */
    public boolean hasProfileImagePath() {
        return nullIfEmpty(u_profile_image_path) != null;
    }

    public String getRating() {
        return rating;
    }

    public String getIsNew() {
        return is_new;
    }

    public String getFire_id() {
        return fire_id;
    }
}
