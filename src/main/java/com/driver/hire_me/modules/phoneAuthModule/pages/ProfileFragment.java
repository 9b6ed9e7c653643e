/*
 * Collects a new driver's first name, last name and email. The verified number and country code
 * arrive through incomingData and are shown in tvPhone. On Continue, the three typed fields are
 * checked in order; if all pass, they go with the number and code as one parameter map to the host
 * activity.
 */
package com.driver.hire_me.modules.phoneAuthModule.pages;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.utils.Localizer;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Page 3 of the phone sign-in, for a number the backend does not know: the new driver's name and
 * email, handed with the verified number to PhoneAuthActivity.onProfileEntered (phregistration).
 */
public class ProfileFragment extends BaseFragment {
    /**
     * Keys under which newInstance stores its two strings in the fragment arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private TextInputLayout tilFirstName, tilLastName, tilEmail;
    private TextView tvPhone;
    /**
     * Set only by incomingData. Until it runs both are null, and a Continue before then sends null
     * for d_phone and c_code.
     */
    private String phone, cCode;

    public ProfileFragment() {
        // Required empty public constructor
    }

    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        tilFirstName = view.findViewById(R.id.tilFirstName);
        tilLastName = view.findViewById(R.id.tilLastName);
        tilEmail = view.findViewById(R.id.tilEmail);
        tvPhone = view.findViewById(R.id.tvPhone);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvPageHeader = view.findViewById(R.id.tvPageHeader);
        TextView ivForward = view.findViewById(R.id.ivForward);
        tvPageHeader.setText(Localizer.getLocalizerString("k_16_s2_register"));
        tilFirstName.setHint(Localizer.getLocalizerString("k_1_s2_fname"));
        tilLastName.setHint(Localizer.getLocalizerString("k_3_s2_lname"));
        tilEmail.setHint(Localizer.getLocalizerString("k_r8_s2_email"));
        // Hints label each box; the placeholders show example text inside it while it is focused
        // and empty.
        tilFirstName.setPlaceholderText(Localizer.getLocalizerString("k_2_s2_fname_hint"));
        tilLastName.setPlaceholderText(Localizer.getLocalizerString("k_4_s2_lname_hint"));
        tilEmail.setPlaceholderText(Localizer.getLocalizerString("k_6_s3_email_address"));
        ivForward.setText(Localizer.getLocalizerString("k_r35_s1_continue"));

        view.findViewById(R.id.ivBack).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        ivForward.setOnClickListener(v -> onContinueClicked());
    }

    @Override
    public void incomingData(Bundle bundle) {
        super.incomingData(bundle);
        if (bundle != null) {
            // Read under the keys "phone" and "cCode"; a missing key gives null.
            phone = bundle.getString("phone");
            cCode = bundle.getString("cCode");
            // Skipped if the view is not built yet; the values are still stored, but this call
            // does not display them.
            if (tvPhone != null) {
                // With cCode "1" and phone "5550100", the label reads "+1 5550100".
                tvPhone.setText(String.format("+%s %s", cCode, phone));
            }
        }
    }

    private void onContinueClicked() {
        // Trimmed, so a name made only of spaces counts as empty.
        String fName = tilFirstName.getEditText().getText().toString().trim();
        String lName = tilLastName.getEditText().getText().toString().trim();
        String email = tilEmail.getEditText().getText().toString().trim();
        // The checks stop at the first failing field, which alone gets the error and the focus.
        if (fName.isEmpty()) {
            tilFirstName.getEditText().setError(Localizer.getLocalizerString("k_18_s2_plz_enter_first_name"));
            tilFirstName.getEditText().requestFocus();
        } else if (lName.isEmpty()) {
            tilLastName.getEditText().setError(Localizer.getLocalizerString("k_19_s2_plz_enter_last_name"));
            tilLastName.getEditText().requestFocus();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            tilEmail.getEditText().setError(Localizer.getLocalizerString("k_14_s3_plz_enter_valid_email"));
            tilEmail.getEditText().requestFocus();
        } else if (getActivity() instanceof PhoneAuthActivity) {
            // The map carries the three typed fields under d_fname, d_lname and d_email, plus the
            // number and code received through incomingData.
            Map<String, String> params = new HashMap<>();
            params.put("d_fname", fName);
            params.put("d_lname", lName);
            params.put("d_email", email);
            params.put("d_phone", phone);
            params.put("c_code", cCode);
            ((PhoneAuthActivity) getActivity()).onProfileEntered(params);
        }
    }
}
