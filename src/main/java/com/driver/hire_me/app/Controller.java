/*
 * The Application, a MyHelper subclass. It keeps one static instance for getInstance, the Pref
 * store, and views of the launcher's stored replies. Constants, settings and categories are parsed
 * on first read and kept until clearLoadedData drops them; languages and cities are parsed on
 * every call. Currency, tax and distance unit all go through getMyCity. It also counts started
 * screens to tell MyHelper when the app enters or leaves the foreground, and formats amounts and
 * distances in Locale.US.
 */
package com.driver.hire_me.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.activities.SplashScreenActivity;
import com.driver.hire_me.grepixutils.Config;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.City;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.DriverConstants;
import com.driver.hire_me.model.GetDriverAsset.GetDriverAsset;
import com.driver.hire_me.model.LangModel;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.utils.FirebaseLoginResponseListener;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.webservice.ServerApiCall;
import com.driver.hire_me.webservice.model.AppData;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalnero.ConfigApp;
import com.zalnero.MyHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * The Application: holds the preferences, the logged-in driver and what the launcher loads from
 * the backend (constants, settings, languages, translations, cities, categories), and hands them
 * to every screen through getInstance().
 */
public class Controller extends MyHelper {

    private static final String PROFILE_URL = "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?";
    /**
     * Set in onCreate; getInstance returns null before the Application is created.
     */
    private static Controller instance;
    /**
     * True between any screen's resume and its pause; a new screen resumes after the old one
     * pauses, so switching screens leaves it true.
     */
    private static boolean activityVisible;
    /**
     * Screens started but not yet stopped.
     */
    private int startedActivities;

    public Pref pref;
    public boolean isFromBackground;
    public boolean isUpdaingLocation;

    /**
     * Null means not yet parsed; an empty list is a parsed result and is kept.
     */
    private List<DriverConstants> constantsList;
    private HashMap<String, String> settings;
    private List<CategoryActors> categoryResponseList;
    private GetDriverAsset driverAsset;
    private Call<ResponseBody> requestTripResuest;
    private boolean docUpdate;
    private boolean isNotificationCome;
    private MediaPlayer mediaPlayer;

    public static Controller getInstance() {
        return instance;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /** The push token that the messaging service saved, or null before the first one. */
    public static String getSaveDiceToken() {
        // Reads key "regId" from the private Config.SHARED_PREF store, which is separate from
        // Pref.
        return instance == null ? null
                : instance.getSharedPreferences(Config.SHARED_PREF, MODE_PRIVATE).getString("regId", null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything run during the setup below can already call getInstance.
        instance = this;
        Fresco.initialize(this);
        pref = new Pref(this);
        ConfigApp.isNoti = true;
        ConfigApp.appIcon = R.mipmap.ic_launcher;
        ConfigApp.smallIcon = R.mipmap.ic_launcher;
        ConfigApp.titles = getString(R.string.app_name);
        ConfigApp.activitySplash = SplashScreenActivity.class;
        ConfigApp.mainAcivity = SlideMainActivity.class;
        // Reports whether Pref holds any trip ids.
        ConfigApp.myHelperInterface = () -> !pref.geTripIds().isEmpty();
        activateSDK(3);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        activityVisible = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        activityVisible = false;
    }

    /** The app comes to the foreground with its first started screen and leaves it with its last. */
    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the count before this start, so only the 0 to 1 step marks the
        // foreground.
        if (startedActivities++ == 0) {
            setForeground(true);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement, so only the 1 to 0 step counts. A new screen starts before the old one
        // stops, so moving between screens never reaches zero.
        if (--startedActivities == 0) {
            ConfigApp.massage = Localizer.getLocalizerString("k_63_s4_ongoing");   // the trip notification's text, in the language loaded by now
            setForeground(false);
        }
    }

    // ---- the logged-in driver ----

    public Driver getLoggedDriver() {
        // Read from AppData on every call, not cached here.
        return AppData.getInstance(this).getDriver();
    }

    public void setLoggedDriver(Driver driver) {
        AppData appData = AppData.getInstance(this);
        appData.setDriver(driver);
        appData.saveData();
        // The login flag follows the driver: null marks the driver as logged out.
        pref.setIsLogin(driver != null);
    }

    /** Asks the backend for the logged-in driver; the listener gets its {response:[driver]} reply. */
    public void getDriverProfile(WebServiceUtil.DeviceTokenServiceListener listener) {
        ServerApiCall.callWithApiKeyAndDriverIdWithNoAlert(this, new HashMap<>(), PROFILE_URL, listener);
    }

    public void forceLogout() {
        forceLogout(null);
    }

    /**
     * Clears the stored driver, the login flag and the trip ids, then opens phone sign-in.
     * NEW_TASK is needed to start a screen from the Application context, and CLEAR_TASK drops the
     * old back stack.
     */
    public void forceLogout(Activity activity) {
        AppData.getInstance(this).clearData();
        pref.setIsLogin(false);
        pref.setTripIds("");
        Intent intent = new Intent(this, PhoneAuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

    public void firebaseLogin(String email, FirebaseLoginResponseListener listener) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // The listener gets the FirebaseAuth on success, or else the task's exception.
        auth.signInWithEmailAndPassword(email, "<FIRE_PASSWORD>").addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onResponseSuccess(auth);
            } else {
                listener.onResponseFailure(task.getException());
            }
        });
    }

