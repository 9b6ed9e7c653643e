/*
 * Requests a licence over HTTP POST through the Volley queue held by GIKit and records the results
 * in private SharedPreferences. The raw response goes under "lic_rsp", the first licence's JSON
 * under "cns_jsn", and, when the status is "1", a validity moment six days ahead under "lld".
 * isLicenseValid later compares that moment with the current time. The inProgress flag allows only
 * one request at a time, and every response or error handler clears it. The checking variant also
 * reports to a GIKitListener and may open LicPageActivity or start a follow-up request.
 */
package license;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.example.myapplication.R;
import com.grepix.gikit.GIKit;
import com.grepix.gikit.GIKitListener;
import com.grepix.gikit.Lic;
import com.grepix.gikit.LicPageActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal License Manager.
 */
public class LicenseManager {

    /**
     * While true, both requestLicense overloads return at once, so an overlapping call is dropped
     * rather than queued, and its listener is never called.
     */
    public boolean inProgress;                      // True if request is in progress.
    public final Context context;                   // The App context.
    public final String appKey;                     // The app key.
    public final GIKit gikit;                       // The GIKit instance.
    public final LicenseStore store;                // The license prefs.


    public LicenseManager(Context c, String appKey, GIKit gikit) {
        context = c;
        this.appKey = appKey;
        this.gikit = gikit;
        store = new LicenseStore(c);
    }

