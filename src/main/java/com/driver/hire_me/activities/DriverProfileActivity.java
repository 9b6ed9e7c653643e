/*
 * Runs the driver's edit-profile screen: it fills a form from the Controller's logged-in Driver,
 * checks the input, and posts it to either the profile-update or the password-update endpoint,
 * then writes the accepted values back into the cached Driver. It also lets the driver take or
 * pick a profile photo, decode and resize it, upload it as base64 JPEG, and then re-fetch the
 * driver record to show the stored image. Two fields carry state across asynchronous steps:
 * tempCameraImagePath is set before the camera starts and read when its result returns, and
 * isUpdatingProfile stops a second submit while one is in flight. bindActivity must run before any
 * method that touches the password, bank or button views.
 */
package com.driver.hire_me.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.VolleyError;
import com.driver.hire_me.BuildConfig;
import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BButton;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebService;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.ServerApiCall;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Activity tying the profile form, the photo picker and the server calls together; every server
 * call goes through ServerApiCall with a listener that runs when the request finishes.
 */
public class DriverProfileActivity extends BaseCompatActivity {

    private static final String TAG = "DriverProfileActivity";
    /**
     * Request code sent with the combined camera and storage permission request from
     * requestPermission.
     */
    private final int PERMISSION_REQUEST_CODE_CAMERA_STORAGE = 356;
    /**
     * Matched in onActivityResult to route the camera result; both captureCameraImage and
     * onLaunchCamera start the camera with it.
     */
    private final int CAMERA_REQUEST = 751;
    /**
     * Matched in onActivityResult, together with RESULT_OK and a non-null intent, to route a
     * gallery pick.
     */
    private final int RESULT_LOAD_IMAGE = 3;
    /**
     * Request code sent with the storage-only permission request used before opening the gallery.
     */
    private final int PERMISSION_REQUEST_CODE = 354;
    private RatingBar ratingBar1;
    private SimpleDraweeView profileimagezoom;
    private Controller controller;
    /**
     * Set to true just before the update request is sent and reset first thing in its callback, so
     * extra Save taps during a request return early from updateProfileApi.
     */
    private boolean isUpdatingProfile = false;
    private ImageView profileImageUpload;
    private Switch switchChngPswd;
    private LinearLayout linearChangePswd;
    private View layoutPassword;
    private TextInputLayout tilFirstName, tilLastName, tilEmail, tilMobile, tilCurrentPassword, tilNewPassword, tilConfirmPassword;
    private Button btnChange;
    private TextView tvUploadDoc;
    private CustomProgressDialog progressDialog;
    private Switch switch_bank_info;
    private LinearLayout layoutBankInfo;
    private TextInputLayout tilBankName, tilBankUserName, tilBankAccNum, tilBankIFSCCode;

