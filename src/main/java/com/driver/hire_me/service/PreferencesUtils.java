/*
 * Reads and writes values in the app's default shared preferences, using the text of a string
 * resource as the key. The same resource id therefore reaches the same entry in every method.
 */
package com.driver.hire_me.service;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values in the default preferences, keyed by the text of a string resource.
 */
public class PreferencesUtils {

	/**
	 * Returns defaultValue when nothing is stored under the key.
	 */
	public static boolean getBoolean(Context context, int keyResId, boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(context.getString(keyResId), defaultValue);
	}

	/**
	 * Returns 0f when nothing is stored under the key.
	 */
	public static float getFloat(Context context, int keyResId) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getFloat(context.getString(keyResId), 0f);
	}

	public static void setFloat(Context context, int keyResId, float value) {
		// apply() updates the preferences in memory at once and writes them to disk in the
		// background.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putFloat(context.getString(keyResId), value).apply();
	}
}
