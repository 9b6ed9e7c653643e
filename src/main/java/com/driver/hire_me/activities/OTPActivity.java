/*
 * Compares the typed SMS code with the one in the extras, then follows one of two paths chosen by
 * isFromResetPassword. For a sign-up, registerDriver signs in to Firebase with the email.
 * afterFirebaseRegister then posts the sign-up extras with the Firebase user id, stores the parsed
 * driver and the login state, and opens the document upload as a fresh task. For a reset, the
 * new-password fields appear, and onNewPasswordEntered checks them and posts them before returning
 * to the sign-in. The isCalling flag keeps a second request from starting while one is pending.
 */
package com.driver.hire_me.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.utils.FirebaseLoginResponseListener;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.mukesh.OtpView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Checks the SMS code made on the device by RegisterFragment or ResetPasswordActivity (extra "otp").
 * After a sign-up it registers the driver (registration) and opens the document upload; after a
 * reset (extra isFromResetPassword) it takes the new password (forgetpassword) and goes back to
 * the sign-in.
 */
public class OTPActivity extends BaseCompatActivity {

    private Controller controller;
    private OtpView otpView;
    private TextView ivForward;
    private View layoutNewPassword;
    private TextInputLayout tilPassword, tilConfirmPassword;
    private Bundle extras;
    private boolean isFromResetPassword;
    /**
     * Set when a registration or password request starts and cleared by its callback or by the
     * Firebase failure; both request paths check it first.
     */
    private boolean isCalling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        controller = Controller.getInstance();
        // All form data travels in the intent extras; an empty Bundle is used when there are none,
        // so the getString calls below return null instead of failing.
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        isFromResetPassword = extras.getBoolean("isFromResetPassword", false);

        otpView = findViewById(R.id.otpView);
        ivForward = findViewById(R.id.ivForward);
        layoutNewPassword = findViewById(R.id.layoutNewPassword);
        tilPassword = findViewById(R.id.tilPassword);
        tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
        TextView tvPageHeader = findViewById(R.id.tvPageHeader);
        TextView tvPageSubHeader = findViewById(R.id.tvPageSubHeader);