    public boolean isDocUpdate() {
        return docUpdate;
    }

    public void setDocUpdate(boolean docUpdate) {
        this.docUpdate = docUpdate;
    }

    public GetDriverAsset getGetDriverAsset() {
        return driverAsset;
    }

    public void setDriverAsset(GetDriverAsset driverAsset) {
        this.driverAsset = driverAsset;
    }

    public Call<ResponseBody> getRequestTripResuest() {
        return requestTripResuest;
    }

    public void setRequestTripResuest(Call<ResponseBody> requestTripResuest) {
        this.requestTripResuest = requestTripResuest;
    }

    // ---- what the launcher loads ----

    public List<DriverConstants> getConstantsList() {
        // A missing or unparsable reply caches an empty list, which stays until clearLoadedData.
        if (constantsList == null) {
            constantsList = parseList(pref.getConstantResponse(), new TypeToken<List<DriverConstants>>() {
            });
        }
        return constantsList;
    }

    /** The constant's value, or "" when the backend has none. */
    public String getConstantsValueForKey(String key) {
        for (DriverConstants constants : getConstantsList()) {
            // Keys match ignoring case, and the first match wins.
            if (key.equalsIgnoreCase(constants.getCkey())) {
                return constants.getCvalue() == null ? "" : constants.getCvalue();
            }
        }
        return "";
    }

    public String getConstantsValueForKeyEmpty(String key) {
        return getConstantsValueForKey(key);
    }

