/*
 * Runs the forgot-password flow by phone number: it checks the number's length and digits against
 * limits from server constants, then asks the backend whether the number belongs to a driver. For
 * a known driver it makes a four-digit one-time code, sends it by SMS through the Retrofit API
 * client when the "otp_off" constant is "0", and opens OTPActivity with the code and the driver's
 * id and API key. The isCalling flag blocks repeated taps while the lookup request is running. A
 * second path posts an email address to a forgot-password endpoint and closes the screen once it
 * succeeds.
 */
package com.driver.hire_me.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.hbb20.CountryCodePicker;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.google.android.material.textfield.TextInputLayout;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordActivity extends BaseCompatActivity {

    protected static final String TAG = "ResetPasswordActivity";
    private TextInputLayout tilMobile, tilEmail;
    private CustomProgressDialog progressDialog;
    private View layoutPhone, layoutEmail;
    private CountryCodePicker ccp;
    /**
     * Set to true when the lookup request starts and cleared when its callback runs. While it is
     * true, reset taps are ignored. It is not set during the later OTP send.
     */
    private boolean isCalling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        // The framework action bar is hidden only when the theme provides one.
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        progressDialog = new CustomProgressDialog(ResetPasswordActivity.this);

        layoutPhone = findViewById(R.id.layoutPhone);
        layoutEmail = findViewById(R.id.layoutEmail);

        tilMobile = findViewById(R.id.tilMobile);
        tilEmail = findViewById(R.id.tilEmail);

        ccp = findViewById(R.id.ccp);

        findViewById(R.id.reset).setOnClickListener(this::onRestPassordButtonClicked);
        findViewById(R.id.recancel).setOnClickListener(this::onBackButtonClicked);

        setLocalizerString();

        // The screen opens with only the phone input shown and the email input hidden.
        layoutEmail.setVisibility(View.GONE);
        layoutPhone.setVisibility(View.VISIBLE);
    }

    private void setLocalizerString() {
        TextView tv_forgot_password = findViewById(R.id.tv_forgot_password);
        Button btnReset = findViewById(R.id.reset);

        tilEmail.setHint(Localizer.getLocalizerString("k_r8_s2_email"));
        tilMobile.setHint(Localizer.getLocalizerString("k_2_s1_mobile_number_hint"));

        tv_forgot_password.setText(Localizer.getLocalizerString("k_1_s3_forgot_password"));
        btnReset.setText(Localizer.getLocalizerString("k_4_s3_reset_password"));
        // Input is capped at the "max_phone_length" constant. Integer.parseInt throws if that
        // constant is missing or not numeric.
        tilMobile.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                Integer.parseInt(Controller.getInstance().getConstantsValueForKey("max_phone_length")))});

        tilEmail.setPlaceholderText(Localizer.getLocalizerString("k_6_s3_email_address"));
        tilMobile.setPlaceholderText(Localizer.getLocalizerString("k_r6_s2_enter_mob_no"));
    }

    public void onBackButtonClicked(View v) {
        onBackPressed();
    }

    public void onRestPassordButtonClicked(View v) {
        // Ignores the tap while a lookup is already in flight, so the request is not sent twice.
        if (!isCalling) {
            String mobile = tilMobile.getEditText().getText().toString().trim();
            // matches() needs the whole string to be one or more digits, so spaces, "+" or an
            // empty string fail.
            Pattern pattern = Pattern.compile("\\d+");
            // The trimmed input goes through Utils.getUSNumber and then
            // Utils.removedFirstZeroMobileNumber, and only the result is checked and sent.
            String phoneNumber = Utils.removedFirstZeroMobileNumber(Utils.getUSNumber(mobile));

            //---------select country code-----------//
            if (ccp.getSelectedCountryCodeAsInt() == 0) {
                tilMobile.getEditText().setError(Localizer.getLocalizerString("k_15_s3_select_country_code"));
                tilMobile.getEditText().requestFocus();

                //---------check min length--------//
            } else if (phoneNumber.length() >= Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_phone_length")) &&
                    //---------check max length--------//
                    phoneNumber.length() <= Integer.parseInt(Controller.getInstance().getConstantsValueForKey("max_phone_length")) &&
                    //----------check regex-------//
                    pattern.matcher(phoneNumber).matches()) {
                resetPasswordWithPhoneAuth(phoneNumber);
            } else {
                tilMobile.getEditText().setError(Localizer.getLocalizerString("k_21_s2_plz_enter_valid_mobile_number"));
                tilMobile.getEditText().requestFocus();
            }
        }
    }

    /**
     * Both parameters are sent as strings, and the country code is turned into text through "" +
     * int.
     */
    private void resetPasswordWithPhoneAuth(final String phoneNo) {
        //---------check existance-------//
        Map<String, String> params = new HashMap<>();
        params.put("d_phone", phoneNo);
        params.put("c_code", "" + ccp.getSelectedCountryCodeAsInt());
        String url = "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/phdrivervalidate?";

        // The flag and the spinner are set before the request. The callback clears both before it
        // does anything else, on success or failure.
        isCalling = true;
        progressDialog.showDialog();
        WebServiceUtil.excuteRequest(this, params, url, new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object response_object, boolean success, VolleyError error) {
                isCalling = false;
                progressDialog.dismiss();
                if (success) {

                    try {
                        final JSONObject jobject = new JSONObject(response_object.toString());
                        // A missing status becomes "", which never equals "OK".
                        final String status = jobject.has("status") ? jobject.getString("status") : "";
                        final String trimmedStatus = (status != null) ? status.trim() : status;
                        boolean isNewPhone = false;

                        // Only a real JSON boolean is read. A string "true", a null or a missing
                        // key leaves isNewPhone false.
                        if (jobject.has("response") && !jobject.isNull("response") && jobject.get("response") instanceof Boolean) {
                            isNewPhone = jobject.getBoolean("response");
                        }

                        // Only status OK together with response true counts as an unknown phone.
                        // Every other combination, including a missing or non-OK status, goes on
                        // to the OTP path.
                        if (trimmedStatus != null && trimmedStatus.equalsIgnoreCase("OK") && isNewPhone) {
                            Toast.makeText(ResetPasswordActivity.this, Localizer.getLocalizerString("k_17_s3_phone_number_does_not_exists"), Toast.LENGTH_SHORT).show();
                        } else {
                            final String otp = genrateOtp();
                            // "0" means the code is texted first. Any other value opens the OTP
                            // page at once, without sending anything.
                            if (Controller.getInstance().getConstantsValueForKey("otp_off").equalsIgnoreCase("0")) {
                                progressDialog.showDialog();
                                APIInterface apii = APIClient.getClient().create(APIInterface.class);
                                // The country code and the number are joined with no separator: 91
                                // and "9876543210" give "919876543210".
                                String phoe = ccp.getSelectedCountryCodeAsInt() + phoneNo;
                                apii.sendOtp(otpMessage(otp), phoe).enqueue(new Callback<ResponseBody>() {
                                    @Override
                                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                        progressDialog.dismiss();
                                        if (response.isSuccessful()) {
                                            Toast.makeText(ResetPasswordActivity.this, Localizer.getLocalizerString("k_9_s3_messege_sent_successfull"), Toast.LENGTH_SHORT).show();
                                            // The OTP page opens only after the SMS request
                                            // succeeds. On an error response or a failure the user
                                            // stays here.
                                            openOtpPage(jobject, otp, phoneNo);
                                        } else {
                                            Log.e("responseError", "" + response.errorBody().toString());
                                            Toast.makeText(ResetPasswordActivity.this, Localizer.getLocalizerString("k_10_s3_plz_try_again"), Toast.LENGTH_SHORT).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                                        t.printStackTrace();
                                        Toast.makeText(ResetPasswordActivity.this, Localizer.getLocalizerString("k_10_s3_plz_try_again"), Toast.LENGTH_SHORT).show();
                                        progressDialog.dismiss();
                                    }
                                });
                            } else {
                                openOtpPage(jobject, otp, phoneNo);
                            }

                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onUpdateDeviceTokenOnServer: " + e.getMessage(), e);
                        Toast.makeText(ResetPasswordActivity.this, Localizer.getLocalizerString("k_10_s3_plz_try_again"), Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // When success is false, a message is shown only if no VolleyError was passed.
                    // With an error object, nothing is shown here.
                    if (error == null)
                        Toast.makeText(ResetPasswordActivity.this, Localizer.getLocalizerString("k_28_s2_internet_error"), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * The lookup response is parsed as a Driver. If parsing gives null or no driver id, nothing
     * happens and the user stays on this screen.
     */
    private void openOtpPage(JSONObject jobject, String otp, String phoneNo) {
        Driver mRegisteredUser = Driver.parseJsonAfterLogin(jobject.toString());
        if (mRegisteredUser != null && mRegisteredUser.getDriverId() != null) {
            Intent intent = new Intent(this, OTPActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("otp", otp);
            bundle.putString("user_id", mRegisteredUser.getDriverId());
            bundle.putString("api_key", mRegisteredUser.getApiKey());
            bundle.putString("u_country_code", "" + ccp.getSelectedCountryCodeAsInt());
            bundle.putString("u_phone", phoneNo);
            // Passed to OTPActivity along with the code, ids and phone, so it knows it was opened
            // from the reset flow.
            bundle.putBoolean("isFromResetPassword", true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * The localized template gets the code as its first argument and the app name as its second,
     * so it needs two placeholders in that order.
     */
    private String otpMessage(String otp) {
        return String.format(Localizer.getLocalizerString("k_r25_s2_reset_otp_message"), otp, getString(R.string.app_name));
    }

    /**
     * nextInt(9000) gives 0 to 8999, and adding 1000 gives 1000 to 9999, so the code always has
     * four digits: 0 becomes "1000" and 8999 becomes "9999".
     */
    private String genrateOtp() {
        SecureRandom ran = new SecureRandom();
        return String.valueOf(ran.nextInt(9000) + 1000);
    }

    /**
     * Sends d_email to the forgot-password endpoint. When the request succeeds and the body parses
     * as JSON, it shows the link message and closes the screen. A JSON parse error is only
     * printed.
     */
    private void sendRestPasswordToEmailId(String email) {
        Map<String, String> params = new HashMap<>();
        params.put("d_email", email);
        String url = "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/forgetpassword?";

        // Unlike the phone path, this request does not set isCalling, so repeated calls are not
        // blocked.
        progressDialog.showDialog();
        WebServiceUtil.excuteRequest(this, params, url, new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object response_object, boolean success, VolleyError error) {
                progressDialog.dismiss();
                if (success) {
                    try {
                        JSONObject jo = new JSONObject(response_object.toString());
                        if (jo.optString("response") != null) {
                            Toast.makeText(getApplicationContext(), Localizer.getLocalizerString("k_24_s3_forgot_password_link"), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
}
