/*
 * Shows the first page of the phone sign-in: it reads a country code and a mobile number and
 * checks the number against length limits taken from the Controller constants. On success it
 * passes both to the host PhoneAuthActivity through a PhoneAuthCallbacks bound in onCreate. Views
 * are looked up in onCreateView, labels and listeners are set in onViewCreated, and incomingData
 * resets the field when the page is shown again.
 */
package com.driver.hire_me.modules.phoneAuthModule.pages;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.SignInSignUpMainActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.modules.phoneAuthModule.utils.PhoneAuthCallbacks;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;

import java.util.regex.Pattern;

/**
 * Page 1 of the phone sign-in: the driver's country code and mobile number, handed on to
 * PhoneAuthActivity through PhoneAuthCallbacks. Drivers with a password go to SignInSignUpMainActivity.
 */
public class PhoneAuthFragment extends BaseFragment {
    /**
     * Keys under which newInstance stores its two strings in the fragment arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private Controller controller;
    private CountryCodePicker ccp;
    private TextInputLayout tilMobile;
    private PhoneAuthCallbacks callbacks;

    public PhoneAuthFragment() {
        // Required empty public constructor
    }

    public static PhoneAuthFragment newInstance(String param1, String param2) {
        PhoneAuthFragment fragment = new PhoneAuthFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = Controller.getInstance();
        // Only a PhoneAuthActivity host gets a callback. Under any other host, callbacks stays
        // null and a valid number goes nowhere.
        if (getActivity() instanceof PhoneAuthActivity) {
            // The method reference binds to the activity instance present at onCreate.
            callbacks = ((PhoneAuthActivity) getActivity())::onPhoneEntered;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone_auth, container, false);
        ccp = view.findViewById(R.id.ccp);
        tilMobile = view.findViewById(R.id.tilMobile);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvPageHeader = view.findViewById(R.id.tvPageHeader);
        TextView ivForward = view.findViewById(R.id.ivForward);
        TextView tvSignIn = view.findViewById(R.id.tvSignIn);
        tvPageHeader.setText(Localizer.getLocalizerString("k_r6_s2_enter_mob_no"));
        tilMobile.setHint(Localizer.getLocalizerString("k_2_s1_mobile_number_hint"));
        // Caps typing at max_phone_length. The constant must be integer text, or parseInt throws
        // NumberFormatException while the view is set up.
        tilMobile.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(controller.getConstantsValueForKey("max_phone_length")))});
        ivForward.setText(Localizer.getLocalizerString("k_14_s7_next"));
        tvSignIn.setText(String.format("%s / %s", Localizer.getLocalizerString("k_r6_s1_log_in"), Localizer.getLocalizerString("k_16_s2_register")));

        view.findViewById(R.id.ivBack).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        ivForward.setOnClickListener(v -> onNextClicked());
        // Opens the password sign-in on top of this screen without finishing it.
        tvSignIn.setOnClickListener(v -> startActivity(new Intent(getActivity(), SignInSignUpMainActivity.class)));
    }

    @Override
    public void incomingData(Bundle bundle) {
        super.incomingData(bundle);
        // tilMobile is null when data arrives before onCreateView; in that case nothing is reset.
        if (tilMobile != null) {
            tilMobile.getEditText().setError(null);
            tilMobile.getEditText().requestFocus();
        }
    }

    private void onNextClicked() {
        // The typed text goes through Utils.getUSNumber and then
        // Utils.removedFirstZeroMobileNumber before any check, so the limits apply to that result,
        // not to the raw input.
        String phone = Utils.removedFirstZeroMobileNumber(Utils.getUSNumber(tilMobile.getEditText().getText().toString()));
        // A country code of 0 is taken to mean no country has been chosen.
        if (ccp.getSelectedCountryCodeAsInt() == 0) {
            tilMobile.getEditText().setError(Localizer.getLocalizerString("k_15_s3_select_country_code"));
            tilMobile.getEditText().requestFocus();
        } else if (phone.length() < Integer.parseInt(controller.getConstantsValueForKey("min_phone_length"))
                || phone.length() > Integer.parseInt(controller.getConstantsValueForKey("max_phone_length"))
                || !Pattern.compile("\\d+").matcher(phone).matches()) {
            // Reached when the result is shorter than min_phone_length, longer than
            // max_phone_length, or contains a non-digit. With limits 8 and 10, "12345678" passes,
            // "1234567" fails on length, and "1234-5678" fails the \d+ pattern, which also rejects
            // an empty string.
            tilMobile.getEditText().setError(Localizer.getLocalizerString("k_21_s2_plz_enter_valid_mobile_number"));
            tilMobile.getEditText().requestFocus();
        } else if (callbacks != null) {
            // The number is passed without its country code; the code goes separately, as the
            // picker's text.
            callbacks.onPhoneEntered(phone, ccp.getSelectedCountryCode());
        }
    }
}