    /**
     * Checks fields in a fixed order and stops at the first failure, putting the error on that
     * field and clearing it on each field that passed. Password fields are checked only when the
     * change-password switch is on. The minimum length comes from the "min_password_length"
     * constant, parsed as an int at each use.
     */
    public boolean isValidateUpdateProfile(Switch switchChngPswd, String pswd) {
        if (tilFirstName.getEditText().getText().toString().length() == 0) {
            tilFirstName.getEditText().setError(Localizer.getLocalizerString("k_18_s2_plz_enter_first_name"));
            return false;
        } else {
            tilFirstName.getEditText().setError(null);
        }
        if (tilLastName.getEditText().getText().toString().length() == 0) {
            tilLastName.getEditText().setError(Localizer.getLocalizerString("k_19_s2_plz_enter_last_name"));
            return false;
        } else {
            tilLastName.getEditText().setError(null);
        }

        String email = tilEmail.getEditText().getText().toString();
        if (email.trim().length() == 0 || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.getEditText().setError(Localizer.getLocalizerString("k_14_s3_plz_enter_valid_email"));
            return false;
        } else {
            tilEmail.getEditText().setError(null);
        }


        if (switchChngPswd.isChecked()) {

            // Example: with a minimum of 6, a current password "abc12" (length 5) fails here, and
            // the message is built by String.format with 6 as its argument.
            if (tilCurrentPassword.getEditText().getText().toString().length() < Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))) {
                tilCurrentPassword.getEditText().setError(String.format(Locale.ENGLISH, Localizer.getLocalizerString("k_41_s6_Password_should_be_at_least_4_char"), Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))));
                return false;
            } else {
                tilCurrentPassword.getEditText().setError(null);
            }

            if (tilNewPassword.getEditText().getText().toString().length() < Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))) {
                tilNewPassword.getEditText().setError(String.format(Locale.ENGLISH, Localizer.getLocalizerString("k_41_s6_Password_should_be_at_least_4_char"), Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))));
                return false;
            } else {
                tilNewPassword.getEditText().setError(null);
            }

            // Length is checked before equality, so with a minimum of 4 a confirm value "ab" gets
            // the confirm-password prompt and not the mismatch message.
            if (tilConfirmPassword.getEditText().getText().toString().length() < Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))) {
                tilConfirmPassword.getEditText().setError(Localizer.getLocalizerString("k_23_s2_plz_enter_confirm_password"));
                return false;
            } else {
                tilConfirmPassword.getEditText().setError(null);
            }

            // Runs only after all three lengths pass, and compares the new and confirm values
            // exactly, case and all.
            if (!tilNewPassword.getEditText().getText().toString().equals(tilConfirmPassword.getEditText().getText().toString())) {
                tilConfirmPassword.getEditText().setError(Localizer.getLocalizerString("k_25_s2_password_not_match"));
                return false;
            } else {
                tilConfirmPassword.getEditText().setError(null);
            }
        }
        // Reached when every shown field passes; the password fields play no part when the switch
        // is off.
        return true;
    }

    /**
     * Returns true at once when the "ebi" check fails or the bank switch is off, so bank fields
     * are required only while the section is switched on. Otherwise the four trimmed values are
     * checked in order: name, account holder, account number, IFSC code. The first empty one shows
     * its localized hint in a toast, gets focus, and the method returns false.
     */
    private boolean validateBankInfo(Switch switch_bank_info) {
        if (!WebService.check("ebi")) {
            return true;
        }
        if (!switch_bank_info.isChecked()) {
            return true;
        }
        // Values are trimmed, so a field holding only spaces counts as empty.
        String bankName = tilBankName.getEditText().getText().toString().trim();
        String bankUserName = tilBankUserName.getEditText().getText().toString().trim();
        String bankAccNum = tilBankAccNum.getEditText().getText().toString().trim();
        String bankIFSCCode = tilBankIFSCCode.getEditText().getText().toString().trim();
        if (bankName.length() == 0) {
            Toast.makeText(this, Localizer.getLocalizerString("k_2_s2_bank_name_hint"), Toast.LENGTH_LONG).show();
            tilBankName.requestFocus();
            return false;
        }
        if (bankUserName.length() == 0) {
            Toast.makeText(this, Localizer.getLocalizerString("k_2_s2_bank_user_name_hint"), Toast.LENGTH_LONG).show();
            tilBankUserName.requestFocus();
            return false;
        }
        if (bankAccNum.length() == 0) {
            Toast.makeText(this, Localizer.getLocalizerString("k_2_s2_bank_account_number_hint"), Toast.LENGTH_LONG).show();
            tilBankAccNum.requestFocus();
            return false;
        }
        if (bankIFSCCode.length() == 0) {
            Toast.makeText(this, Localizer.getLocalizerString("k_2_s2_bank_ifsc_code_hint"), Toast.LENGTH_LONG).show();
            tilBankIFSCCode.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Inflates the layout, binds views, fills the form and wires every listener. The order
     * matters: bindActivity must come before the calls that touch the password and bank views, and
     * the labels are set before the driver data is filled in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_layout);
        profileimagezoom = findViewById(R.id.profile_img);
        profileImageUpload = findViewById(R.id.profileImageUpload);
        ratingBar1 = findViewById(R.id.ratingBar1);
        tilFirstName = findViewById(R.id.tilFirstName);
        tilLastName = findViewById(R.id.tilLastName);
        tilEmail = findViewById(R.id.tilEmail);
        tilMobile = findViewById(R.id.tilMobile);
        progressDialog = new CustomProgressDialog(this);
        controller = (Controller) getApplicationContext();
        // The referral line is shown only when the "erf" check passes. Its text is the localized
        // label followed by the app_prefix constant and the driver id, e.g. a prefix "DR" and id
        // 42 give "…DR42".
        findViewById(R.id.refId).setVisibility(WebService.check("erf") ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.refId)).setText(String.format(Localizer.getLocalizerString("k_2_s6_referral_id_col") + " %s%s", controller.getConstantsValueForKeyEmpty("app_prefix"), controller.getLoggedDriver().getDriver_id()));
        findViewById(R.id.recancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // Replaces the thread policy with one that permits all operations, so StrictMode does not
        // flag disk or network work on the main thread for this process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Must run before the next lines, which use layoutPassword and the switches that
        // bindActivity looks up.
        bindActivity();
        // The password block starts hidden, and the mobile field is shown but cannot be edited;
        // the mobile number is never sent in the update request.
        layoutPassword.setVisibility(View.GONE);
        tilMobile.setEnabled(false);
        setLocalizerString();
        // Uses the field references and labels set above, so it has to come after bindActivity and
        // setLocalizerString.
        fillDriverDetails();
        // Tapping the photo and tapping the upload icon both open the same camera-or-gallery
        // chooser.
        profileimagezoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });
        profileImageUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Shows or hides the password inputs. isValidateUpdateProfile and updateProfileApi read
        // this same switch to decide whether to check passwords and which endpoint to call.
        switchChngPswd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (switchChngPswd.isChecked()) {
                    linearChangePswd.setVisibility(View.VISIBLE);
                } else {
                    linearChangePswd.setVisibility(View.GONE);
                }
            }
        });

        // Shows or hides the bank inputs; validateBankInfo checks them only while this switch is
        // on.
        switch_bank_info.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean b) {
                if (switch_bank_info.isChecked()) {
                    layoutBankInfo.setVisibility(View.VISIBLE);
                } else {
                    layoutBankInfo.setVisibility(View.GONE);
                }
            }
        });

        // Each of the three password watchers strips spaces as they are typed and flags the field.
        // Calling setText fires afterTextChanged again, but the new text has no spaces, so the
        // second pass does nothing. For example "ab cd" becomes "abcd".
        tilCurrentPassword.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String txt = editable.toString();
                if (txt.length() > 0 && (txt.contains(" "))) {
                    tilCurrentPassword.getEditText().setError(Localizer.getLocalizerString("k_7_s1_psd_space_nt_allowed"));
                    tilCurrentPassword.getEditText().setText(txt.replaceAll(" ", ""));
                }
            }
        });
        tilNewPassword.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String txt = editable.toString();
                if (txt.length() > 0 && (txt.contains(" "))) {
                    tilNewPassword.getEditText().setError(Localizer.getLocalizerString("k_7_s1_psd_space_nt_allowed"));
                    tilNewPassword.getEditText().setText(txt.replaceAll(" ", ""));
                }
            }
        });
        tilConfirmPassword.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String txt = editable.toString();
                if (txt.length() > 0 && (txt.contains(" "))) {
                    tilConfirmPassword.getEditText().setError(Localizer.getLocalizerString("k_7_s1_psd_space_nt_allowed"));
                    tilConfirmPassword.getEditText().setText(txt.replaceAll(" ", ""));
                }
            }
        });
        // When the "ebi" check fails, the whole bank section is hidden, and validateBankInfo and
        // updateProfileApi also skip bank data.
        if (!WebService.check("ebi")) {
            findViewById(R.id.layoutBankParnetInfo).setVisibility(View.GONE);
        }
        // Save runs both validators and then the update request; see changProfile.
        btnChange.setOnClickListener(changProfile);
        // Sets the controller's document-update flag before opening the document upload screen,
        // then closes this screen so Back does not come back to it.
        tvUploadDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.setDocUpdate(true);
                Intent intent = new Intent(getApplicationContext(), DocUploadActivity.class);
                startActivity(intent);
                finish();

            }
        });

    }

    /**
     * Sets every header, hint and placeholder from Localizer keys. The bank and password layouts
     * it uses are looked up in bindActivity, so that must run first.
     */
    private void setLocalizerString() {
        BTextView tv_edit_profile_header = findViewById(R.id.textView14);
        BTextView tv_upload_documents = findViewById(R.id.tv_upload_documents);
        BTextView tv_update_password = findViewById(R.id.tv_update_password);
        TextView tv_bank_info = findViewById(R.id.tv_bank_info);
        BButton btn_change = findViewById(R.id.btn_change);
        btn_change.setText(Localizer.getLocalizerString("k_34_s6_save"));
        tv_edit_profile_header.setText(Localizer.getLocalizerString("k_1_s6_edit_profile"));
        tv_upload_documents.setText(Localizer.getLocalizerString("k_3_s6_upload_doc"));
        tv_update_password.setText(Localizer.getLocalizerString("k_19_s6_update_password"));

        tilFirstName.setHint(Localizer.getLocalizerString("k_1_s2_fname"));
        tilLastName.setHint(Localizer.getLocalizerString("k_3_s2_lname"));
        tilEmail.setHint(Localizer.getLocalizerString("k_r8_s2_email"));
        tilMobile.setHint(Localizer.getLocalizerString("k_2_s1_mobile_number_hint"));

        tilFirstName.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_fname_hint"));
        tilLastName.setPlaceholderText(Localizer.getLocalizerString("k_4_s2_lname_hint"));
        tilEmail.setPlaceholderText(Localizer.getLocalizerString("k_6_s3_email_address"));
        tilMobile.setPlaceholderText(Localizer.getLocalizerString("k_r6_s2_enter_mob_no"));

        tilBankName.setHint(Localizer.getLocalizerString("k_2_s2_bank_name"));
        tilBankUserName.setHint(Localizer.getLocalizerString("k_2_s2_bank_user_name"));
        tilBankAccNum.setHint(Localizer.getLocalizerString("k_2_s2_bank_account_number"));
        tilBankIFSCCode.setHint(Localizer.getLocalizerString("k_2_s2_bank_ifsc_code"));

        tilBankName.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_bank_name_hint"));
        tilBankUserName.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_bank_user_name"));
        tilBankAccNum.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_bank_account_number_hint"));
        tilBankIFSCCode.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_bank_ifsc_code_hint"));

        tilCurrentPassword.setHint(Localizer.getLocalizerString("k_20_s6_current_password"));
        tilNewPassword.setHint(Localizer.getLocalizerString("k_21_s6_new_password"));
        tilConfirmPassword.setHint(Localizer.getLocalizerString("k_13_s2_confirm_password"));

        tilCurrentPassword.setPlaceholderText(Localizer.getLocalizerString("k_20_s6_current_password"));
        tilNewPassword.setPlaceholderText(Localizer.getLocalizerString("k_21_s6_new_password"));
        tilConfirmPassword.setPlaceholderText(Localizer.getLocalizerString("k_13_s2_confirm_password"));

        tv_bank_info.setText(Localizer.getLocalizerString("k_2_s2_bank_info"));
    }

    /**
     * Copies the logged-in Driver into the form. It is called once from onCreate and again after a
     * successful update, so it overwrites whatever the user typed with the cached values.
     */
    private void fillDriverDetails() {
        Driver driver = controller.getLoggedDriver();
        tilFirstName.getEditText().setText(driver.getD_fname());
        tilLastName.getEditText().setText(driver.getD_lname());
        ((TextView) findViewById(R.id.emailadd)).setText(String.format("%s %s", driver.getD_fname(), driver.getD_lname()));
        // Builds the mobile display as "+", country code, then phone, e.g. code "1" and phone
        // "5550100" give "+15550100".
        tilMobile.getEditText().setText(String.format(Locale.ENGLISH, "+%s%s", driver.getC_code(), driver.getD_phone()));
        tilEmail.getEditText().setText(driver.getD_email());
        // Bank info is stored as a JSON string with keys bank_name, user_name, account_number and
        // ifsc_code. Bad JSON or a missing key throws and is logged; fields set before the failure
        // keep their new values and the rest stay as they were.
        String d_bank_info = driver.getD_bank_info();
        if (d_bank_info != null) {
            try {
                JSONObject object = new JSONObject(d_bank_info);
                tilBankName.getEditText().setText(object.getString("bank_name"));
                tilBankUserName.getEditText().setText(object.getString("user_name"));
                tilBankAccNum.getEditText().setText(object.getString("account_number"));
                tilBankIFSCCode.getEditText().setText(object.getString("ifsc_code"));
            } catch (Exception e) {
                Log.e(TAG, "updateProfileApi: " + e.getMessage(), e);
            }
        }

        // Rating is parsed only when it is present and non-empty, so a driver without a rating
        // leaves the bar at its layout default.
        String ratingStr = driver.getD_rating();
        if (ratingStr != null && ratingStr.length() != 0) {
            float rating = Float.parseFloat(ratingStr);
            ratingBar1.setRating(rating);
        }
        // The image is loaded from the server's originals folder joined with the stored file name,
        // and only when the driver reports that a path exists.
        if (driver.hasProfileImagePath()) {
            String profileImageUrl = "https://app.example/ver5.1/webservices/images/originals/" + driver.getD_profile_image_path();
            profileimagezoom.setImageURI(profileImageUrl);
        }
    }

    /**
     * Closes the screen on Back; nothing typed into the form is saved.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Both checks run before any request. Because of &&, bank validation and its toasts run only
     * once the profile fields have passed.
     */
    private final View.OnClickListener changProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isValidateUpdateProfile(switchChngPswd, controller.pref.getPASSWORD()) && validateBankInfo(switch_bank_info)) {
                updateProfileApi();
            }
        }
    };

    /**
     * Builds the request from the form and sends it once. The same map carries names, email,
     * device data and, when the "ebi" check passes, the bank JSON, whether or not the bank switch
     * is on.
     */
    private void updateProfileApi() {
        if (isUpdatingProfile) {
            return;
        }
        String bankName = tilBankName.getEditText().getText().toString().trim();
        String bankUserName = tilBankUserName.getEditText().getText().toString().trim();
        String bankAccNum = tilBankAccNum.getEditText().getText().toString().trim();
        String bankIFSCCode = tilBankIFSCCode.getEditText().getText().toString().trim();
        // Names and email are trimmed here; the password values added below are sent as typed.
        Map<String, String> params = new HashMap<>();
        params.put("d_fname", tilFirstName.getEditText().getText().toString().trim());
        params.put("d_lname", tilLastName.getEditText().getText().toString().trim());
        params.put("d_email", tilEmail.getEditText().getText().toString().trim());
        // Created outside the if so the success callback can store the same bank JSON on the
        // cached Driver.
        JSONObject objBankInfo = new JSONObject();
        if (WebService.check("ebi")) {
            try {
                objBankInfo.put("bank_name", bankName);
                objBankInfo.put("user_name", bankUserName);
                objBankInfo.put("account_number", bankAccNum);
                objBankInfo.put("ifsc_code", bankIFSCCode);
            } catch (Exception e) {
                Log.e(TAG, "updateProfileApi: " + e.getMessage(), e);
            }
            params.put("d_bank_info", objBankInfo.toString());
        }

        String url;
        // With the switch on, the current and new passwords go to the password endpoint; with it
        // off, the request goes to the profile endpoint. Both endpoints get the profile fields.
        if (switchChngPswd.isChecked()) {
            params.put("d_password", tilCurrentPassword.getEditText().getText().toString());
            params.put("new_password", tilNewPassword.getEditText().getText().toString());
            url = "https://app.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverpassword?";
        } else {
            url = "https://app.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?";
        }

        // Describes the device as "BRAND PRODUCT MODEL" and sends the SDK level as text, e.g. 30
        // becomes "30".
        String dev_type = android.os.Build.BRAND + " " + android.os.Build.PRODUCT + " " + android.os.Build.MODEL;
        int build_version = android.os.Build.VERSION.SDK_INT;
        String os_ver = build_version + "";

        params.put("dev_type", dev_type);
        params.put("os_ver", os_ver);
        params.put("app_ver", BuildConfig.VERSION_NAME);
        // The dialog and the in-flight flag are set just before the call, and the callback clears
        // both before anything else, whatever the outcome.
        progressDialog.showDialog();
        isUpdatingProfile = true;
        ServerApiCall.callWithApiKeyAndDriverIdWithNoAlert(this, params, url, new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object response, boolean isSuccessful, VolleyError error) {
                progressDialog.dismiss();
                isUpdatingProfile = false;
                // On success the cached Driver takes the trimmed form values and d_name is rebuilt
                // as "first last". Bank info is stored only when the "enable_bank_info" constant
                // equals "1", ignoring case.
                if (isSuccessful) {
                    Driver driver = controller.getLoggedDriver();
                    if (driver != null) {
                        driver.setD_fname(tilFirstName.getEditText().getText().toString().trim());
                        driver.setD_lname(tilLastName.getEditText().getText().toString().trim());
                        driver.setD_name(driver.getD_fname() + " " + driver.getD_lname());
                        driver.setD_email(tilEmail.getEditText().getText().toString().trim());
                        if (controller.getConstantsValueForKey("enable_bank_info").equalsIgnoreCase("1")) {
                            driver.setD_bank_info(objBankInfo.toString());
                        }
                        if (switchChngPswd.isChecked()) {
                            controller.pref.setPASSWORD(tilNewPassword.getEditText().getText().toString());
                        }
                        // Stores the updated Driver and then redraws the form from it, so the
                        // screen shows what was accepted.
                        controller.setLoggedDriver(driver);
                        fillDriverDetails();
                        if (switchChngPswd.isChecked()) {
                            Toast.makeText(getApplication(), Localizer.getLocalizerString("k_c_s1_update_password"), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplication(), Localizer.getLocalizerString("k_24_s6_profile_updated_sucessfully"), Toast.LENGTH_LONG).show();
                        }
                    }
                    // After a password change, the three password fields are emptied so the old
                    // values are not left on screen.
                    if (switchChngPswd.isChecked()) {
                        controller.pref.setPASSWORD(tilNewPassword.getEditText().getText().toString());
                        tilNewPassword.getEditText().setText("");
                        tilCurrentPassword.getEditText().setText("");
                        tilConfirmPassword.getEditText().setText("");
                    }
                } else {
                    // On failure, reads the "message" field from the error response body.
                    // "Password Not Match", in any case, is shown as the localized
                    // wrong-old-password text, and any other message is shown as sent. If there is
                    // no response, the body is not JSON or the key is missing, the exception is
                    // only printed and no toast appears.
                    try {
                        String responseBody = new String(error.networkResponse.data);
                        JSONObject obj = new JSONObject(responseBody);
                        String errorResponse = obj.getString("message");
                        if (errorResponse != null) {
                            if (errorResponse.equalsIgnoreCase("Password Not Match")) {
                                Toast.makeText(DriverProfileActivity.this, Localizer.getLocalizerString("k_43_s6_old_Password_is_not_currect"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(DriverProfileActivity.this, errorResponse, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            if (switchChngPswd.isChecked()) {
                                Toast.makeText(DriverProfileActivity.this, Localizer.getLocalizerString("k_43_s6_old_Password_is_not_currect"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Looks up the password, bank, Save and upload-document views. onResume calls it again, which
     * looks up the same ids once more.
     */
    private void bindActivity() {
        linearChangePswd = findViewById(R.id.linear_change_pswd);
        layoutPassword = findViewById(R.id.layoutPassword);
        tilCurrentPassword = findViewById(R.id.tilCurrentPassword);
        tilNewPassword = findViewById(R.id.tilNewPassword);
        tilConfirmPassword = findViewById(R.id.tilConfirmPassword);
        switchChngPswd = findViewById(R.id.switch_chng_pswd);
        btnChange = findViewById(R.id.btn_change);
        tvUploadDoc = findViewById(R.id.tv_upload_documents);
        switch_bank_info = findViewById(R.id.switch_bank_info);
        layoutBankInfo = findViewById(R.id.layoutBankInfo);
        tilBankName = findViewById(R.id.tilBankName);
        tilBankUserName = findViewById(R.id.tilBankUserName);
        tilBankAccNum = findViewById(R.id.tilBankAccNum);
        tilBankIFSCCode = findViewById(R.id.tilBankIFSCCode);
    }

    /**
     * Encodes the bitmap as a base64 JPEG through Utils and sends it to the profile-update
     * endpoint with image_type "jpg" and the same device fields as a form update. A success whose
     * parsed status is true triggers reLogin so the image shown comes from the server; a false
     * status shows the server's error.
     */
    private void profileImageUpload(Bitmap bitmap) {
        progressDialog.showDialog();
        String encodedImageString;
        encodedImageString = Utils.getEncoded64ImageStringFromBitmap(bitmap, Bitmap.CompressFormat.JPEG);
        Map<String, String> params = new HashMap<>();
        params.put("image_type", "jpg");
        params.put("driver_image", encodedImageString);
        String dev_type = Build.BRAND + " " + Build.PRODUCT + " " + Build.MODEL;
        String os_ver = Build.VERSION.SDK_INT + "";

        params.put("dev_type", dev_type);
        params.put("os_ver", os_ver);
        params.put("app_ver", BuildConfig.VERSION_NAME);

        ServerApiCall.callWithApiKeyAndDriverId(this, params, "https://app.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object response, boolean isSuccessful, VolleyError error) {
                // The progress dialog is dismissed on every path: a failed call, a false status,
                // and a true status before reLogin.
                if (isSuccessful) {
                    progressDialog.dismiss();
                    String responseString = response.toString();
                    ErrorJsonParsing responseParser = new ErrorJsonParsing();
                    CloudResponse cloudResponse = responseParser.getCloudResponse("" + responseString);
                    if (cloudResponse.isStatus()) {
                        reLogin();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), cloudResponse.getError(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Re-fetches the driver record and, when it parses, replaces the cached Driver and reloads the
     * profile image from its new path. When the device is offline nothing runs and the local
     * preview stays as it is.
     */
    private void reLogin() {
        if (controller.isOnline(this)) {
            showProgressBar();
            controller.getDriverProfile(new WebServiceUtil.DeviceTokenServiceListener() {
                @Override
                public void onUpdateDeviceTokenOnServer(Object response, boolean isSuccessful, VolleyError error) {
                    hideProgressBar();
                    if (isSuccessful) {
                        String responseString = response.toString();
                        ErrorJsonParsing responseParser = new ErrorJsonParsing();
                        CloudResponse cloudResponse = responseParser.getCloudResponse("" + responseString);
                        if (cloudResponse.isStatus()) {
                            // Parsing happens only after the response status is true; a null
                            // result leaves the cached Driver and the image unchanged.
                            Driver driver = Driver.parseJsonAfterLogin(responseString);
                            if (driver != null) {
                                controller.setLoggedDriver(driver);

                                String profileImageUrl = "https://app.example/ver5.1/webservices/images/originals/" + driver.getD_profile_image_path();
                                profileimagezoom.setImageURI(profileImageUrl);
                            }

                        } else {
                            Toast.makeText(controller, "" + cloudResponse.getError(), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }

    }

    /**
     * Builds a three-item chooser and finds the tapped item by comparing its text against the same
     * Localizer keys, so each label must come back the same each time it is looked up.
     */
    private void selectImage() {
        // Pick Camera and Gallery option for user to pick Any one of them
        // Then user is redirected to the respective Activity to open
        try {
            final CharSequence[] items = {
                    Localizer.getLocalizerString("k_28_s6_camera_j"),
                    Localizer.getLocalizerString("k_29_s6_gallery_j"),
                    Localizer.getLocalizerString("k_30_s6_cancel_j")
            };
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Localizer.getLocalizerString("k_r18_s5_chse_img"));
            builder.setItems(items, (dialog, item) -> {
                if (items[item].equals(Localizer.getLocalizerString("k_28_s6_camera_j"))) {
                    dialog.dismiss();
                    checkAndOpenCamera();
                } else if (items[item].equals(Localizer.getLocalizerString("k_29_s6_gallery_j"))) {
                    dialog.dismiss();
                    openfileExplorer();
                } else if (items[item].equals(Localizer.getLocalizerString("k_30_s6_cancel_j"))) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception e) {
            Toast.makeText(DriverProfileActivity.this, "Camera Permission error", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * On Marshmallow and later, both camera and storage permission must be granted. If either is
     * missing, the permissions are requested and the camera is not opened in this call. Below Q
     * the shared external-storage path is used; on Q and later the app-specific directory with a
     * FileProvider URI is used.
     */
    private void checkAndOpenCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermission()) {
                requestPermission();
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    captureCameraImage();
                } else {
                    onLaunchCamera();
                }
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                captureCameraImage();
            } else {
                onLaunchCamera();
            }
        }
    }

    /**
     * Holds the last decoded and resized bitmap from either source.
     */
    private Bitmap pictureBitmap = null;
    /**
     * Path of the file the camera app writes into. It is set before the camera starts and read
     * when the result arrives; the image is decoded from this path, not from the returned intent.
     */
    private String tempCameraImagePath = null;

    /**
     * Routes the camera and gallery results. A successful camera result is decoded from the
     * temporary file with rotation, resized with 512, shown and uploaded. A cancelled camera
     * result deletes the temporary file. A gallery pick is decoded from its content URI, rotated,
     * resized and uploaded the same way.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (tempCameraImagePath != null) {
                    try {
                        Bitmap bitmap = null;

                        // Utils.getRotatedImage reads the file itself, so the camera's
                        // EXTRA_OUTPUT target must be the same path stored in tempCameraImagePath.
                        bitmap = Utils.getRotatedImage(tempCameraImagePath);

                        if (bitmap != null) {
                            bitmap = Utils.getResizedBitmap(bitmap, 512);
                        }
                        if (bitmap != null) {
                            pictureBitmap = bitmap;
                            profileimagezoom.setImageURI(Uri.fromFile(new File(tempCameraImagePath)));
                            profileImageUpload(bitmap);
                        } else {
                            Toast.makeText(controller, "File not found", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                } else {
                    Toast.makeText(this, "Error while capturing photo", Toast.LENGTH_LONG).show();
                }
            } else {
                // On any result other than RESULT_OK, the empty or partly written temporary file
                // is removed, and a successful delete is logged.
                if (tempCameraImagePath != null) {
                    final File file = new File(tempCameraImagePath);
                    if (file.exists()) {
                        if (file.delete()) {
                            Log.d(TAG, "onActivityResult: file deleted");
                        }
                    }
                }
            }
        } else if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != intent) {
            // A null URI throws through Objects.requireNonNull and ends in the generic error
            // toast, like any other decode failure. The stream is closed right after decoding,
            // before the rotate step reads the URI again.
            try {
                Uri uri = intent.getData();
                InputStream is = getContentResolver().openInputStream(Objects.requireNonNull(uri));
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                // Rotation is worked out from the content URI, then the image is resized with 512;
                // upload happens only when the final bitmap is not null.
                bitmap = Utils.rotateImageIfRequired(bitmap, this, uri);
                bitmap = Utils.getResizedBitmap(bitmap, 512);
                pictureBitmap = bitmap;
                if (bitmap != null) {
                    profileimagezoom.setImageURI(uri);
                    profileImageUpload(pictureBitmap);
                }
            } catch (Exception e) {
                Log.e(TAG, "onActivityResult: " + e.getMessage(), e);
                Toast.makeText(this, Localizer.getLocalizerString("k_33_s6_something_went_wrong_j"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * On Marshmallow and later, a missing storage permission triggers a request and the gallery is
     * not opened. Otherwise an ACTION_PICK on external images is started; if it cannot start, the
     * invalid-format message is shown.
     */
    private void openfileExplorer() {
        if (!checkPermissionStorage() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissionStorage();
        } else {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, RESULT_LOAD_IMAGE);
            } catch (Exception e) {
                Toast.makeText(this, Localizer.getLocalizerString("k_15_s7_invalid_image_format"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True only when write-external-storage is granted; it is the only permission checked before
     * opening the gallery.
     */
    private boolean checkPermissionStorage() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests write-external-storage under PERMISSION_REQUEST_CODE.
     */
    private void requestPermissionStorage() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    private void captureCameraImage() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Temp");
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            // createTempFile adds its own unique part after the prefix, so two captures in the
            // same millisecond still get different files.
            File createdPhotoFile = File.createTempFile(
                    "TEMP_" + Calendar.getInstance().getTimeInMillis(),
                    ".jpg",
                    file
            );
            // The path is saved right after the URI is attached, so onActivityResult reads the
            // exact file the camera was told to write.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(createdPhotoFile));
            tempCameraImagePath = createdPhotoFile.getAbsolutePath();

            // Reset the VM policy so a file:// URI can be handed to the camera app
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        } catch (IOException e) {
            Log.e(TAG, "captureCameraImage: " + e.getMessage(), e);
        }
    }

    /**
     * Camera path on Q and later: the target file is in the app-specific pictures directory and is
     * handed over through the FileProvider authority. If no app handles the intent, nothing
     * starts, but tempCameraImagePath still points at the new, unwritten file.
     */
    public void onLaunchCamera() {
        try {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Create a File reference to access to future access
            File createdPhotoFile = getPhotoFileUri("TEMP_" + Calendar.getInstance().getTimeInMillis() + ".jpg");
            // wrap File object into a content provider
            Uri uri = FileProvider.getUriForFile(this, "com.driver.hire_me.fileprovider", createdPhotoFile);
            // EXTRA_OUTPUT makes the camera write the full image to the given URI, which is why
            // onActivityResult reads from the stored path.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Saved before the launch check, so it points at the planned file even when no camera
            // app is found.
            tempCameraImagePath = createdPhotoFile.getAbsolutePath();
            // Only start the intent if some app can handle it
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Start the image capture intent to take photo
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        } catch (Exception e) {
            Log.e(TAG, "onLaunchCamera: " + e.getMessage(), e);
        }
    }

    // Returns the File for a photo stored on disk given the fileName
    public File getPhotoFileUri(String fileName) {
        // Use the app-specific external pictures directory
        File mediaStorageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), TAG);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            // A failure to create the directory is only logged; the File is still returned, and
            // the later FileProvider call in onLaunchCamera fails inside its try block.
            Log.d(TAG, "failed to create directory");
        }

        // Return the file target for the photo based on filename
        return new File(mediaStorageDir.getPath() + File.separator + fileName);
    }

    /**
     * Both camera and write-storage must be granted for the camera path to go ahead.
     */
    private boolean checkPermission() {
        int camResult = ContextCompat.checkSelfPermission(this, CAMERA);
        int storageResult = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);

        return camResult == PackageManager.PERMISSION_GRANTED && storageResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for camera and storage together under one request code.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_CAMERA_STORAGE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{CAMERA, WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_CAMERA_STORAGE);
        }
    }

    /**
     * Looks the views up again each time the screen comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindActivity();
    }
}
