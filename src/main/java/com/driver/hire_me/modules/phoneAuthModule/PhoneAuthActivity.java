/*
 * Runs a phone-number sign-in flow over a four-page non-swipeable pager: intro, phone entry, OTP
 * and profile. The page fragments call the public methods here. Each step sends a web request and,
 * depending on the result, passes a Bundle to the next page through incomingData and moves the
 * pager. The isCalling flag is set before a request and cleared in its callback, so the guarded
 * entry points ignore calls while a request is in flight. One branch ends in Firebase sign-in, a
 * device-token update and SlideMainActivity; the profile branch ends in Firebase sign-in, a
 * registration request and DocUploadActivity.
 */
package com.driver.hire_me.modules.phoneAuthModule;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.android.volley.VolleyError;
import com.driver.hire_me.BuildConfig;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.activities.DocUploadActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.NonSwipeableViewPager;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebService;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.modules.legalModule.WebPageActivity;
import com.driver.hire_me.modules.phoneAuthModule.pages.BaseFragment;
import com.driver.hire_me.modules.phoneAuthModule.pages.IntroFragment;
import com.driver.hire_me.modules.phoneAuthModule.pages.OTPFragment;
import com.driver.hire_me.modules.phoneAuthModule.pages.PhoneAuthFragment;
import com.driver.hire_me.modules.phoneAuthModule.pages.ProfileFragment;
import com.driver.hire_me.utils.FirebaseLoginResponseListener;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.driver.hire_me.webservice.DeviceTokenService;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Hosts the pager and holds the flow state. A forced-update check runs on each resume, and support
 * options (email or chat sheet) can be opened from the pages.
 */
public class PhoneAuthActivity extends BaseCompatActivity {
    private static final String TAG = PhoneAuthActivity.class.getSimpleName();
    /**
     * Static flag that is true only between onResume and onPause, so other code can see whether
     * this screen is in the foreground.
     */
    public static boolean isActivityOpened = false;
    private Controller controller;
    /**
     * Page order is fixed by index: 0 intro, 1 phone entry, 2 OTP, 3 profile. The navigation code
     * uses these indexes directly, so reordering the list changes which page each step opens.
     */
    private final List<BaseFragment> fragments = new ArrayList<>();
    private MyPagerAdapter adapterViewPager;
    private NonSwipeableViewPager vpPager;

    /**
     * Set when a request starts and cleared in its callbacks. sendOTP, onConsentAgreed,
     * onValidOtpEntered and onProfileEntered return early while it is true.
     */
    private boolean isCalling = false;
    /**
     * True while the forced-update dialog is up, so onResume does not stack a second dialog on top
     * of it.
     */
    private boolean ishowingUpdateDailog = false;

    /**
     * Builds the page list once before attaching the adapter; MyPagerAdapter.instantiateItem
     * depends on the list already holding four entries. The offscreen limit of 100 is far above
     * the four pages, so every page stays created, and incomingData can reach a page before it is
     * shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_auth);

        controller = Controller.getInstance();

        vpPager = findViewById(R.id.vpPager);

        if (fragments.size() == 0) {
            fragments.add(IntroFragment.newInstance("", ""));
            fragments.add(PhoneAuthFragment.newInstance("", ""));
            fragments.add(OTPFragment.newInstance("phone", ""));
            fragments.add(ProfileFragment.newInstance("", ""));
        }
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(adapterViewPager);
        vpPager.setOffscreenPageLimit(100);

    }

    /**
     * Forwards activity results to the fragment on the current page, so a result for an activity
     * started from that page reaches it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (fragments.size() > 0) {
            int current = vpPager.getCurrentItem();
            fragments.get(current).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Checks the phone and country code with the server, then always continues to sendOTP, whether
     * the request succeeded or not. Only is_test, read from a response that is a JSON object,
     * affects what follows. If the request fails, the response is not an object, or parsing
     * throws, is_test stays "0". isCalling is cleared before sendOTP runs, so its guard does not
     * block this call.
     */
    public void onPhoneEntered(final String phone, final String cCode) {
        Map<String, String> params = new HashMap<>();
        params.put("d_phone", phone);
        params.put("c_code", cCode);
        String url = "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/phdrivervalidate?";

        isCalling = true;
        showProgressBar();
        WebServiceUtil.excuteRequestWithNoAlert(this, params, url, (response, success, error) -> {
            isCalling = false;
            hideProgressBar();
            String is_test = "0";

            if (success) {
                try {
                    JSONObject jresult = new JSONObject(response.toString());
                    String status = "";
                    if (jresult.has("status")) status = jresult.getString("status");
                    String message;
                    if (jresult.has("message")) {
                        message = jresult.getString("message");
                    } else {
                        message = Localizer.getLocalizerString("k_41_s2_phone_no_exist");
                    }
                    if (status != null) status = status.trim();

                    Boolean valexists = false;
                    if (jresult.has("response") && !jresult.isNull("response") &&
                            jresult.get("response") instanceof Boolean) {
                        valexists = jresult.getBoolean("response");
                    }
                    if (jresult.get("response") instanceof JSONObject) {
                        JSONObject response1 = jresult.getJSONObject("response");
                        is_test = response1.optString("is_test", "0");
                    }
                } catch (Exception e) {
                }
            }
            // Turns a null or empty is_test (for example an object holding "is_test": "") back
            // into "0".
            is_test = !Utils.isNullOrEmpty(is_test) ? is_test : "0";
            sendOTP(phone, cCode, is_test);
        });
    }

