/*
 * Shows one passenger's details in a read-only form. onCreate binds the views, applies localized
 * labels and hints, and fills the gender spinner. It then loads the Passenger passed as the
 * Serializable extra "viewPassenger", copies its fields into the form and disables every field.
 * setPassengerDetails needs both the bound views and genderArray to be set first, so the order of
 * steps inside onCreate matters.
 */
package com.driver.hire_me.modules.recurringModule;

import android.os.Bundle;
import android.os.StrictMode;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.modules.recurringModule.adapter.CustomSpinnerAdapter;
import com.driver.hire_me.modules.recurringModule.model.Passenger;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;

public class AddPassengerActivity extends BaseCompatActivity {

    private static final String TAG = AddPassengerActivity.class.getSimpleName();

    /**
     * Stays null when the launching intent has no "viewPassenger" extra. The form then keeps its
     * localized hints and its placeholder date text.
     */
    private Passenger passenger = null;

    private Controller controller;
    EditText etFirstName, etLastName, etSpecialRequirement;
    TextView tvDOB;

    private Spinner spGender;
    private String[] genderArray;
    boolean isCalling;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = (Controller) getApplicationContext();
        setContentView(R.layout.add_passenger_activity);
        ButterKnife.bind(this);
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        spGender = findViewById(R.id.spGender);
        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        tvDOB = findViewById(R.id.tvDOB);
        etSpecialRequirement = findViewById(R.id.etSpecialRequirement);

        findViewById(R.id.cancel).setOnClickListener(v -> onBackPressed());

        // Must run after the findViewById calls above, because it sets hints on the edit fields
        // and would otherwise hit null views.
        setLocalized();

        // genderArray must be filled before setPassengerDetails runs, because its gender lookup
        // loops over these entries.
        genderArray = Utils.getGenderArray();
        spGender.setAdapter(new CustomSpinnerAdapter(this, R.layout.spinner_text, genderArray));

        passenger = (Passenger) getIntent().getSerializableExtra("viewPassenger");
        setPassengerDetails();
        // The fields are disabled only after they are filled, so the values stay visible but
        // cannot be edited.
        spGender.setSelected(false);
        spGender.setEnabled(false);
        etLastName.setEnabled(false);
        etFirstName.setEnabled(false);
        tvDOB.setEnabled(false);
        etSpecialRequirement.setEnabled(false);

    }

    /**
     * Does nothing when passenger is null. The stored gender value is turned into its localized
     * label and compared case-insensitively with each spinner entry. The first match is selected
     * and ends the loop. If nothing matches, the spinner stays on its initial selection.
     */
    private void setPassengerDetails() {
        if (passenger != null) {
            tvDOB.setText(passenger.getDate_birth());
            etFirstName.setText(passenger.getName());
            etLastName.setText(passenger.getSurname());
            etSpecialRequirement.setText(passenger.getSpecial_requirement());

            for (int i = 0; i < genderArray.length; i++) {
                if (genderArray[i].equalsIgnoreCase(Utils.getGenderLocalizedTextFromValue(passenger.getGender()))) {
                    spGender.setSelection(i);
                    break;
                }
            }
        }
    }

    private void setLocalized() {
        TextView textView14 = findViewById(R.id.textView14);
        TextView tvNameLabel = findViewById(R.id.tvNameLabel);
        TextView tvLastNameLabel = findViewById(R.id.tvLastNameLabel);
        TextView tvGenderLabel = findViewById(R.id.tvGenderLabel);
        TextView tvDOBLabel = findViewById(R.id.tvDOBLabel);
        TextView tvSpcReqLabel = findViewById(R.id.tvSpcReqLabel);

        textView14.setText(Localizer.getLocalizerString("k_5_s40_vw_psngrs"));
        tvNameLabel.setText(Localizer.getLocalizerString("k_1_s2_fname"));
        tvLastNameLabel.setText(Localizer.getLocalizerString("k_3_s2_lname"));
        tvGenderLabel.setText(Localizer.getLocalizerString("k_r7_s2_gender"));
        tvDOBLabel.setText(Localizer.getLocalizerString("k_2_s2_dob"));
        tvSpcReqLabel.setText(Localizer.getLocalizerString("k_3_s2_spcl_rqrmnt"));

        etFirstName.setHint(Localizer.getLocalizerString("k_2_s2_fname_hint"));
        etLastName.setHint(Localizer.getLocalizerString("k_4_s2_lname_hint"));
        // tvDOB is a TextView, so the placeholder is set as its text rather than as a hint.
        // setPassengerDetails replaces it with the passenger's birth date.
        tvDOB.setText(Localizer.getLocalizerString("k_2_s2_dob_hint"));
        etSpecialRequirement.setHint(Localizer.getLocalizerString("k_r9_s3_details"));
    }
}
