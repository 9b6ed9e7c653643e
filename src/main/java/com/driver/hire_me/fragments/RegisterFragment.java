/*
 * Collects a driver's sign-up details, checks them, and starts phone verification before the
 * account is created. Pressing the register text first validates any referral ID with the server
 * and then calls signUpDriver. signUpDriver checks every field locally, asks the server whether
 * the phone and email are acceptable, generates a four-digit code, and either texts it or skips
 * the text depending on the "otp_off" constant. All entered values then go to OTPActivity as
 * extras. The isCalling flag and the shared progress dialog keep one validation request in flight
 * at a time. afterFirebaseRegister completes registration for a signed-in Firebase user and opens
 * document upload.
 */
package com.driver.hire_me.fragments;

import android.content.Intent;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;

import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.DocUploadActivity;
import com.driver.hire_me.activities.OTPActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.hbb20.CountryCodePicker;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebService;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.modules.legalModule.WebPageActivity;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.MyClickableSpan;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegisterFragment extends Fragment {
    /**
     * Keys under which newInstance stores its two strings in the arguments bundle.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    protected static final String TAG = "RegisterFragment";
    /**
     * Application-wide object, set in onCreate, that supplies server constants, settings values
     * and preferences to validation, limits and login state.
     */
    private Controller controller;

    /**
     * Input wrappers found in onCreateView; each validation error is set on the wrapped EditText,
     * not on the layout itself.
     */
    private TextInputLayout tilFirstName, tilLastName, tilMobile, tilEmail, tilPassword, tilConfirmPassword;
    TextInputLayout tilRefId;
    /**
     * Country picker whose numeric code is both validated and sent as "c_code".
     */
    private CountryCodePicker ccp;
    /**
     * Progress dialog shared by the referral-free validation request, the OTP send and the
     * registration request.
     */
    private CustomProgressDialog dialog;
    private TextInputLayout tilBankName;
    private TextInputLayout tilBankUserName;
    private TextInputLayout tilBankAccNum;
    private TextInputLayout tilBankIFSCCode;

    /**
     * Android recreates fragments through this no-argument constructor, so it must stay public and
     * empty.
     */
    public RegisterFragment() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with both strings stored under ARG_PARAM1 and ARG_PARAM2 through
     * setArguments.
     */
    public static RegisterFragment newInstance(String param1, String param2) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull throws if the fragment has no activity yet, and the cast succeeds only
        // when the app's Application class is Controller.
        controller = (Controller) Objects.requireNonNull(getActivity()).getApplication();
        dialog = new CustomProgressDialog(getActivity());
    }

    /**
     * Finds every input, wires the register button, and hides the bank card and referral field
     * according to two server feature checks before returning the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootview = inflater.inflate(R.layout.fragment_hire_me, container, false);

        // TextInputLayout
         tilFirstName = rootview.findViewById(R.id.tilFirstName);
         tilLastName = rootview.findViewById(R.id.tilLastName);
         tilMobile = rootview.findViewById(R.id.tilMobile);
        tilEmail = rootview.findViewById(R.id.tilEmail);
        tilPassword = rootview.findViewById(R.id.tilPassword);
        tilConfirmPassword = rootview.findViewById(R.id.tilConfirmPassword);
        tilRefId = rootview.findViewById(R.id.tilRefId);
        ccp = rootview.findViewById(R.id.ccp);
        tilBankName = rootview.findViewById(R.id.tilBankName);
        tilBankUserName = rootview.findViewById(R.id.tilBankUserName);
        tilBankAccNum = rootview.findViewById(R.id.tilBankAccNum);
        tilBankIFSCCode = rootview.findViewById(R.id.tilBankIFSCCode);


        // click listener for TextView
        TextView next = rootview.findViewById(R.id.next);
        // The register click either validates a typed referral ID first or goes straight to
        // signUpDriver.
        next.setOnClickListener(v -> {
            String referralId = tilRefId.getEditText().getText().toString().trim();
            // An empty referral ID skips the server check, and signUpDriver then receives an empty
            // string as refId.
            if (!referralId.isEmpty()) {
                Map<String, String> params = new HashMap<>();
                params.put("ref_id", referralId);

                WebServiceUtil.excuteRequestWithNoAlert(getActivity(), params, "https://api.rentals.example/ver5.1/webservices/1.0.9/index.php/constantapi/validatereferral?",
                        new WebServiceUtil.DeviceTokenServiceListener() {
                            @Override
                            public void onUpdateDeviceTokenOnServer(Object result, boolean isSuccess, VolleyError error) {

                                // On a failed request the referral field shows the
                                // invalid-referral error and the raw response body is logged when
                                // one exists; sign-up does not continue.
                                if (!isSuccess) {
                                    tilRefId.getEditText().setError(Localizer.getLocalizerString("k_30_s2_invalid_refrel"));
                                    if (error != null && error.networkResponse != null) {
                                        Log.d(TAG, "onUpdateDeviceTokenOnServer: ValideRefIdError: " + new String(error.networkResponse.data));
                                    }
                                } else {
                                    tilRefId.getEditText().setError(null);
                                    try {
                                        JSONObject json = new JSONObject(String.valueOf(result));
                                        // A successful request counts as a valid referral only
                                        // when the reply has a non-null "response" that is a JSON
                                        // object. For example, {"response":{}} continues sign-up,
                                        // while {"response":null} or a string value marks the
                                        // referral invalid.
                                        if (json.has("response") && !json.isNull("response") && json.get("response") instanceof JSONObject) {
                                            signUpDriver(referralId);
                                        } else {
                                            tilRefId.getEditText().setError(Localizer.getLocalizerString("k_30_s2_invalid_refrel"));
                                        }
                                    } catch (Exception e) {

                                        // A reply that cannot be parsed as JSON is treated the
                                        // same as an invalid referral.
                                        tilRefId.getEditText().setError(Localizer.getLocalizerString("k_30_s2_invalid_refrel"));
                                    }
                                }
                            }
                        });
            } else {
                signUpDriver(referralId);
            }


        });


        // signUpDriver repeats the same "ebi" check, so the bank fields are required only when
        // their card is visible here.
        if (!WebService.check("ebi")) {
            rootview.findViewById(R.id.bankInfoCard).setVisibility(View.GONE);
        }

        // A hidden referral field is still read by the click listener; left empty, it takes the
        // no-validation path.
        if (!WebService.check("erf")) {
            tilRefId.setVisibility(View.GONE);
        }
        return rootview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Removes spaces from the password as they are typed. setText starts afterTextChanged
        // again, but the new text has no spaces, so the second pass does nothing and the loop
        // ends. Typing "ab c" becomes "abc" and shows the no-space error.
        tilPassword.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();
                if (str.length() > 0 && str.contains(" ")) {
                    tilPassword.getEditText().setError(Localizer.getLocalizerString("k_7_s1_psd_space_nt_allowed"));//No space...
                    str = str.replaceAll(" ", "");

                    tilPassword.getEditText().setText(str);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        tilPassword.getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();
                if (str.length() > 0 && str.contains(" ")) {
                    tilPassword.getEditText().setError(Localizer.getLocalizerString("k_7_s1_psd_space_nt_allowed"));//No space...
                    str = str.replaceAll(" ", "");

                    tilPassword.getEditText().setText(str);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Runs after the watchers are attached; it needs the fields that onCreateView assigned.
        setLocalizedData(view);
    }

    /**
     * Applies localized hints, placeholders and labels, limits the mobile field's length, and
     * turns the terms text into two tappable links.
     */
    private void setLocalizedData(View view) {


        TextView tvTermsConditions = view.findViewById(R.id.tvTermsConditions);
        TextView tvBankInfo = view.findViewById(R.id.tv_bank_info);
        TextView next = view.findViewById(R.id.next);


        tvBankInfo.setText(Localizer.getLocalizerString("k_2_s2_bank_info"));
        next.setText(Localizer.getLocalizerString("k_16_s2_register"));

        tilBankName.setHint(Localizer.getLocalizerString("k_2_s2_bank_name"));
        tilBankUserName.setHint(Localizer.getLocalizerString("k_2_s2_bank_user_name"));
        tilBankAccNum.setHint(Localizer.getLocalizerString("k_2_s2_bank_account_number"));
        tilBankIFSCCode.setHint(Localizer.getLocalizerString("k_2_s2_bank_ifsc_code"));

        tilBankName.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_bank_name_hint"));
        tilBankUserName.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_bank_user_name"));
        tilBankAccNum.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_bank_account_number_hint"));
        tilBankIFSCCode.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_bank_ifsc_code_hint"));

        tilFirstName.setHint(Localizer.getLocalizerString("k_1_s2_fname"));
        tilLastName.setHint(Localizer.getLocalizerString("k_3_s2_lname"));
        tilMobile.setHint(Localizer.getLocalizerString("k_2_s1_mobile_number_hint"));
        tilEmail.setHint(Localizer.getLocalizerString("k_r8_s2_email"));
        tilPassword.setHint(Localizer.getLocalizerString("k_11_s2_password"));
        tilConfirmPassword.setHint(Localizer.getLocalizerString("k_13_s2_confirm_password"));
        tilRefId.setHint(Localizer.getLocalizerString("k_15_s2_referral_id"));

        // Caps typed mobile input at the server's "max_phone_length". parseInt throws
        // NumberFormatException if that constant is not an integer.
        tilMobile.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(controller.getConstantsValueForKey("max_phone_length")))});

        tilFirstName.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_fname_hint"));
        tilLastName.setPlaceholderText(Localizer.getLocalizerString("k_4_s2_lname_hint"));
        tilEmail.setPlaceholderText(Localizer.getLocalizerString("k_6_s3_email_address"));
        tilMobile.setPlaceholderText(Localizer.getLocalizerString("k_r6_s2_enter_mob_no"));
        tilRefId.setPlaceholderText(Localizer.getLocalizerString("k_15_s2_referral_id"));
        tilPassword.setPlaceholderText(Localizer.getLocalizerString("k_4_s1_enter_password_hint"));
        tilConfirmPassword.setPlaceholderText(Localizer.getLocalizerString("k_14_s2_confirm_password_hint"));


        //Terms & conditions
        String term_condition = Localizer.getLocalizerString("k_6_s12_terms_and_conditions") + " " + Localizer.getLocalizerString("k_6_s12_terms_and_conditions_title") + " " + Localizer.getLocalizerString("k_2_s4_and") + " " + Localizer.getLocalizerString("k_r2_s3_privacy_policy");
        // Phrases and spans are passed in matching order: the first span opens the terms page and
        // the second opens the privacy page.
        Utils.customTextView(tvTermsConditions, term_condition,
                new String[]{Localizer.getLocalizerString("k_6_s12_terms_and_conditions_title"), Localizer.getLocalizerString("k_r2_s3_privacy_policy")},
                new MyClickableSpan[]{

                        new MyClickableSpan(true, true, getResources().getColor(R.color.theme)) {
                            @Override
                            public void onClick(View textView) {
                                // The span's own isClickable state gates navigation; the page URL
                                // comes from the "tnc" setting.
                                if (isClickable()) {
                                    startActivity(new Intent(getContext(), WebPageActivity.class).putExtra("title", Localizer.getLocalizerString("k_6_s12_terms_and_conditions_title")).putExtra("url", controller.getSettingsValueForKeyEmpty("tnc")));
                                }
                            }
                        },
                        new MyClickableSpan(true, true, getResources().getColor(R.color.theme)) {
                            @Override
                            public void onClick(View textView) {
                                if (isClickable()) {
                                    // The privacy link takes its URL from the "enable_pp" setting
                                    // and its title from the privacy-policy string.
                                    startActivity(new Intent(getContext(), WebPageActivity.class).putExtra("title", Localizer.getLocalizerString("k_r2_s3_privacy_policy")).putExtra("url", controller.getSettingsValueForKeyEmpty("enable_pp")));
                                }
                            }
                        }
                });
    }



    /**
     * driver signUp api
     */
    final void signUpDriver(String refId) {
        String f_name_ = tilFirstName.getEditText().getText().toString().trim();
        String l_name_ = tilLastName.getEditText().getText().toString().trim();
        String email_ = tilEmail.getEditText().getText().toString().trim();
        // The typed mobile text goes through two Utils helpers before use. The normalized result,
        // not the raw text, is length-checked, sent to the server and passed on.
        String finalMobileNo_ = Utils.removedFirstZeroMobileNumber(Utils.getUSNumber(tilMobile.getEditText().getText().toString()));
        String c_code = ccp.getSelectedCountryCodeAsInt() + "";
        // The password is not trimmed here, unlike the confirmation; the space-stripping watcher
        // keeps spaces out of it.
        String password_ = tilPassword.getEditText().getText().toString();
        String confirm_password = tilConfirmPassword.getEditText().getText().toString().trim();
        String bankName = tilBankName.getEditText().getText().toString().trim();
        String userName = tilBankUserName.getEditText().getText().toString().trim();
        String accountNumber = tilBankAccNum.getEditText().getText().toString().trim();
        String iFSCCode = tilBankIFSCCode.getEditText().getText().toString().trim();


        // All three limits are server constants parsed on every call; a non-numeric value throws
        // NumberFormatException before any field is checked.
        int passwordLength = Integer.parseInt(this.controller.getConstantsValueForKey("min_password_length"));
        int min_phone_length = Integer.parseInt(this.controller.getConstantsValueForKey("min_phone_length"));
        int max_phone_length = Integer.parseInt(this.controller.getConstantsValueForKey("max_phone_length"));

        // With matches(), the whole number must be one or more digits. "9876543210" passes, while
        // "98765 43210" or "+91987" fails.
        Pattern pattern = Pattern.compile("\\d+");

        // The checks run in a fixed order; only the first failing field gets an error and focus,
        // and nothing is sent until every check passes.
        if (f_name_.length() == 0) {
            tilFirstName.getEditText().setError(Localizer.getLocalizerString("k_18_s2_plz_enter_first_name"));
            tilFirstName.getEditText().requestFocus();
        } else if (f_name_.contains("  ")) {
            tilFirstName.getEditText().setError(Localizer.getLocalizerString("k_32_s2_spaces"));
            tilFirstName.getEditText().requestFocus();

        } else if (l_name_.length() == 0) {
            tilLastName.getEditText().setError(Localizer.getLocalizerString("k_19_s2_plz_enter_last_name"));
            tilLastName.getEditText().requestFocus();

        } else if (l_name_.contains("  ")) {
            tilLastName.getEditText().setError(Localizer.getLocalizerString("k_32_s2_spaces"));
            tilLastName.getEditText().requestFocus();

        } else if (ccp.getSelectedCountryCodeAsInt() == 0) {
            tilMobile.getEditText().setError(Localizer.getLocalizerString("k_24_s2_select_contry_code"));
            tilMobile.getEditText().requestFocus();


        } else if (finalMobileNo_.length() < min_phone_length || finalMobileNo_.length() > max_phone_length || !pattern.matcher(finalMobileNo_).matches()) {
            tilMobile.getEditText().setError(Localizer.getLocalizerString("k_21_s2_plz_enter_valid_mobile_number"));
            tilMobile.getEditText().requestFocus();
        } else if (email_.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email_).matches()) {
            tilEmail.getEditText().setError(Localizer.getLocalizerString("k_14_s3_plz_enter_valid_email"));
            tilEmail.getEditText().requestFocus();
        } else if (password_.trim().length() < passwordLength) {
            // Locale.ENGLISH keeps the inserted minimum in Western digits; the localized text must
            // hold one integer format specifier for it.
            String error = String.format(Locale.ENGLISH, Localizer.getLocalizerString("k_41_s6_Password_should_be_at_least_4_char"), passwordLength);
            tilPassword.getEditText().setError(error);
            tilPassword.getEditText().requestFocus();

        } else if (confirm_password.trim().length() < passwordLength) {
            tilConfirmPassword.getEditText().setError(Localizer.getLocalizerString("k_23_s2_plz_enter_confirm_password"));
            tilConfirmPassword.getEditText().requestFocus();

        } else if (!password_.equals(confirm_password)) {
            tilConfirmPassword.getEditText().setError(Localizer.getLocalizerString("k_25_s2_password_not_match"));
            tilConfirmPassword.getEditText().requestFocus();
        } else if (WebService.check("ebi") && bankName.length() == 0) {
            tilBankName.getEditText().setError(Localizer.getLocalizerString("k_2_s2_bank_name_hint"));
            tilBankName.getEditText().requestFocus();
        } else if (WebService.check("ebi") && userName.length() == 0) {
            tilBankUserName.getEditText().setError(Localizer.getLocalizerString("k_2_s2_bank_user_name_hint"));
            tilBankUserName.getEditText().requestFocus();
        } else if (WebService.check("ebi") && accountNumber.length() == 0) {
            tilBankAccNum.getEditText().setError(Localizer.getLocalizerString("k_2_s2_bank_account_number_hint"));
            tilBankAccNum.getEditText().requestFocus();
        } else if (WebService.check("ebi") && iFSCCode.length() == 0) {
            tilBankIFSCCode.getEditText().setError(Localizer.getLocalizerString("k_2_s2_bank_ifsc_code_hint"));
            tilBankIFSCCode.getEditText().requestFocus();
        } else {

            // Stays null when bank info is disabled, so openOtpPage then leaves out "d_bank_info".
            JSONObject objBankInfo = null;
            if (WebService.check("ebi")) {
                objBankInfo = new JSONObject();
                try {
                    objBankInfo.put("bank_name", bankName);
                    objBankInfo.put("user_name", userName);
                    objBankInfo.put("account_number", accountNumber);
                    objBankInfo.put("ifsc_code", iFSCCode);
                } catch (Exception e) {
                    Log.e(TAG, "updateProfileApi: " + e.getMessage(), e);
                }

            }

            // The anonymous callbacks can capture only effectively final locals, and objBankInfo
            // is reassigned above, so this final copy is what they use.
            JSONObject finalObjBankInfo = objBankInfo;
            // The guard sits after validation, so a second tap while a request is pending still
            // shows field errors but sends nothing.
            if (isCalling)
                return;
            // Only country code, phone and email go to the validation call; names, password and
            // bank data wait until after the OTP step.
            Map<String, String> params = new HashMap<>();
            params.put("c_code", ccp.getSelectedCountryCodeAsInt() + "");
            params.put("d_phone", finalMobileNo_);
            params.put("d_email", email_);
            dialog.showDialog();
            isCalling = true;
            Log.e("register params", params + "");


            WebServiceUtil.excuteRequest(getActivity(), params, "https://api.rentals.example/ver5.1/webservices/1.0.9/index.php/driverapi/phdrivervalidate?",
                    new WebServiceUtil.DeviceTokenServiceListener() {
                        @Override
                        public void onUpdateDeviceTokenOnServer(Object result, boolean isSuccess, VolleyError error) {
                            // The flag clears as soon as the validation reply arrives, even though
                            // an OTP send may follow.
                            isCalling = false;
                            // If the fragment has been detached, the callback returns before
                            // touching the dialog or starting any screen.
                            if (getActivity() == null) return;
                            dialog.dismiss();
                            if (isSuccess) {
                                String res = result.toString();
                                CloudResponse resp = new ErrorJsonParsing().getCloudResponse("" + res);
                                dialog.dismiss();
                                // A reply with a false status shows the server's error text, and
                                // the user stays on this form.
                                if (resp.isStatus()) {
                                    // The code is generated once, before the branch, so the texted
                                    // code and the one handed to OTPActivity are the same.
                                    final String otp = genrateOtp();

                                    // A constant of "0" means the code is sent by text message
                                    // first; any other value opens the OTP page directly with the
                                    // generated code.
                                    if (controller.getConstantsValueForKey("otp_off").equalsIgnoreCase("0")) {
                                        dialog.showDialog();
                                        APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
                                        // The recipient is the country code digits followed by the
                                        // normalized number, without a plus sign: "91" and
                                        // "9876543210" give "919876543210".
                                        String phone_number = c_code + finalMobileNo_;
                                        String message = otpMessage(otp);
                                        apiInterface.sendOtp(message, phone_number).enqueue(new Callback<ResponseBody>() {
                                            @Override
                                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                                if (getActivity() == null) return;
                                                // The OTP page opens only after a successful send;
                                                // an error response or failure shows a retry toast
                                                // and leaves the user here.
                                                if (response.isSuccessful()) {
                                                    dialog.dismiss();
                                                    Toast.makeText(getActivity(), Localizer.getLocalizerString("k_9_s3_messege_sent_successfull"), Toast.LENGTH_SHORT).show();
                                                    openOtpPage(otp, finalObjBankInfo, f_name_, l_name_, email_, c_code, finalMobileNo_, password_, refId);


                                                } else {
                                                    Log.e("responseError", response.errorBody().toString() + "");
                                                    Toast.makeText(getActivity(), Localizer.getLocalizerString("k_10_s3_plz_try_again"), Toast.LENGTH_SHORT).show();
                                                    dialog.dismiss();
                                                }

                                            }

                                            @Override
                                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                                t.printStackTrace();
                                                if (getActivity() == null) return;
                                                Toast.makeText(getActivity(), Localizer.getLocalizerString("k_10_s3_plz_try_again"), Toast.LENGTH_SHORT).show();
                                                dialog.dismiss();

                                            }
                                        });
                                    } else {
                                        openOtpPage(otp, finalObjBankInfo, f_name_, l_name_, email_, c_code, finalMobileNo_, password_, refId);


                                    }
                                } else {
                                    Toast.makeText(getActivity(), resp.getError(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Server errors are handled apart from other failures; only
                                // non-server failures show the internet-error toast, and only when
                                // controller is set.
                                if (error instanceof ServerError) {
                                    String res = new String(error.networkResponse.data);
                                    try {
                                        new JSONObject(res);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                } else if (controller != null)
                                    Toast.makeText(controller, Localizer.getLocalizerString("k_28_s2_internet_error"), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

        }
    }

    /**
     * Hands the expected code and all sign-up values to OTPActivity as extras. "d_bank_info"
     * carries the bank object as a JSON string and is added only when bank info was collected.
     */
    private void openOtpPage(String otp, JSONObject objBankInfo, String f_name
            , String l_name, String email, String c_code, String finalMobileNo_, String password_, String ref_id) {
        Intent intent = new Intent(getActivity(), OTPActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("otp", otp);
        if (objBankInfo != null)
            bundle.putString("d_bank_info", objBankInfo.toString());
        bundle.putString("u_fname", f_name);
        bundle.putString("u_lname", l_name);
        bundle.putString("u_email", email);
        bundle.putString("u_country_code", c_code);
        bundle.putString("u_phone", finalMobileNo_);
        bundle.putString("u_password", password_);
        bundle.putString("ref_id", ref_id);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Completes registration for the current Firebase user. It adds the user's uid and a fixed
     * password to params, posts them, and on success saves the typed password, stores the parsed
     * driver, marks the login, and opens document upload. Without a Firebase user it only clears
     * isCalling and the dialog.
     */
    private void afterFirebaseRegister(FirebaseAuth mAuth, Map<String, String> params) {
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            params.put("fire_password", "testtest");
            params.put("fire_id", user.getUid());
            WebServiceUtil.excuteRequest(getActivity(), params, "https://api.rentals.example/ver5.1/webservices/1.0.9/index.php/driverapi/registration?",
                    new WebServiceUtil.DeviceTokenServiceListener() {
                        @Override
                        public void onUpdateDeviceTokenOnServer(Object result, boolean isSuccess, VolleyError error) {
                            dialog.dismiss();
                            isCalling = false;
                            if (isSuccess) {
                                String res = result.toString();
                                CloudResponse resp = new ErrorJsonParsing().getCloudResponse("" + res);

                                // A true status alone is not enough: the reply must also parse
                                // into a Driver, or nothing further happens after the dialog
                                // closes.
                                if (resp.isStatus()) {
                                    controller.pref.setPASSWORD(tilPassword.getEditText().getText().toString());
                                    Driver loggedInDriver = Driver.parseJsonAfterLogin(res);
                                    if (loggedInDriver != null) {
                                        controller.setLoggedDriver(loggedInDriver);
                                        controller.pref.setIsLogin(true);

                                        Intent intent = new Intent(getActivity(), DocUploadActivity.class);
                                        intent.putExtra("isFromRegister", true);
                                        // The new task with cleared top, together with
                                        // finishAffinity, closes this task's activities, so Back
                                        // does not return to registration.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        getActivity().finishAffinity();
                                    }
                                } else {

                                    // Uses the application instance as context, so the error toast
                                    // does not depend on the fragment still being attached.
                                    Toast.makeText(Controller.getInstance(), resp.getError(), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
        } else {
            isCalling = false;
            dialog.dismiss();
            Log.d(TAG, "onComplete: no user logged in");
        }
    }


    /**
     * Fills the localized template with the code first and the app name second; the template's
     * specifiers must follow that order.
     */
    private String otpMessage(String otp) {
        return String.format(Localizer.getLocalizerString("k_r25_s2_otp_message"), otp, getString(R.string.app_name));
    }

    /**
     * True while a validation or registration request is pending; set just before the request and
     * cleared in its callback or when no Firebase user exists.
     */
    private boolean isCalling;

    private String genrateOtp() {
        SecureRandom random = new SecureRandom();
        // nextInt(9000) returns 0 to 8999, so adding 1000 always gives four digits: 0 becomes
        // "1000" and 8999 becomes "9999".
        int otp = random.nextInt(9000) + 1000;
        return String.valueOf(otp);

    }


}