        tvPageHeader.setText(Localizer.getLocalizerString(isFromResetPassword ? "k_4_s3_reset_password" : "k_s7_vfy_phone"));
        // The sub-header joins the localized message, a plus sign with the country code, and the
        // phone number, e.g. "... +1 5550100".
        tvPageSubHeader.setText(String.format("%s +%s %s", Localizer.getLocalizerString("k_s7_sms_sent_msg"),
                extras.getString("u_country_code"), extras.getString("u_phone")));
        ivForward.setText(Localizer.getLocalizerString("k_s7_verfy"));
        tilPassword.setHint(Localizer.getLocalizerString("k_21_s6_new_password"));
        tilConfirmPassword.setHint(Localizer.getLocalizerString("k_13_s2_confirm_password"));

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());
        // Completing the last digit runs the same check as the button, so verification can happen
        // without a tap.
        otpView.setOtpCompletionListener(otp -> onVerifyClicked());
        ivForward.setOnClickListener(v -> {
            // The single button serves both stages: once the password fields are visible it
            // submits the new password instead of checking the code again.
            if (layoutNewPassword.getVisibility() == View.VISIBLE) {
                onNewPasswordEntered();
            } else {
                onVerifyClicked();
            }
        });
        // with SMS off nothing is sent: the code is filled in, as the phone sign-in's code page does
        if (controller.getConstantsValueForKey("otp_off").equalsIgnoreCase("1")) {
            otpView.setText(extras.getString("otp"));
        }
    }

    private void onVerifyClicked() {
        // The typed text passes through Utils.getUSNumberForOTP before the comparison; when the
        // otp extra is missing, equals is false and every entry is refused.
        String typed = Utils.getUSNumberForOTP(otpView.getText() == null ? "" : otpView.getText().toString());
        if (!typed.equals(extras.getString("otp"))) {
            Toast.makeText(this, Localizer.getLocalizerString("k_r12_s6_invalid_otp"), Toast.LENGTH_SHORT).show();
        } else if (isFromResetPassword) {
            // On a reset, a correct code locks the code view and opens the password stage; nothing
            // is sent until the passwords are submitted.
            otpView.setEnabled(false);
            layoutNewPassword.setVisibility(View.VISIBLE);
            ivForward.setText(Localizer.getLocalizerString("k_4_s3_reset_password"));
            tilPassword.getEditText().requestFocus();
        } else {
            registerDriver();
        }
    }

    private void registerDriver() {
        // A second completion or tap while registration is pending returns here, so only one
        // account request goes out.
        if (isCalling) {
            return;
        }
        isCalling = true;
        showProgressBar();
        // Firebase sign-in comes first because the registration form needs the Firebase user id it
        // yields.
        controller.firebaseLogin(extras.getString("u_email"), new FirebaseLoginResponseListener() {
            @Override
            public void onResponseSuccess(FirebaseAuth authResult) {
                afterFirebaseRegister(authResult);
            }

            @Override
            public void onResponseFailure(Exception exception) {
                isCalling = false;
                hideProgressBar();
                // The message uses the application context, so it can show even if this screen has
                // gone.
                Toast.makeText(controller, "Authentication failed.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void afterFirebaseRegister(FirebaseAuth authResult) {
        FirebaseUser user = authResult.getCurrentUser();
        // Without a signed-in Firebase user there is no uid to send; the flag and dialog are
        // cleared so the user can try again.
        if (user == null) {
            isCalling = false;
            hideProgressBar();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("d_fname", extras.getString("u_fname"));
        params.put("d_lname", extras.getString("u_lname"));
        params.put("d_email", extras.getString("u_email"));
        params.put("c_code", extras.getString("u_country_code"));
        params.put("d_phone", extras.getString("u_phone"));
        params.put("d_password", extras.getString("u_password"));
        // ref_id is added only when non-empty and bank info only when present, so those keys are
        // left out rather than sent empty.
        if (!Utils.isNullOrEmpty(extras.getString("ref_id"))) params.put("ref_id", extras.getString("ref_id"));
        if (extras.getString("d_bank_info") != null) params.put("d_bank_info", extras.getString("d_bank_info"));
        params.put("fire_password", "<FIRE_PASSWORD>");
        // The Firebase uid ties the new backend driver to the Firebase account just signed in.
        params.put("fire_id", user.getUid());
        String url = "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/registration?";
        WebServiceUtil.excuteRequest(this, params, url, (response, isSuccess, error) -> {
            // The flag is cleared before the result is examined, so a failed or refused attempt
            // can be repeated.
            isCalling = false;
            hideProgressBar();
            if (isSuccess) {
                String res = response.toString();
                CloudResponse resp = new ErrorJsonParsing().getCloudResponse(res);
                // A driver is parsed only from a true-status response; a false status or an
                // unparsable body both lead to the error toast.
                Driver driver = resp.isStatus() ? Driver.parseJsonAfterLogin(res) : null;
                if (driver != null) {
                    // The password, the driver and the login flag are all stored before the next
                    // screen opens.
                    controller.pref.setPASSWORD(extras.getString("u_password"));
                    controller.setLoggedDriver(driver);
                    controller.pref.setIsLogin(true);
                    Intent intent = new Intent(this, DocUploadActivity.class);
                    intent.putExtra("isFromRegister", true);
                    // NEW_TASK with CLEAR_TOP together with finishAffinity drops the sign-up
                    // screens, so Back from the upload screen does not return here.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finishAffinity();
                } else {
                    Toast.makeText(this, resp.getError(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void onNewPasswordEntered() {
        String password = tilPassword.getEditText().getText().toString();
        String confirm = tilConfirmPassword.getEditText().getText().toString();
        // min_password_length must hold an integer; parseInt throws on any other text.
        int minLength = Integer.parseInt(controller.getConstantsValueForKey("min_password_length"));
        // Length is counted after trimming and any space is refused; with a minimum of 6, both
        // "abcde" and "abc def" fail.
        if (password.trim().length() < minLength || password.contains(" ")) {
            // The localized message is a format string that takes the minimum length as its
            // integer argument.
            tilPassword.getEditText().setError(String.format(Locale.ENGLISH, Localizer.getLocalizerString("k_41_s6_Password_should_be_at_least_4_char"), minLength));
            tilPassword.getEditText().requestFocus();
        } else if (!password.equals(confirm)) {
            tilConfirmPassword.getEditText().setError(Localizer.getLocalizerString("k_25_s2_password_not_match"));
            tilConfirmPassword.getEditText().requestFocus();
        } else if (!isCalling) {
            Map<String, String> params = new HashMap<>();
            // The driver id and api key come from the extras the reset screen passed, under
            // user_id and api_key.
            params.put("driver_id", extras.getString("user_id"));
            params.put("api_key", extras.getString("api_key"));
            params.put("c_code", extras.getString("u_country_code"));
            params.put("d_phone", extras.getString("u_phone"));
            params.put("new_password", password);
            String url = "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/forgetpassword?";
            isCalling = true;
            showProgressBar();
            WebServiceUtil.excuteRequest(this, params, url, (response, isSuccess, error) -> {
                isCalling = false;
                hideProgressBar();
                // A transport failure shows nothing, and the user can submit again.
                if (isSuccess) {
                    CloudResponse resp = new ErrorJsonParsing().getCloudResponse(response.toString());
                    if (resp.isStatus()) {
                        Toast.makeText(controller, Localizer.getLocalizerString("k_c_s1_update_password"), Toast.LENGTH_LONG).show();
                        // CLEAR_TOP with SINGLE_TOP returns to an existing sign-in screen and
                        // removes the screens above it, instead of stacking a new one.
                        startActivity(new Intent(this, SignInSignUpMainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        finish();
                    } else {
                        Toast.makeText(this, resp.getError(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }
}
