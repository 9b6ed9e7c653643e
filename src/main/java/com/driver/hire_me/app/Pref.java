/*
 * Keeps the driver app's local state in one private SharedPreferences file named "hireme-driver",
 * behind typed getters and setters. It covers login, availability, live and trip-start location,
 * trip progress, waiting and toll records, cached server JSON, language, OTP timers and re-route
 * timing. Each setter opens its own editor and writes with apply, except setIsFirstTime, which
 * uses commit. Each getter returns a fixed default when its key was never written, and that
 * default differs by key: "" for trip fields, "0" for coordinates, null for several others, and an
 * object with an empty "response" array for cached responses. Some keys exist only as string
 * literals inside a getter and setter pair, so both methods must use the same literal.
 */
package com.driver.hire_me.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONArray;

public class Pref {
    /**
     * Every Pref built from any Context opens the same named file, so a value written through one
     * instance is read back by all others.
     */
    private final SharedPreferences sharedPreferences;
    /**
     * These constants are the keys on disk, not the field names: Driver_Lat is stored as "d_lat".
     * Changing a key's text leaves earlier saved values under the old key, and the getter falls
     * back to its default.
     */
    private final String IS_LOGIN = "is_login";
    private final String PASSWORD = "d_password";
    private final String D_IS_AVAILABLE = "d_is_available";
    private final String BITMAP_STRING = "bitmap_string";
    private final String Driver_Lat = "d_lat";
    private final String Driver_Lng = "d_lng";
    private final String Driver_Bearing = "d_bearing";
    private final String TRIP_DISTANCE = "trip_distance";
    private final String TRIP_PAY_AMOUNT = "trip_pay_amount";
    private final String LICENSE_BITMAP_TO_STRING_ = "license";
    private final String TIME_DISTANCE_VIEW = "time_distance_view";
    private final String TRIP_DURATION_CHANGEABLE = "duration";
    private final String TRIP_ID = "trip_id";
    private final String TRIP_DISTANCE_CHANGEABLE_FLOAT = "distance_float";
    private final String TRIP_DURATION_CHANGEABLE_INT = "duration_int";
    private final String TRIP_DISTANCE_CALCULATED = "distance_calculated";
    private final String TRIP_START_TIME = "trip_start_time";
    private final String LOCAL_TRIP_STATUS = "local_trip_status";
    private final String INSURANCE_BITMAP_TO_STRING_ = "insurance";
    private final String CAR_IMAGE_TO_STRING = "car_image";
    private final String CATEGORY_RESPONSE = "category_response";
    private final String DRIVER_TRIP_START_LATITUDE = "trip_latitude";
    private final String DRIVER_TRIP_START_LONGITUDE = "trip_longitude";
    private final String REJECTED_TRIP = "rejected_trip";
    private final String CONSTANT_RESPONCE = "constant_distance";
    private final String SETTINGS_RESPONCE = "Settings_Reponse";
    private final String CITY_RESPONCE = "city_response";
    private final String AGENCY_RESPONCE = "agency_response";
    private final String IS_SINGLE_MODE = "is_single_mode";
    private final String WAITING_TIME = "waiting_min";
    private final String WAITING_START_TIME = "waiting_start_time";
    private final String WAITING_STOP_TIME = "waiting_stop_time";


    public Pref(Context context) {
        this.sharedPreferences = context.getSharedPreferences("hireme-driver", Context.MODE_PRIVATE);
    }

    /**
     * A fresh editor is made per call, so each setter writes only its own key or keys and never
     * batches with another setter.
     */
    private SharedPreferences.Editor edit() {
        return sharedPreferences.edit();
    }

    /**
     * Stored under the literal "t_ids", which geTripIds must read with the same spelling.
     */
    public void setTripIds(String ids) {
        edit().putString("t_ids", ids).apply();
    }

    public String getRejectedTrip() {
        return sharedPreferences.getString(REJECTED_TRIP, "");
    }

    public void setRejectedTrip(String id) {
        edit().putString(REJECTED_TRIP, id).apply();
    }

    public String geTripIds() {
        return sharedPreferences.getString("t_ids", "");
    }

    public void setTripId(String id) {
        edit().putString(TRIP_ID, id).apply();
    }

    public String geTripId() {
        return sharedPreferences.getString(TRIP_ID, "");
    }

    public String getCategoryResponse() {
        return sharedPreferences.getString(CATEGORY_RESPONSE, "");
    }

    public void setCategoryResponse(String response) {
        edit().putString(CATEGORY_RESPONSE, response).apply();
    }

    /**
     * Coordinates are stored as text and read back as "0" when no trip start was saved, so callers
     * parsing this get 0.0 rather than an error.
     */
    public String getDriverStartLatitude() {
        return sharedPreferences.getString(DRIVER_TRIP_START_LATITUDE, "0");
    }

    public void setDriverStartLatitude(String latitude) {
        edit().putString(DRIVER_TRIP_START_LATITUDE, latitude).apply();
    }