    /**
     * The raw response is saved before parsing, so even a response that parses to no licences
     * replaces the previous "lic_rsp".
     */
    private void handleLicenseResponse(String response) {
        inProgress = false;
        LicenseStore.put(store, "lic_rsp", response);
        List<Lic> lics = ResponseParser.parseResponseModelList(response, Lic.class);
        if (lics.size() > 0) {
            Lic l = lics.get(0);
            LicenseStore.put(store, "cns_jsn", l.getJson());
        }
        // Only a granted licence (status "1") stores a validity moment, six days from now; a
        // refusal or an unreadable response leaves isLicenseValid() as it was.
        if (lics.isEmpty() || !"1".equalsIgnoreCase(lics.get(0).getStatus())) return;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 6);
        LicenseStore.put(store, "lld", c.getTimeInMillis());
    }

    private void handleLicenseResponseWithCheck(boolean checkLic, GIKitListener operation,
                                                String response) {
        inProgress = false;
        LicenseStore.put(store, "lic_rsp", response);
        // con records whether the response held at least one licence; success is reported only
        // when it did.
        boolean con = true;
        List<Lic> lics = ResponseParser.parseResponseModelList(response, Lic.class);
        if (lics.size() > 0) {
            Lic l = lics.get(0);
            LicenseStore.put(store, "cns_jsn", l.getJson());
        } else {
            con = false;
        }

        // Check License
        if (checkLic) {
            // Re-parses the response that was just committed under "lic_rsp", so the status check
            // works on what was stored.
            List<Lic> temp = ResponseParser.parseResponseModelList(
                    LicenseStore.getString(store, "lic_rsp"), Lic.class);
            if (temp.size() > 0) {
                if (temp.get(0).getStatus().equalsIgnoreCase("1")) {
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_YEAR, 6);
                    LicenseStore.put(store, "lld", c.getTimeInMillis());
                    if (operation != null && con) operation.success(null);
                } else {
                    // On a refusal the listener gets an error, and the licence page opens only if
                    // the static flag shows it is not already open.
                    if (operation != null) operation.error(null);

                    // Open the license page once
                    if (!LicPageActivity.isActivityOpened) {
                        LicPageActivity.isActivityOpened = true;
                        Intent intent = new Intent(context, LicPageActivity.class);
                        // NEW_TASK is needed because the context need not be an Activity, and
                        // CLEAR_TASK removes whatever task was already running.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                    }
                }
            } else {
                if (operation != null) if (con) operation.success(null);
                // Starts another request through the no-argument overload; it goes out because
                // inProgress was cleared at the top of this handler.
                requestLicense();
            }
        } else {
            // Without checkLic, the result only says whether the response parsed, and "lld" is
            // left untouched.
            if (operation != null) {
                if (con) {
                    operation.success(null);
                } else {
                    operation.error(null);
                }
            }
        }
    }

    /**
     * Handles error.
     * @param e The volley error.
     */
    private void onRequestError(VolleyError e) {
        // Stored values are kept on error; only the flag is cleared, so a later call can retry.
        inProgress = false;
    }

    /**
     * Handles error.
     * @param e The volley error.
     */
    private void onRequestError(GIKitListener operation, VolleyError e) {
        inProgress = false;
        if (operation != null) operation.error(null);
    }

    /**
     * Makes a request to the license server.
     */
    public final void requestLicense() {
        if (inProgress) return;
        inProgress = true;
        final LicenseManager self = this;

        // The URL and parameter names come from string resources; Volley sends the map from
        // getParams as the form body. That map holds the app key, the app label, "android." plus
        // the package name, and "1".
        StringRequest sr = new StringRequest(Request.Method.POST,
                context.getString(R.string.al), response ->
                 self.handleLicenseResponse(response), error ->
                        self.onRequestError(error)) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(context.getString(R.string.ad), appKey);
                params.put(context.getString(R.string.an), context.
                        getApplicationInfo().loadLabel(context.getPackageManager()).toString());
                params.put(context.getString(R.string.b),
                        "android." + context.getPackageName());
                params.put(context.getString(R.string.s), "1");
                return params;
            }

        };

        // The handlers run later on the queue's delivery thread, so inProgress stays true until
        // one of them has run.
        gikit.getQueue().add(sr);
    }

    /**
     * Makes a request to the license server.
     */
    public final void requestLicense(boolean checkLic, GIKitListener operation) {
        if (inProgress) return;
        inProgress = true;
        final LicenseManager self = this;

        // Uses a different URL resource and sends only the package-name parameter.
        StringRequest sr = new StringRequest(Request.Method.POST,
                context.getString(R.string.gl), response ->
                self.handleLicenseResponseWithCheck(checkLic, operation, response), error ->
                        self.onRequestError(operation, error)) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put(context.getString(R.string.b),
                        "android." + context.getPackageName());
                return params;
            }

        };

        gikit.getQueue().add(sr);
    }

    /**
     * Checks whether the stored license date has not passed yet.
     * @return True if the stored license date lies in the future.
     */
    public final boolean isLicenseValid() {
        // For example, if "lld" holds now plus six days, diff is negative and the licence is
        // valid. If no "lld" has been stored, getLong returns 0, diff equals the current time, and
        // the result is false.
        Calendar c = Calendar.getInstance();
        long time = c.getTimeInMillis();
        long stored = LicenseStore.getLong(store, "lld");
        long diff = time - stored;
        return diff < 0;
    }

    /**
     * Stores licensing information.
     */
    public static class LicenseStore {

        public final SharedPreferences prefs;
        public final SharedPreferences.Editor editor;

        @SuppressLint("CommitPrefEdits")
        public LicenseStore(Context context) {
            // Every LicenseStore opens the same private "lic" file, so all instances see the same
            // values.
            prefs = context.getSharedPreferences("lic", Context.MODE_PRIVATE);
            editor = prefs.edit();
        }

        public static String getString(LicenseStore store, String key) {
            return store.prefs.getString(key, null);
        }

        public static long getLong(LicenseStore store, String key) {
            return store.prefs.getLong(key, 0);
        }

        /**
         * Only the five types listed are written; any other value, including null, is silently
         * ignored. commit writes synchronously through the editor that all puts share.
         */
        public static void put(LicenseStore store, String key, Object value) {
            SharedPreferences.Editor ed = null;
            if (value instanceof String) {
                ed = store.editor.putString(key, (String) value);
            } else if (value instanceof Long) {
                ed = store.editor.putLong(key, (Long) value);
            } else if (value instanceof Boolean) {
                ed = store.editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                ed = store.editor.putInt(key, (Integer) value);
            } else if (value instanceof Float) {
                ed = store.editor.putFloat(key, (Float) value);
            }
            if (ed != null) ed.commit();
        }

    }
}
