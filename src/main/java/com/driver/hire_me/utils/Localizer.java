/*
 * Looks up a UI string for the language stored under the "localeString" preference, defaulting to
 * "en". The translation table is a JSON object keyed by string key, and each entry holds one value
 * per language code.
 */
package com.driver.hire_me.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.driver.hire_me.app.Controller;

import org.json.JSONException;
import org.json.JSONObject;

public class Localizer {

    /**
     * Shared table read by getLocalizerString; when it is null, the controller is asked to load
     * it.
     */
    public static JSONObject localizeJson;

    /**
     * Returns the key itself when there is no controller, the table is still null, the key or
     * language is absent, or the JSON is malformed.
     */
    public static String getLocalizerString(String key) {
        try {
            Controller controller = Controller.getInstance();
            if (controller != null) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(controller);
                String language = pref.getString("localeString", "en");

                if (localizeJson == null) {
                    controller.setLocalizeData();
                }

                if (localizeJson != null && localizeJson.has(key)) {
                    JSONObject json = localizeJson.getJSONObject(key);
                    if (json != null && json.has(language)) {
                        return json.getString(language);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return key;
    }
}