    /**
     * Profile submission. Signs into Firebase with the d_email value from the form, then registers
     * through afterFirebaseRegister. A null map or a request already in flight makes this a no-op.
     * On Firebase failure the flag and progress are reset and a toast is shown.
     */
    public void onProfileEntered(final Map<String, String> params) {
        if (params != null && !isCalling) {
            showProgressBar();
            isCalling = true;

            controller.firebaseLogin(params.get("d_email"), new FirebaseLoginResponseListener() {
                @Override
                public void onResponseSuccess(FirebaseAuth authResult) {
                    afterFirebaseRegister(authResult, params);
                }

                @Override
                public void onResponseFailure(Exception exception) {
                    isCalling = false;
                    hideProgressBar();
                    if (exception != null) {
                        Log.e(TAG, "onComplete: " + exception.getMessage(), exception);
                    }
                    Toast.makeText(controller, "Authentication failed.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Creates a four-digit code. An SMS is sent only when the otp_off constant is "0" and isTest
     * is "0". In that case the OTP page gets the code only after the SMS call succeeds; a failed
     * or rejected call leaves the pager where it is and shows a retry toast. Otherwise no SMS is
     * sent and the OTP page gets the code right away.
     */
    private void sendOTP(final String phone, final String cCode, final String isTest) {
        if (isCalling) {
            return;
        }
        String otp = genrateOtp();
        if (controller.getConstantsValueForKey("otp_off").equalsIgnoreCase("0") && isTest.equalsIgnoreCase("0")) {
            String message = otpMessage(otp);
            // The country code and phone are joined with no separator, so "+1" and "5550100"
            // become "+15550100".
            String mobileNumber = cCode + phone;

            APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
            Call<ResponseBody> call = apiInterface.sendOtp(message, mobileNumber);

            showProgressBar();
            isCalling = true;

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    hideProgressBar();
                    isCalling = false;

                    if (response.isSuccessful()) {
                        Toast.makeText(PhoneAuthActivity.this, Localizer.getLocalizerString("k_9_s3_messege_sent_successfull"), Toast.LENGTH_SHORT).show();

                        if (fragments.size() > 2) {
                            // The OTP page gets the generated code along with the number and
                            // is_test, so the OTP page itself checks the code the user enters.
                            Bundle bundle = new Bundle();
                            bundle.putString("phone", phone);
                            bundle.putString("cCode", cCode);
                            bundle.putString("otp", otp);
                            bundle.putString("is_test", isTest);
                            fragments.get(2).incomingData(bundle);
                            vpPager.setCurrentItem(2);
                        }
                    } else {
                        Log.e("responseError", "" + response.errorBody().toString());
                        Toast.makeText(PhoneAuthActivity.this, "Please try again", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    isCalling = false;
                    Toast.makeText(PhoneAuthActivity.this, "Please try again", Toast.LENGTH_SHORT).show();
                    hideProgressBar();
                }
            });
        } else {
            if (fragments.size() > 1) {
                Bundle bundle = new Bundle();
                bundle.putString("phone", phone);
                bundle.putString("cCode", cCode);
                bundle.putString("otp", otp);
                bundle.putString("is_test", isTest);
                fragments.get(2).incomingData(bundle);
                vpPager.setCurrentItem(2);
            }
        }
    }

    /**
     * Takes a raw login response and continues only when it parses into a Driver that has an id;
     * otherwise nothing happens and no progress is shown. It signs into Firebase with the driver's
     * email, or with an address built from the country code, the phone and a fixed mail domain
     * when the email is null, then passes on to afterFirebaseSignIn.
     */
    public void onConsentAgreed(final String loginRes, final String phone, final String cCode) {
        if (isCalling) {
            return;
        }
        final Driver driver = Driver.parseJsonAfterLogin(loginRes);
        if (driver != null && driver.getDriver_id() != null) {
            String driverEmail = driver.getD_email();
            if (driverEmail == null) driverEmail = cCode + phone + "@gmail.com";
            showProgressBar();
            final String finalDriverEmail = driverEmail;
            controller.firebaseLogin(finalDriverEmail, new FirebaseLoginResponseListener() {
                @Override
                public void onResponseSuccess(FirebaseAuth authResult) {
                    afterFirebaseSignIn(authResult, loginRes, driver);
                }

                @Override
                public void onResponseFailure(Exception exception) {
                    isCalling = false;
                    hideProgressBar();
                    if (exception != null) {
                        Log.e(TAG, "onComplete: " + exception.getMessage(), exception);
                    }
                    Toast.makeText(controller, "Authentication failed.", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Second half of the profile branch. Adds the Firebase uid and password fields to the form
     * parameters, then posts the registration. On a success status with a parsable driver, it
     * stores the driver and starts DocUploadActivity. finishAffinity then removes this and any
     * other activities of the same task, so back cannot return here. A failed request only resets
     * progress and the flag.
     */
    private void afterFirebaseRegister(FirebaseAuth authResult, Map<String, String> params) {
        FirebaseUser fireUser = authResult.getCurrentUser();
        if (fireUser != null) {
            params.put("fire_password", "<FIRE_PASSWORD>");
            params.put("fire_id", fireUser.getUid());
            String url = "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/phregistration?";
            WebService.excuteRequest(PhoneAuthActivity.this, params, url, (response, success, error) -> {
                hideProgressBar();
                isCalling = false;
                if (success) {
                    String userInfo = response.toString();
                    CloudResponse cloudResponse = new ErrorJsonParsing().getCloudResponse("" + userInfo);
                    if (cloudResponse.isStatus()) {
                        Driver driver = Driver.parseJsonAfterLogin(userInfo);
                        if (driver != null) {
                            controller.setLoggedDriver(driver);
                            Intent intent = new Intent(this, DocUploadActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finishAffinity();
                        } else {
                            Toast.makeText(PhoneAuthActivity.this, cloudResponse.getError(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(PhoneAuthActivity.this, cloudResponse.getError(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            isCalling = false;
            hideProgressBar();
            Log.d(TAG, "onComplete: no user logged in");
        }
    }

    /**
     * Runs after the OTP page accepts a code. It queries the same validation endpoint again. A
     * status of "OK" with a boolean response of true opens the profile page with the number. Any
     * other parsed status calls the login endpoint, and a driver parsed from that reply goes on to
     * onConsentAgreed. Parse errors are logged. A failed request with no VolleyError shows an
     * internet-error toast; one with an error shows nothing.
     */
    public void onValidOtpEntered(final String phone, final String cCode) {
        if (isCalling) {
            return;
        }
        Map<String, String> params = new HashMap<>();

        String url = "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/phdrivervalidate?";
        params.put("d_phone", phone);
        params.put("c_code", cCode);

        showProgressBar();

        WebService.excuteRequest(PhoneAuthActivity.this, params, url, new WebService.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object responseObj, boolean isSuccess, VolleyError error) {
                isCalling = false;
                hideProgressBar();
                if (isSuccess) {
                    try {
                        JSONObject jresult = new JSONObject(responseObj.toString());
                        String status = "";
                        if (jresult.has("status")) status = jresult.getString("status");
                        String message;
                        if (jresult.has("message")) {
                            message = jresult.getString("message");
                        } else {
                            message = Localizer.getLocalizerString("k_41_s2_phone_no_exist");
                        }
                        // The status is trimmed so that " OK " still matches the OK check below.
                        if (status != null) status = status.trim();

                        Boolean valexists = false;
                        if (jresult.has("response") && !jresult.isNull("response") &&
                                jresult.get("response") instanceof Boolean) {
                            valexists = jresult.getBoolean("response");
                        }
                        if (status != null) {
                            if (status.equalsIgnoreCase("OK") && valexists) {
                                Log.d(TAG, "onUpdateDeviceTokenOnServer: " + valexists);
                                if (fragments.size() > 3) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("phone", phone);
                                    bundle.putString("cCode", cCode);
                                    fragments.get(3).incomingData(bundle);
                                    vpPager.setCurrentItem(3);
                                }
                            } else {
                                // These names shadow the outer params and url on purpose. The
                                // login call needs its own map, while the enclosing lambda's
                                // variables stay in scope.
                                Map<String, String> params = new HashMap<>();
                                String url = "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/phlogin?";
                                params.put("d_phone", phone);
                                params.put("c_code", cCode);

                                showProgressBar();

                                WebService.excuteRequest(PhoneAuthActivity.this, params, url, new WebService.DeviceTokenServiceListener() {
                                    @Override
                                    public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                                        hideProgressBar();
                                        if (isSuccess) {
                                            Driver driver = Driver.parseJsonAfterLogin(object.toString());
                                            if (driver != null) {
                                                onConsentAgreed(object.toString(), phone, cCode);
                                            }
                                        } else {
                                            // With no network response there is no server body to
                                            // read, so a generic network message is shown instead.
                                            // Otherwise the "message" field of the error body is
                                            // shown, and a body that is not JSON only logs.
                                            if (error == null || error.networkResponse == null) {
                                                Toast.makeText(PhoneAuthActivity.this, Localizer.getLocalizerString("k_8_s1_net_error"), Toast.LENGTH_LONG).show();
                                            } else {
                                                String json = new String(error.networkResponse.data);
                                                try {
                                                    JSONObject obj = new JSONObject(json);
                                                    String msg = obj.getString("message");
                                                    Toast.makeText(PhoneAuthActivity.this, msg, Toast.LENGTH_LONG).show();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onUpdateDeviceTokenOnServer: " + e.getMessage(), e);
                    }
                } else {
                    if (error == null) {
                        Toast.makeText(PhoneAuthActivity.this, Localizer.getLocalizerString("k_28_s2_internet_error"), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * After Firebase sign-in, sends the saved device token (if there is one) and the Firebase uid
     * and password to the server, and also stores the uid on the driver object. Only a successful
     * token update goes on to login_Progress; a failure just clears progress and the flag.
     */
    private void afterFirebaseSignIn(FirebaseAuth authResult, String loginRes, Driver driver) {
        FirebaseUser fireUser = authResult.getCurrentUser();
        if (fireUser != null) {
            Map<String, String> sendParams = new HashMap<String, String>();
            if (Controller.getSaveDiceToken() != null)
                sendParams.put("d_device_token", Controller.getSaveDiceToken());
            sendParams.put("fire_password", "<FIRE_PASSWORD>");
            sendParams.put("fire_id", fireUser.getUid());

            driver.setFire_id(fireUser.getUid());

            DeviceTokenService.sendDeviceTokenToServer(driver, sendParams, new DeviceTokenService.DeviceTokenServiceListener() {
                @Override
                public void onUpdateDeviceTokenOnServer(Object response, boolean isSuccess, VolleyError error) {
                    hideProgressBar();
                    isCalling = false;
                    if (isSuccess) {
                        login_Progress(loginRes, driver);
                    }
                }
            });
        } else {
            isCalling = false;
            hideProgressBar();
            Log.d(TAG, "onComplete: no user logged in");
        }
    }

    /**
     * Final step of the login branch. A non-null driver becomes the logged driver; its saved
     * language, if any, is applied; its stored location is written to prefs; and SlideMainActivity
     * starts while this activity finishes. A null driver shows the error parsed from the raw
     * response.
     */
    public void login_Progress(String userInfo, Driver driver) {
        if (driver != null) {
            controller.setLoggedDriver(driver);
            if (driver.getD_lang() != null) {
                onSusscessSavedLanguageToServer(driver.getD_lang());
            }
            controller.pref.setlocation(driver.getD_latZero(), driver.getD_lngZero(), driver.getD_degree());

            Intent intent = new Intent(this, SlideMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            ErrorJsonParsing parser = new ErrorJsonParsing();
            CloudResponse cloudResponse = parser.getCloudResponse("" + userInfo);
            Toast.makeText(PhoneAuthActivity.this, cloudResponse.getError(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes the language under "localeString" in the default shared preferences and into
     * Controller's prefs, then applies it to this activity. The local controller here is the
     * application context cast to Controller, not the field.
     */
    private void onSusscessSavedLanguageToServer(String lang) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.edit().putString("localeString", lang).apply();
        Controller controller = (Controller) getApplicationContext();
        controller.pref.setSelectedLanguage(lang);

        Utils.applyAppLanguage(PhoneAuthActivity.this);
    }

    /**
     * The localized template receives the code as its first format argument and the app name as
     * its second.
     */
    private String otpMessage(String otp) {
        return String.format(Localizer.getLocalizerString("k_r25_s2_otp_message"), otp, getString(R.string.app_name));
    }

    /**
     * nextInt(9000) gives 0..8999, and adding 1000 gives 1000..9999, so the code always has four
     * digits. For example, 0 gives "1000" and 8999 gives "9999".
     */
    private String genrateOtp() {
        Random random = new SecureRandom();

        int Low = 1000;
        int High = 10000;

        return String.valueOf(random.nextInt(High - Low) + Low);
    }

    /**
     * The version check runs on every resume, so returning from the store with an old build shows
     * the dialog again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isActivityOpened = true;
        if (!ishowingUpdateDailog) {
            checkVersionUpdateRequired();
        }
    }

    /**
     * The server version constant is compared with this build's version code. Null, blank or "0"
     * skips the check. A value that is not a number throws inside the try and also skips it. For
     * example, server "42" against code 40 opens the forced dialog, while "40" against 40 does
     * not.
     */
    private void checkVersionUpdateRequired() {
            String serverVersion = null;
            try {
                serverVersion = controller.getConstantsValueForKey("and_driver_app_ver");
                Log.d("serverVersion",""+serverVersion);
                int currentAppVersion = BuildConfig.VERSION_CODE;
                Log.d("currentAppVersion",""+currentAppVersion);
                if (serverVersion == null || serverVersion.trim().equalsIgnoreCase("") || serverVersion.equals("0")) {
                    return;//no version is set on server, any version works.Then no validation applied.
                }
                int servAppVersion = Integer.valueOf(serverVersion);
                Log.d("servAppVersion",""+servAppVersion);
                int currAppVersion = BuildConfig.VERSION_CODE;
                Log.d("currAppVersion",""+currAppVersion);
                if (currAppVersion < servAppVersion) {
                    showUpdateDialogForceFully();
                }
            } catch (Exception e) {


            }


    }
    /**
     * The dialog cannot be cancelled and has only the update button. The button tries to open the
     * store listing for this package, ignores the case where no store app can handle it, and then
     * clears the showing flag.
     */
    public void showUpdateDialogForceFully() {
        ishowingUpdateDailog = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(Localizer.getLocalizerString("k_76_s4_new_ver"));
        builder.setCancelable(false);

        builder.setPositiveButton(Localizer.getLocalizerString("k_94_s4_upt_now"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // no app store on this device
                }
                dialog.dismiss();
                ishowingUpdateDailog = false;
            }
        });


        builder.setCancelable(false);
        builder.show();
    }


    @Override
    protected void onPause() {
        super.onPause();
        isActivityOpened = false;
    }

    /**
     * Back on the intro page does nothing and does not call super, so back never closes this
     * screen. From the profile page it jumps to phone entry and skips the OTP page; from other
     * pages it moves back one.
     */
    @Override
    public void onBackPressed() {
        if (vpPager.getChildCount() > 0 && vpPager.getCurrentItem() != 0) {
            if (vpPager.getCurrentItem() == 3) {
                vpPager.setCurrentItem(1);
            } else {
                gotoPreviousPage();
            }
        }
    }

    /**
     * On reaching the phone-entry page, that page gets incomingData(null) before it is shown.
     * There is no upper bound check, so calling this from the last page asks the pager for page 4.
     */
    public void gotoNextPage() {
        int index = vpPager.getCurrentItem() + 1;
        if (index == 1) {
            fragments.get(index).incomingData(null);
        }
        vpPager.setCurrentItem(index);
    }

    public void gotoPreviousPage() {
        vpPager.setCurrentItem(vpPager.getCurrentItem() - 1);
    }

    /**
     * Treats null, empty or the literal "null" as an empty recipient or subject. It lists the apps
     * that handle a plain-text ACTION_SEND. The loop has no break, so the last match whose package
     * ends in ".gm" or whose activity name contains "gmail" is targeted. With no such match the
     * intent stays implicit and the system chooses.
     */
    private void shareToGMail(String emailTo, String subject, String text) {
            Intent emailIntent = null;
            if (emailTo == null || emailTo.isEmpty() || emailTo.equalsIgnoreCase("null")) {
                emailTo = "";
            }
            if (subject == null || subject.isEmpty() || subject.equalsIgnoreCase("null")) {
                subject = "";
            }
        emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        PackageManager pm = getPackageManager();
        final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
        ResolveInfo best = null;
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.endsWith(".gm") ||
                    info.activityInfo.name.toLowerCase().contains("gmail"))
                best = info;
        }
        if (best != null) {
            emailIntent.setClassName(best.activityInfo.packageName,
                    best.activityInfo.name);
        }
        startActivity(emailIntent);
    }

    /**
     * A value of "1" for the enable_chat constant offers chat and email in a sheet; any other
     * value goes straight to email.
     */
    public void onSupportButtonClicked() {
        if (controller.getConstantsValueForKey("enable_chat").equalsIgnoreCase("1")) {
            ActionSheetDialog moreDialog = new ActionSheetDialog(PhoneAuthActivity.this);
            moreDialog.show(getSupportFragmentManager(), "SupportOptions");
        } else {
            startEmailSupport();
        }
    }

    /**
     * Recipient and subject come from settings; the body is left empty.
     */
    private void startEmailSupport() {
        String email = controller.getSettingsValueForKeyEmpty("support_email");
        String subj = controller.getSettingsValueForKeyEmpty("k_9_s5_support_subject");
        shareToGMail(email, subj, "");
    }

    /**
     * Opens the in-app web page titled with the chat label. The url extra is the settings value
     * stored under enable_chat.
     */
    private void startChatSupportPage() {
        startActivity(new Intent(PhoneAuthActivity.this, WebPageActivity.class)
                .putExtra("title", Localizer.getLocalizerString("k_11_s4_chat_us"))
                .putExtra("url", Controller.getInstance().getSettingsValueForKeyEmpty("enable_chat")));
    }

    /**
     * Page count and content follow the shared fragments list. Fragments the adapter creates stay
     * in the fragment manager under tags built from their position.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Keeps the list on the pages the pager shows: after a recreation, the ones the fragment manager restored
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
            // set() needs an entry at that position already, which onCreate's four entries
            // provide. Replacing it keeps later incomingData calls aimed at the fragment on
            // screen, not at an unused new instance.
            fragments.set(position, fragment);
            return fragment;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        // Returns the number of pages
        @Override
        public int getCount() {
            return fragments.size();
        }
    }

    /**
     * Bottom-sheet-style dialog that lets the user choose email support or chat support.
     */
    public static class ActionSheetDialog extends DialogFragment {

        private PhoneAuthActivity activity;

        /**
         * The framework calls this empty constructor when it recreates the dialog. onCreate then
         * fills activity in again from getActivity.
         */
        public ActionSheetDialog() {
        }

        /**
         * Used when the activity creates the sheet directly.
         */
        public ActionSheetDialog(PhoneAuthActivity activity) {
            this.activity = activity;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.frag_contact_us_actionsheet, container, false);
            handleView(view);
            return view;
        }

        /**
         * Each action dismisses the sheet first and then calls the activity. Labels are set from
         * localized strings, not from the layout.
         */
        public void handleView(View view) {
            view.findViewById(R.id.action_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            view.findViewById(R.id.action_email).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    activity.startEmailSupport();
                }
            });

            view.findViewById(R.id.action_chat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    activity.startChatSupportPage();
                }
            });

            TextView btvNavigation = view.findViewById(R.id.btvNavigation);
            TextView action_chat = view.findViewById(R.id.action_chat);
            TextView action_email = view.findViewById(R.id.action_email);
            TextView action_cancel = view.findViewById(R.id.action_cancel);

            btvNavigation.setText(Localizer.getLocalizerString("k_11_s4_a1_contact_us"));
            action_email.setText(Localizer.getLocalizerString("k_11_s4_email_us"));
            action_chat.setText(Localizer.getLocalizerString("k_11_s4_chat_us"));
            action_cancel.setText(Localizer.getLocalizerString("k_30_s6_cancel_j"));
        }

        /**
         * Resets activity from the host, so the actions still work after a recreation that used
         * the no-argument constructor. The sheet is frameless, uses a translucent theme and can be
         * dismissed by touch or back.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (PhoneAuthActivity) getActivity();
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
            setCancelable(true);
        }
    }
}