    public String getSettingsValueForKeyEmpty(String key) {
        // Built once into a key-to-value map; optString gives "" for a row without a value.
        if (settings == null) {
            settings = new HashMap<>();
            try {
                JSONArray rows = new JSONObject(pref.getSettingsResponse()).getJSONArray("response");
                for (int i = 0; i < rows.length(); i++) {
                    settings.put(rows.getJSONObject(i).getString("key"), rows.getJSONObject(i).optString("value"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String value = settings.get(key);
        return value == null ? "" : value;
    }

    /** Languages from the backend; "1" keeps only the active ones, "0" keeps all. */
    public List<LangModel> getLangList(String activeOnly) {
        // Parsed from Pref on every call.
        List<LangModel> list = parseList(pref.getString("lang_response"), new TypeToken<List<LangModel>>() {
        });
        // Any value other than "1", including null, returns the full list.
        if ("1".equals(activeOnly)) {
            List<LangModel> active = new ArrayList<>();
            for (LangModel langModel : list) {
                if ("1".equals(langModel.getActive())) {
                    active.add(langModel);
                }
            }
            return active;
        }
        return list;
    }

    /** Fills the Localizer's table {key: {language: text}} from the launcher's stored translations. */
    public void setLocalizeData() {
        String data = pref.getString("localize_response");
        // With no stored translations, the current table is left as it is.
        if (data != null) {
            try {
                Localizer.localizeJson = new JSONObject(data).getJSONObject("response");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public List<City> getCities() {
        return parseList(pref.getCitiesResponse(), new TypeToken<List<City>>() {
        });
    }

    public List<CategoryActors> getCategoryResponseList() {
        if (categoryResponseList == null) {
            // An empty stored reply gives an empty list instead of a parse.
            categoryResponseList = pref.getCategoryResponse().isEmpty() ? new ArrayList<>()
                    : CategoryActors.parseCarCategoriesResponse(pref.getCategoryResponse());
        }
        return categoryResponseList;
    }

    public void setCategoryResponseList(List<CategoryActors> categoryResponseList) {
        this.categoryResponseList = categoryResponseList;
    }

    public CategoryActors getCategoryById(String categoryId) {
        for (CategoryActors categoryActors : getCategoryResponseList()) {
            if (categoryActors.getCategory_id().equals(categoryId)) {
                return categoryActors;
            }
        }
        // Null when no category has the id.
        return null;
    }

    /** Forgets what was loaded, so the next reads take what the launcher stores anew. */
    public void clearLoadedData() {
        // Cities and languages need no clearing because they are read fresh each time; the
        // Localizer table stays null until setLocalizeData runs again.
        constantsList = null;
        settings = null;
        categoryResponseList = null;
        Localizer.localizeJson = null;
    }

    /**
     * Expects {"response":[...]}; a null reply, a missing array or a null Gson result all give an
     * empty list.
     */
    private <T> List<T> parseList(String response, TypeToken<List<T>> type) {
        if (response == null) {
            return new ArrayList<>();
        }
        try {
            JSONArray array = new JSONObject(response).getJSONArray("response");
            List<T> list = new Gson().fromJson(array.toString(), type.getType());
            return list == null ? new ArrayList<>() : list;
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    // ---- the driver's city ----

    private City getMyCity() {
        // Picks the city whose id matches the driver's, else the first city; e.g. driver city "7"
        // among "3","7" gives "7", and "9" gives "3". Null only when there are no cities.
        Driver driver = getLoggedDriver();
        for (City city : getCities()) {
            if (driver != null && city.getCity_id().equals(driver.getCity_id())) {
                return city;
            }
        }
        List<City> cities = getCities();
        return cities.isEmpty() ? null : cities.get(0);
    }

    public String getMyCityCurrency() {
        City city = getMyCity();
        return city == null ? "" : city.getCity_cur();
    }

    public String getMyCityPgCurrency() {
        City city = getMyCity();
        return city == null ? "" : city.getCity_pg_cur();
    }

    public String pgCurrencyUnit() {
        // E.g. "usd" becomes "USD"; Locale.US keeps the case mapping independent of the device
        // language.
        return getMyCityPgCurrency().toUpperCase(Locale.US);
    }

    public double getCityTax() {
        City city = getMyCity();
        // Tax text that is missing or not a number gives 0.
        return city == null ? 0 : parseDouble(city.getCity_tax());
    }

    public String getMyCityMaxSettleAmount() {
        City city = getMyCity();
        return city == null || city.getMax_settle_amt() == null ? "0" : city.getMax_settle_amt();
    }

    private boolean isMiles() {
        City city = getMyCity();
        // Only "mi", in any case, means miles; every other unit counts as km.
        return city != null && "mi".equalsIgnoreCase(city.getCity_dunit());
    }

    // ---- payment keys: the constant names of the live or the test keys ----

    public String getSKey() {
        // Returns the name of a constant, not the key itself. Only "1" selects live; a missing
        // flag reads as "" and selects test.
        return getConstantsValueForKey("is_stripe_live").equals("1") ? "stripe_sk_live" : "stripe_sk_test";
    }

    public String getPKey() {
        return getConstantsValueForKey("is_stripe_live").equals("1") ? "stripe_pk_live" : "stripe_pk_test";
    }

    public String getDriverStripeCusId() {
        Driver driver = getLoggedDriver();
        return driver == null ? "" : driver.getStripe_cus_id();
    }

    // ---- formatting ----

    private static double parseDouble(String value) {
        // Null or non-numeric text gives 0, so "abc" is formatted as 0.00.
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public String formatAmountWithCurrencyUnit(String amount) {
        return formatAmountWithCurrencyUnit(parseDouble(amount));
    }

    public String formatAmountWithCurrencyUnit(double amount) {
        // E.g. currency "$" and 12.5 give "$ 12.50"; with no currency the leading space is
        // trimmed, giving "12.50".
        return String.format(Locale.US, "%s %.2f", getMyCityCurrency(), amount).trim();
    }

    /** The amount with the currency, after a sign (such as "-" for a negative balance shown as its absolute value). */
    public String formatAmountWithCurrencyUnit(float amount, String sign) {
        // E.g. sign "-" and 3 give "-$ 3.00" when the currency is "$".
        return sign + formatAmountWithCurrencyUnit(amount);
    }

    public String formatAmountValueForServer(double amount) {
        // Always two decimals with a dot, whatever the device locale.
        return String.format(Locale.US, "%.2f", amount);
    }

    /** The distance, given in km, in the city's unit. */
    public double convertDistanceKmToUnit(Double km) {
        // 10 km gives 6.21371 in a miles city and 10 in a km city.
        return isMiles() ? km * 0.621371 : km;
    }

    public String formatDistanceValue(float distance) {
        return String.format(Locale.US, "%.2f", distance);
    }

    public String formatDistanceValueForServer(double distance) {
        return String.format(Locale.US, "%.2f", distance);
    }

    public String formatDistanceWithUnit(String distance) {
        // Prints the number as given and labels it with the city's unit, e.g. "5" in a miles city
        // gives "5.00 mi".
        return String.format(Locale.US, "%.2f %s", parseDouble(distance), isMiles() ? "mi" : "km");
    }

    // ---- sounds, messages and power ----

    public void playNotificationSound(int rawRes) {
        // Stopping first releases any earlier player, so at most one is held; create returns null
        // when the sound cannot be loaded.
        stopNotificationSound();
        mediaPlayer = MediaPlayer.create(this, rawRes);
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void stopNotificationSound() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled so that a second stop does nothing.
            mediaPlayer = null;
        }
    }

    public void setIsNotificationCome(boolean isNotificationCome) {
        this.isNotificationCome = isNotificationCome;
    }

    /** Hands a push message to the open screens, which act on it by its trip status. */
    public void displayMessageOnScreen(Context context, String message, String tripStatus, String tripId) {
        // Receivers registered for DISPLAY_MESSAGE_ACTION get the message, trip status and trip id
        // under the Config extra keys.
        Intent intent = new Intent(Config.DISPLAY_MESSAGE_ACTION);
        intent.putExtra(Config.EXTRA_MESSAGE, message);
        intent.putExtra(Config.EXTRA_TRIP_STATUS, tripStatus);
        intent.putExtra(Config.EXTRA_TRIP_ID, tripId);
        context.sendBroadcast(intent);
    }

    public boolean isPowerSaveModeEnabled() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager != null && powerManager.isPowerSaveMode();
    }

    public boolean isPowerOptimized() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The battery-optimization exemption exists from API 23 (M); earlier versions report
        // false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null
                && !powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }
}