    /**
     * The saved choice wins whenever present, even if it is neither "ar" nor "en". With nothing
     * saved, a device language of "ar" returns "ar", and any other, such as "fr", returns "en".
     */
    public String getSelectedLanguage() {
        Locale systemLocale;
        systemLocale = Locale.getDefault();
        String localeString = sharedPreferences.getString("localeString", null);
        if (localeString == null) {
            if (systemLocale.getLanguage().equals("ar")) {
                return systemLocale.getLanguage();
            } else return "en";
        } else return localeString;
    }

    public void setSelectedLanguage(String localeString) {
        edit().putString("localeString", localeString).apply();
    }

    public String getDriverStartLongitude() {
        return sharedPreferences.getString(DRIVER_TRIP_START_LONGITUDE, "0");
    }

    public void setDriverStartLongitude(String longitude) {
        edit().putString(DRIVER_TRIP_START_LONGITUDE, longitude).apply();
    }

    public String getLocalTripState() {
        return sharedPreferences.getString(LOCAL_TRIP_STATUS, "");
    }

    public void setLocalTripState(String state) {
        edit().putString(LOCAL_TRIP_STATUS, state).apply();
    }

    /**
     * The boolean goes under "trip_is_calculate", a key separate from the stored distance below.
     */
    public void setCalculateDistance(boolean is_calculate) {
        edit().putBoolean("trip_is_calculate", is_calculate).apply();
    }

    /**
     * The distance is kept as a float, so a double passed to setCalculatedDistance loses
     * precision. For example, 12.3456789 reads back as about 12.345679. A missing value reads as
     * 0.
     */
    public double getCalculatedDistance() {
        return sharedPreferences.getFloat(TRIP_DISTANCE_CALCULATED, 0);
    }

    public void setCalculatedDistance(double distance) {
        edit().putFloat(TRIP_DISTANCE_CALCULATED, (float) distance).apply();
    }

    public String getTripStartTime() {
        return sharedPreferences.getString(TRIP_START_TIME, "");
    }

    public void setTripStartTime(String time) {
        edit().putString(TRIP_START_TIME, time).apply();
    }

    public boolean getIsLogin() {
        return sharedPreferences.getBoolean(IS_LOGIN, false);
    }

    public void setIsLogin(boolean b) {
        edit().putBoolean(IS_LOGIN, b).apply();
    }

    public void setString(String key, String value) {
        edit().putString(key, value).apply();
    }

    /**
     * Generic access to any key. It returns null, not "", when the key is absent.
     */
    public String getString(String key) {
        return sharedPreferences.getString(key, null);
    }

    public String getBITMAP_STRING() {
        return sharedPreferences.getString(BITMAP_STRING, null);
    }

    public void setBITMAP_STRING(String bitmap_string) {
        edit().putString(BITMAP_STRING, bitmap_string).apply();
    }

    /**
     * Stored as a string rather than a boolean, under "fare_summary_open".
     */
    public void setIS_FARE_SUMMARY_OPEN(String is_fare_summary_open) {
        edit().putString("fare_summary_open", is_fare_summary_open).apply();
    }

    public String getDriver_Lat() {
        return sharedPreferences.getString(Driver_Lat, "0");
    }

    public String getDriver_Lng() {
        return sharedPreferences.getString(Driver_Lng, "0");
    }

    public String getDriver_Bearing() {
        return sharedPreferences.getString(Driver_Bearing, "0");
    }

    /**
     * Returns null when availability was never set, which callers must tell apart from any stored
     * string.
     */
    public String getD_IS_AVAILABLE() {
        return sharedPreferences.getString(D_IS_AVAILABLE, null);
    }

    public void setD_IS_AVAILABLE(String isAvailable) {
        edit().putString(D_IS_AVAILABLE, isAvailable).apply();
    }

    public String getPASSWORD() {
        return sharedPreferences.getString(PASSWORD, null);
    }

    public void setPASSWORD(String password) {
        edit().putString(PASSWORD, password).apply();
    }

    /**
     * The default is valid JSON text, so a first-run parse yields an object whose "response" array
     * is empty instead of failing on null or "".
     */
    public String getConstantResponse() {
        return sharedPreferences.getString(CONSTANT_RESPONCE, "{\"response\": []}");
    }

    public void setConstantResponse(String responce) {
        edit().putString(CONSTANT_RESPONCE, responce).apply();
    }

    public String getSettingsResponse() {
        return sharedPreferences.getString(SETTINGS_RESPONCE, "{\"response\": []}");
    }

    public void setSettingsResponse(String responce) {
        edit().putString(SETTINGS_RESPONCE, responce).apply();
    }

    public String getCitiesResponse() {
        return sharedPreferences.getString(CITY_RESPONCE, "{\"response\": []}");
    }

    public void setCitiesResponse(String responce) {
        edit().putString(CITY_RESPONCE, responce).apply();
    }

    public String getAgenciesResponse() {
        return sharedPreferences.getString(AGENCY_RESPONCE, "{\"response\": []}");
    }

    public void setAgenciesResponse(String responce) {
        edit().putString(AGENCY_RESPONCE, responce).apply();
    }

