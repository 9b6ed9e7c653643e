/*
 * Holds one legal document entry: a title plus an optional icon path and page url. It is built
 * from JSON with Gson, which maps the JSON keys title, iconUrlPath and url onto the fields of the
 * same names.
 */
package com.driver.hire_me.modules.legalModule;

import android.util.Log;

import com.google.gson.Gson;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Being Serializable lets an instance be placed in an Intent extra or a Bundle.
 */
public class LegalOption implements Serializable {

    private static final String TAG = LegalOption.class.getSimpleName();
    private String title;
    private String iconUrlPath;
    private String url;

    public LegalOption(String title) {
        this.title = title;
    }

    public LegalOption(String title, String url) {
        this.title = title;
        this.url = url;
    }

    /**
     * Turns the JSONObject back into text and reuses the string parser; null input gives null.
     */
    public static LegalOption parseLegalOption(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        } else {
            return parseLegalOption(jsonObject.toString());
        }
    }

    /**
     * Returns null for null input or for any Gson failure, after logging it, so callers must
     * accept a null result.
     */
    public static LegalOption parseLegalOption(String data) {
        if (data == null) {
            return null;
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(data, LegalOption.class);
        } catch (Exception e) {
            Log.e(TAG, "parseLegalOption: " + e.getMessage(), e);
            return null;
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconUrlPath() {
        return iconUrlPath;
    }

    public void setIconUrlPath(String iconUrlPath) {
        this.iconUrlPath = iconUrlPath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
