/*
 * Fills a fixed fare-breakdown layout from the TripModel passed in the intent, with no backend
 * call. onCreate reads the extra and sets each label from a Localizer key through setLabel. It
 * then writes each value through setValue, after formatting amounts and distance with the
 * application's Controller. Only the wait row has its own fallbacks for missing data.
 */
package com.driver.hire_me.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.model.Trip;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;

/**
 * The fare breakdown of one trip, the "tripHistory" extra (a TripModel) that the trip history,
 * the wallet and the trip details pass: base fare, distance, waiting, tip, toll, promo, tax, total,
 * the commission and how it was paid. Without a trip the screen closes.
 */
public class FareDetailsActivity extends BaseCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fare_details);
        findViewById(R.id.iv_fare_back).setOnClickListener(v -> finish());
        // The extra must be a serialized TripModel; a missing extra or a model without its nested
        // trip closes the screen before any view is filled.
        TripModel tripModel = (TripModel) getIntent().getSerializableExtra("tripHistory");
        if (tripModel == null || tripModel.trip == null) {
            finish();
            return;
        }
        // The application object is cast to Controller, which supplies the currency and distance
        // formatting used for every value below.
        Controller controller = (Controller) getApplication();
        Trip trip = tripModel.trip;
        setLabel(R.id.tv_fare_wait_label, "k_3_s11_wait_time");
        setLabel(R.id.tv_fare_tip_label, "k_16_s8_tip");
        setLabel(R.id.tv_fare_toll_label, "k_4_s11_toll_chrg");
        setLabel(R.id.tv_fare_promo_label, "k_4_s11_promo");
        setLabel(R.id.tv_fare_tax_label, "k_6_s11_taxes");
        setLabel(R.id.tv_fare_total_label, "k_4_s21_total");
        setLabel(R.id.tv_fare_commission_label, "k_27_s40_commission");
        setLabel(R.id.tv_fare_pay_mode_label, "k_1_s8_pay_via");

        // Wait charges sit in the nested extra-charges object; when that object is absent the
        // charge is formatted from "0".
        String waitCharges = trip.getExtraCharges() != null ? trip.getExtraCharges().getWaitCharges() : "0";
        // A null or empty wait duration reads as "0". With a duration of 5, the wait row reads 5,
        // the localized minutes word, a slash and the formatted wait charge.
        String waitMinutes = Utils.isNullOrEmpty(trip.getWait_duration()) ? "0" : trip.getWait_duration();
        setValue(R.id.tv_fare_base, controller.formatAmountWithCurrencyUnit(trip.getTrip_base_fare()));
        setValue(R.id.tv_fare_distance, controller.formatDistanceWithUnit(trip.getTrip_distance()));
        setValue(R.id.tv_fare_wait, String.format("%s%s / %s", waitMinutes, Localizer.getLocalizerString("k_17_s4_min"),
                controller.formatAmountWithCurrencyUnit(waitCharges)));
        setValue(R.id.tv_fare_tip, controller.formatAmountWithCurrencyUnit(trip.getTrip_tip()));
        setValue(R.id.tv_fare_toll, controller.formatAmountWithCurrencyUnit(trip.getToll_charges()));
        setValue(R.id.tv_fare_promo, controller.formatAmountWithCurrencyUnit(trip.getTrip_promo_amt()));
        setValue(R.id.tv_fare_tax, controller.formatAmountWithCurrencyUnit(trip.getTrip_tax_amt()));
        setValue(R.id.tv_fare_total, controller.formatAmountWithCurrencyUnit(trip.getTrip_pay_amount()));
        setValue(R.id.tv_fare_commission, controller.formatAmountWithCurrencyUnit(trip.getTrip_driver_commision()));
        // A null pay mode shows an empty value instead of being looked up in
        // Utils.getTextForTransType.
        setValue(R.id.tv_fare_pay_mode, trip.getTrip_pay_mode() == null ? "" : Utils.getTextForTransType(trip.getTrip_pay_mode()));
    }

    /**
     * Label text is taken at runtime from Localizer by key, not from the layout.
     */
    private void setLabel(int id, String key) {
        ((TextView) findViewById(id)).setText(Localizer.getLocalizerString(key));
    }

    private void setValue(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