    public void setSingleMode(boolean val) {
        edit().putBoolean(IS_SINGLE_MODE, val).apply();
    }

    public boolean getIsSingleMode() {
        return sharedPreferences.getBoolean(IS_SINGLE_MODE, false);
    }

    /**
     * The value is read as a float; setWaitingTime narrows its double argument to float before
     * storing.
     */
    public float getWaitingTime() {
        return sharedPreferences.getFloat(WAITING_TIME, 0);
    }

    public void setWaitingTime(double val) {
        edit().putFloat(WAITING_TIME, (float) val).apply();
    }

    /**
     * Falls back to an empty array when the stored text is not a JSON array. For example, "{}"
     * makes the JSONArray constructor throw, and this returns [] instead.
     */
    public JSONArray getWaitingJSON() {
        String res = sharedPreferences.getString("waiting_json", "[]");
        try {
            return new JSONArray(res);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public void setWaitingJSON(String val) {
        edit().putString("waiting_json", val).apply();
    }

    /**
     * Start and stop times are longs defaulting to 0, so 0 means not recorded.
     */
    public long getWaitingStartTime() {
        return sharedPreferences.getLong(WAITING_START_TIME, 0);
    }

    public void setWaitingStartTime(long val) {
        edit().putLong(WAITING_START_TIME, val).apply();
    }

    public long getWaitingStopTime() {
        return sharedPreferences.getLong(WAITING_STOP_TIME, 0);
    }

    public void setWaitingStopTime(long val) {
        edit().putLong(WAITING_STOP_TIME, val).apply();
    }

    public boolean getIsWaiting() {
        return sharedPreferences.getBoolean("is_waiting", false);
    }

    public void setIsWaiting(boolean val) {
        edit().putBoolean("is_waiting", val).apply();
    }

    /**
     * Localization data and its language are separate keys, both null until first saved.
     */
    public String getLocalizeData() {
        return sharedPreferences.getString("LocalizeKey", null);
    }

    public void setLocalizeData(String val) {
        edit().putString("LocalizeKey", val).apply();
    }


    public String getLocalizeLang() {
        return sharedPreferences.getString("LocalizeLang", null);
    }

    public void setLocalizeLang(String val) {
        edit().putString("LocalizeLang", val).apply();
    }

    public long getOtpStartTime() {
        return sharedPreferences.getLong("OtpStartTime", 0);
    }

    public void setOtpStartTime(long val) {
        edit().putLong("OtpStartTime", val).apply();
    }

    /**
     * Same fallback as getWaitingJSON: unparsable stored text gives an empty array rather than an
     * exception.
     */
    public JSONArray getTollJson() {
        String res = sharedPreferences.getString("toll_json", "[]");
        try {
            return new JSONArray(res);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public void setTollJson(String val) {
        edit().putString("toll_json", val).apply();
    }

    public String getLatestVersionLD() {
        return sharedPreferences.getString("latest_version", null);
    }

    public void setLatestVersionLD(String val) {
        edit().putString("latest_version", val).apply();
    }


    public long getOtpPageStartTime() {
        return sharedPreferences.getLong("OtpPageStartTime", 0);
    }

    public void setOtpPageStartTime(long val) {
        edit().putLong("OtpPageStartTime", val).apply();
    }

    /**
     * Each of the three values is applied in its own edit rather than in one editor transaction.
     */
    public void setlocation(String lat, String lng, String bearing) {
        edit().putString(Driver_Lat, lat).apply();
        edit().putString(Driver_Lng, lng).apply();
        edit().putString(Driver_Bearing, bearing).apply();
    }

    public String getTmArriveTime() {
        return sharedPreferences.getString("TM_ARRIVE", null);
    }

    public void setTM_ArriveTime(String time) {
        edit().putString("TM_ARRIVE", time).apply();
    }

    /**
     * Stored log entries come back as a JSONArray, or an empty one if the text under "log_data"
     * does not parse as an array.
     */
    public JSONArray getLogData() {
        String res = sharedPreferences.getString("log_data", "[]");
        try {
            return new JSONArray(res);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public void setLogData(String logData) {
        edit().putString("log_data", logData).apply();
    }

    /**
     * commit writes synchronously and returns success, which is ignored here; the other setters
     * use the asynchronous apply.
     */
    public void setIsFirstTime(boolean isFirstTime) {
        edit().putBoolean("isFirstTime", isFirstTime).commit();
    }

    /**
     * Defaults to true, so a fresh install reads as first time until setIsFirstTime(false) is
     * stored.
     */
    public boolean isFirstTime() {
        return sharedPreferences.getBoolean("isFirstTime", true);
    }

    /**
     * Defaults to -1 so "never tried" stays distinct from any stored time, including 0.
     */
    public long getLastAddTripReRouteTryTime() {
        return sharedPreferences.getLong("LastAddTripReRouteTryTime", -1);
    }

    public void setLastAddTripReRouteTryTime(long val) {
        edit().putLong("LastAddTripReRouteTryTime", val).apply();
    }

}
