/*
 * Signs a driver in with phone number and password, then links the account to Firebase and
 * registers the device before opening the main screen. signInPhoneAuth checks the form and posts
 * it through WebServiceUtil. On a success status, the parsed Driver is stored in the shared
 * Controller and passed to updateprofile for Firebase sign-in. afterFirebaseSignIn then sends
 * availability, device token and Firebase uid to the server, and login_Progress finishes the
 * session. Each network step shows progressDialog and its callback dismisses it. signInNow runs
 * the same chain keyed by email.
 */
package com.driver.hire_me.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.ResetPasswordActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.hbb20.CountryCodePicker;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.Request;
import com.driver.hire_me.utils.FirebaseLoginResponseListener;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.MyClickableSpan;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.DeviceTokenService;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class SignInFragment extends Fragment {
    private static final String TAG = SignInFragment.class.getSimpleName();
    /**
     * These view fields are bound in onCreateView, so the methods below need the view to exist
     * first.
     */
    private TextView forgotpsw, login;
    private TextInputLayout tilEmail, tilPassword, tilMobile;
    private CountryCodePicker ccp;
    private View layoutPhone;
    private Controller controller;
    /**
     * Created in onViewCreated. Every sign-in path shows and dismisses this one instance, so it
     * must exist before any request is sent.
     */
    private CustomProgressDialog progressDialog;
    /**
     * Keys under which newInstance stores its two strings in the argument bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public SignInFragment() {

    }

    /**
     * Puts the two strings in the fragment arguments rather than the constructor, so they survive
     * when the system re-creates the fragment.
     */
    public static SignInFragment newInstance(String param1, String param2) {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here so it is set before any view or network callback uses it.
        controller = Controller.getInstance();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        login = view.findViewById(R.id.dones);
        ccp = view.findViewById(R.id.ccp);
        layoutPhone = view.findViewById(R.id.layoutPhone);
        tilMobile = view.findViewById(R.id.tilMobile);
        tilPassword = view.findViewById(R.id.tilPassword);
        tilEmail = view.findViewById(R.id.tilEmail);
        forgotpsw = view.findViewById(R.id.forgotpsw);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built here because it needs the host activity.
        progressDialog=new CustomProgressDialog(getActivity());
        // Only the phone form is shown, which matches the login button calling the phone path.
        tilEmail.setVisibility(View.GONE);
        layoutPhone.setVisibility(View.VISIBLE);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInPhoneAuth();
            }
        });

        // Removes spaces as they are typed: "ab c" becomes "abc" and the error is shown. setText
        // fires afterTextChanged again, but the new text has no spaces, so it stops after one
        // extra pass.
        tilPassword.getEditText().addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String textString = s.toString();
                if (textString.length() > 0) {
                    if (textString.contains(" ")) {
                        tilPassword.getEditText().setError(Localizer.getLocalizerString("k_7_s1_psd_space_nt_allowed"));
                        String removeSpace = textString.replaceAll(" ", "");
                        tilPassword.getEditText().setText(removeSpace);
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

        });
        // Runs last, after the views are bound and the listeners are attached.
        setLocalizeData();
    }

    private void setLocalizeData() {
        forgotpsw.setText(Localizer.getLocalizerString("k_5_s1_forgot_password"));
        login.setText(Localizer.getLocalizerString("k_6_s1_login"));
        tilEmail.setHint(Localizer.getLocalizerString("k_r8_s2_email"));
        tilMobile.setHint(Localizer.getLocalizerString("k_2_s1_mobile_number_hint"));
        tilPassword.setHint(Localizer.getLocalizerString("k_11_s2_password"));
        // The maximum phone length comes from the server constant "max_phone_length".
        // Integer.parseInt throws NumberFormatException if that constant is missing or not
        // numeric.
        tilMobile.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(controller.getConstantsValueForKey("max_phone_length")))});
        tilEmail.setPlaceholderText(Localizer.getLocalizerString("k_6_s3_email_address"));
        tilMobile.setPlaceholderText(Localizer.getLocalizerString("k_r6_s2_enter_mob_no"));
        tilPassword.setPlaceholderText(Localizer.getLocalizerString("k_4_s1_enter_password_hint"));
        // The same forgot-password string is passed as both the full text and the linked text, so
        // the whole label acts as the link.
        Utils.customTextView(forgotpsw,
                Localizer.getLocalizerString("k_5_s1_forgot_password"),
                Localizer.getLocalizerString("k_5_s1_forgot_password"),
                new MyClickableSpan(true, true, getResources().getColor(R.color.theme)) {

                    @Override
                    public void onClick(View widget) {
                        // The reset screen opens only while the span reports itself as clickable.
                        if (this.isClickable()) {
                            Intent intent = new Intent(getActivity(), ResetPasswordActivity.class);
                            startActivity(intent);
                        }
                    }
                });
    }



    private void signInPhoneAuth() {
        // The number is run through the two Utils helpers first, so the length and digit checks
        // below see the cleaned value, not the raw input.
        String user_phone = Utils.removedFirstZeroMobileNumber(Utils.getUSNumber(tilMobile.getEditText().getText().toString()));
        String pass = tilPassword.getEditText().getText().toString();
        // With matches() the whole string must be one or more digits: "5551234" passes, while
        // "555-1234" or an empty string fails.
        Pattern pattern = Pattern.compile("\\d+");
        // Checks run in order and only the first failure is reported, with focus moved to that
        // field. A country code of 0 counts as no selection.
        if (ccp.getSelectedCountryCodeAsInt() == 0) {
            tilMobile.getEditText().setError(Localizer.getLocalizerString("k_10_s1_plz_sel_country_code"));
            tilMobile.getEditText().requestFocus();
        } else if (user_phone.length() < Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_phone_length")) ||
                user_phone.length() > Integer.parseInt(Controller.getInstance().getConstantsValueForKey("max_phone_length"))
                || !pattern.matcher(user_phone).matches()) {
            // Reached when the number is too short, too long or not all digits. For example, with
            // a minimum of 7 and a maximum of 10, a 6-digit number fails.
            tilMobile.getEditText().setError(Localizer.getLocalizerString("k_8_s1_plz_enter_mobile"));
            tilMobile.getEditText().requestFocus();
        }else if(pass.length() < Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))){
            tilPassword.getEditText().setError(Localizer.getLocalizerString("k_22_s2_plz_enter_valid_password"));
            tilPassword.getEditText().requestFocus();
        }else{
            Map<String, String> params = new HashMap<>();
            params.put("d_phone", user_phone);
            params.put("d_password", pass);
            // The country code goes as a separate field, so d_phone holds only the local number.
            params.put("c_code", ccp.getSelectedCountryCode());
            progressDialog.showDialog();

            WebServiceUtil.excuteRequest(getActivity(), params, "https://backend.example/ver5.1/webservices/1.0.9/index.php/driverapi/phlogin?", new WebServiceUtil.DeviceTokenServiceListener() {
                @Override
                public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                    if (isSuccess) {
                        String response = object.toString();
                        Log.e("response",""+response);
                        // The raw response is parsed first only for its status flag and error
                        // text; the Driver is parsed separately on success.
                        CloudResponse cloudResponse = new ErrorJsonParsing()
                                .getCloudResponse("" + response);
                        if (cloudResponse.isStatus()) {
                            Driver driver = Driver.parseJsonAfterLogin(response);
                            controller.setDocUpdate(false);
                            // The driver is stored before Firebase sign-in, and login_Progress
                            // stores it again once the server has been updated.
                            controller.setLoggedDriver(driver);
                            controller.pref.setPASSWORD(tilPassword.getEditText().getText().toString());
                            // The dialog stays shown here; the Firebase callbacks in updateprofile
                            // dismiss it.
                            updateprofile(response, driver);
                        } else {
                            // Any exception from dismissing is swallowed, so the error toast below
                            // still shows.
                            try {
                                progressDialog.dismiss();
                            } catch (Exception e) {

                            }
                            Toast.makeText(controller, cloudResponse.getError(), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        // On a transport failure the dialog closes and no message is shown.
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                }
            });
        }
    }


    /**
     * Email counterpart of signInPhoneAuth. The email is lowercased before validation, and the
     * request also sends d_is_available as "1".
     */
    private void signInNow() {
        String strEmail = tilEmail.getEditText().getText().toString().toLowerCase();
        String strPassword = tilPassword.getEditText().getText().toString();

        // Uses Android's built-in email pattern.
        if (!Patterns.EMAIL_ADDRESS.matcher(strEmail).matches()) {
            tilEmail.getEditText().setError(Localizer.getLocalizerString("k_11_s1_plz_enter_valid_email"));
            tilEmail.getEditText().requestFocus();
        }else if(strPassword.length() < Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))){
            tilPassword.getEditText().setError(Localizer.getLocalizerString("k_22_s2_plz_enter_valid_password"));
            tilPassword.getEditText().requestFocus();
        }else {
            Map<String, String> params = new HashMap<>();
            params.put("d_email", strEmail);
            params.put("d_password", strPassword);
            params.put("d_is_available", "1");


            progressDialog.showDialog();

            WebServiceUtil.excuteRequest(getActivity(), params, "https://backend.example/ver5.1/webservices/1.0.9/index.php/driverapi/login?", new WebServiceUtil.DeviceTokenServiceListener() {
                @Override
                public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                    if (isSuccess) {
                        String response = object.toString();
                        Log.e("response",""+response);
                        CloudResponse cloudResponse = new ErrorJsonParsing()
                                .getCloudResponse("" + response);
                        // The document-update flag is reset before the status is read, so it is
                        // cleared even when the server rejects the login.
                        controller.setDocUpdate(false);
                        if (cloudResponse.isStatus()) {
                            Driver driver = Driver.parseJsonAfterLogin(response);
                            controller.setDocUpdate(false);
                            controller.setLoggedDriver(driver);
                            controller.pref.setPASSWORD(tilPassword.getEditText().getText().toString());
                            updateprofile(response, driver);
                        } else {
                            // Unlike the phone path, these dismiss calls are not wrapped in
                            // try/catch.
                            progressDialog.dismiss();
                            Toast.makeText(controller, cloudResponse.getError(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        progressDialog.dismiss();
                    }

                }
            });

        }
    }

    /**
     * With a null driver, nothing is sent to Firebase and the server's error text is shown
     * instead.
     */
    private void updateprofile(String response, Driver driver) {

        if (driver != null) {

            // The token is read once here and passed on, so afterFirebaseSignIn also gets the
            // value from before the Firebase call.
            final String deviceToken = Controller.getSaveDiceToken();
        progressDialog.showDialog();

            // Drivers without an email sign in to Firebase with an address built from the phone number
            String email = driver.getD_email();
            // An email that is null, blank, or the literal text "null" in any letter case counts
            // as missing.
            if (email == null || email.trim().isEmpty() || email.equalsIgnoreCase("null")) {
                email = driver.getD_phone() + "@gmail.com";
            }
            // Only a success moves on to afterFirebaseSignIn. A failure logs the exception, if
            // there is one, and leaves the user on this screen.
            controller.firebaseLogin(email, new FirebaseLoginResponseListener() {
                @Override
                public void onResponseSuccess(FirebaseAuth mAuth) {
                    progressDialog.dismiss();
                    afterFirebaseSignIn(mAuth,deviceToken,response,driver);
                }

                @Override
                public void onResponseFailure(Exception exception) {
                    progressDialog.dismiss();
                    if (exception != null) {
                        Log.e(TAG, "onComplete: " + exception.getMessage(), exception);
                    }
                    Toast.makeText(controller, "Authentication failed.",
                            Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            CloudResponse cloudResponse = new ErrorJsonParsing().getCloudResponse("" + response);
            Toast.makeText(controller, cloudResponse.getError(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Continues only if Firebase reports a current user. It sends the profile update, then hands
     * the updated driver to login_Progress.
     */
    private void afterFirebaseSignIn(FirebaseAuth mAuth,String deviceToken, String response, Driver driver){
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            Request.UpdateProfile builder = new Request.UpdateProfile();
            String fcm_token = Controller.getSaveDiceToken();
            // Availability is sent as "1" and also set on the local driver, so the stored copy
            // matches what the server receives.
            builder.addIsAvailable(String.valueOf(1))
                    .addDviceType();
            driver.setD_is_available("1");
            // A missing token is left out of both the request and the driver rather than sent as
            // null.
            if (fcm_token != null) {
                builder.addDviceToken(fcm_token);
                driver.setD_device_token(fcm_token);
            }
            Map<String, String> params = builder.build();
            // This put runs after build(), so if deviceToken is non-null it sets d_device_token
            // last in the map.
            if(deviceToken != null){
                params.put("d_device_token",deviceToken);
            }
            params.put("fire_password","YOUR_FIRE_PASSWORD");
            // The Firebase uid is sent to the server and kept on the driver, linking the two
            // accounts.
            params.put("fire_id",user.getUid());
            driver.setFire_id(user.getUid());
            progressDialog.showDialog();
            DeviceTokenService.sendDeviceTokenToServer(controller, params, new DeviceTokenService.DeviceTokenServiceListener() {
                @Override
                public void onUpdateDeviceTokenOnServer(Object object, boolean isSuccess, VolleyError error) {
                    // The dialog closes on both outcomes, but only success finishes the login; on
                    // failure the user stays here with no message.
                    progressDialog.dismiss();
                    if (isSuccess) {
                        login_Progress(response, driver);
                    }
                }
            });
        } else {
            Log.d(TAG, "onComplete: no user logged in");
        }
    }

    public void login_Progress(String response, Driver driver) {
        // The callback can arrive after the fragment has left its activity. Returning here avoids
        // startActivity and finish on a null activity.
        if (getActivity() == null) return;

        if (driver != null) {

            // The login flag is saved before navigating, and the driver is stored again, now with
            // availability, token and fire id.
            controller.pref.setIsLogin(true);
            controller.setLoggedDriver(driver);
            // The language is changed only when the server returned one; otherwise the current one
            // is kept.
            if (driver.getD_lang() != null){
                onSusscessSavedLanguageToServer(driver.getD_lang());
            }
            Intent intent = new Intent(getActivity(), SlideMainActivity.class);
            // The main screen starts with CLEAR_TOP and NEW_TASK, and finish() removes the sign-in
            // activity so Back cannot return to it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            getActivity().finish();

        } else {
            CloudResponse cloudResponse = new ErrorJsonParsing().getCloudResponse("" + response);
            Toast.makeText(getActivity(), cloudResponse.getError(), Toast.LENGTH_LONG).show();
        }
    }

    private void onSusscessSavedLanguageToServer(String lang){
        // The language is saved under "localeString" in the default preferences and in the
        // Controller's own preferences, then applied to the current activity. The cast requires
        // the application object to be a Controller.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        sharedPreferences.edit().putString("localeString", lang).apply();
        ((Controller)getActivity().getApplicationContext()).pref.setSelectedLanguage(lang);
        Utils.applyAppLanguage(getActivity());
    }


}
