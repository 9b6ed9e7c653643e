/*
 * Shows the fare of an ended trip and takes the driver's payment confirmation with a rider rating.
 * onCreate binds the views, sets the fare-summary-open flag in the preferences (onDestroy sets it
 * back) and hands the intent to showExtras. showExtras fills the title, fare text and status from
 * the extras, then loadTrip fetches the stored trip and showTrip overwrites status, distance, tax,
 * total, pay mode and rider. A later push reaching the open screen goes through onNewIntent and
 * repeats that path. confirmPaid posts trip_id, status "paid" and the rating to updatetrip and
 * closes the screen on success.
 */
package com.driver.hire_me.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.driver.hire_me.webservice.ServerApiCall;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fare of a trip that has ended (opened by the trip screen and by the payment pushes; extras
 * trip_status, message = the fare as text, trip_id): the trip's breakdown as the backend stored it,
 * the rider's rating, and the driver's confirmation that the fare is paid, which stores the trip as
 * paid with the rating. Without a rating nothing is sent.
 */
public class FareSummaryActivity extends BaseCompatActivity {

    private static final String UPDATE_TRIP_URL = "https://api.example/ver5.1/webservices/1.0.9/index.php/tripapi/updatetrip?";

    private Controller controller;
    /**
     * Set from each intent's trip_id; the trip load and the paid update both use it and are both
     * skipped while it is null.
     */
    private String tripId;
    private TextView tvTitle, tvFare, tvStatus, tvDistance, tvTax, tvTotal, tvPayMode, tvRider;
    private RatingBar ratingRider;
    private Button btnDone;
    /**
     * Blocks a second paid update while one is pending; the callback clears it whatever the
     * result, so the driver can retry.
     */
    private boolean isSending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fare_summary);
        controller = (Controller) getApplication();
        tvTitle = findViewById(R.id.tv_summary_title);
        tvFare = findViewById(R.id.tv_summary_fare);
        tvStatus = findViewById(R.id.tv_summary_status);
        tvDistance = findViewById(R.id.tv_summary_distance);
        tvTax = findViewById(R.id.tv_summary_tax);
        tvTotal = findViewById(R.id.tv_summary_total);
        tvPayMode = findViewById(R.id.tv_summary_pay_mode);
        tvRider = findViewById(R.id.tv_summary_rider);
        ratingRider = findViewById(R.id.rating_rider);
        btnDone = findViewById(R.id.btn_summary_done);
        ((TextView) findViewById(R.id.tv_summary_tax_label)).setText(Localizer.getLocalizerString("k_6_s11_taxes"));
        ((TextView) findViewById(R.id.tv_summary_total_label)).setText(Localizer.getLocalizerString("k_4_s21_total"));
        ((TextView) findViewById(R.id.tv_summary_pay_label)).setText(Localizer.getLocalizerString("k_1_s8_pay_via"));
        btnDone.setText(Localizer.getLocalizerString("k_4_s18_mny_recv"));
        btnDone.setOnClickListener(v -> confirmPaid());
        // The open flag is kept as the string "1" while this screen exists and reset to "0" in
        // onDestroy.
        controller.pref.setIS_FARE_SUMMARY_OPEN("1");
        showExtras(getIntent());
    }

    /** A later push for the trip comes to the open screen (single top). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest push, so later reads see the newest
        // extras.
        setIntent(intent);
        showExtras(intent);
    }

    @Override
    protected void onDestroy() {
        controller.pref.setIS_FARE_SUMMARY_OPEN("0");
        super.onDestroy();
    }

    private void showExtras(Intent intent) {
        tripId = intent.getStringExtra("trip_id");
        String message = intent.getStringExtra("message");
        String status = intent.getStringExtra("trip_status");
        tvTitle.setText(String.format("%s #%s", Localizer.getLocalizerString("k_8_s11_trip"), tripId));
        tvFare.setText(message);
        if (status != null) tvStatus.setText(Utils.getTextForStatus(status, null));
        // The extras are shown first; if the load fails, their fare and status text stay on
        // screen.
        loadTrip();
    }

    private void loadTrip() {
        // With no trip id or no logged driver, nothing is fetched and only the extras are shown.
        if (tripId == null || controller.getLoggedDriver() == null) return;
        showProgressBar();
        APIClient.getClient().create(APIInterface.class)
                .getTripById(controller.getLoggedDriver().getApiKey(), controller.getLoggedDriver().getDriverId(), tripId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        hideProgressBar();
                        try {
                            // The body is read once here; a null body passes the text "null" to
                            // the status parser and null to the trip parser.
                            String body = response.body() == null ? null : response.body().string();
                            TripModel tripModel = new TripModel();
                            // The breakdown is shown only when the response status is true and the
                            // body parses into the new TripModel; otherwise the screen stays as
                            // the extras left it.
                            if (new ErrorJsonParsing().getCloudResponse("" + body).isStatus() && TripModel.parseJsonWithTripModel(body, tripModel)) {
                                showTrip(tripModel);
                            }
                        } catch (Exception e) {
                            // Read and parse errors are only logged, leaving the screen unchanged.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // A network failure only hides the dialog; the extras' values remain.
                        hideProgressBar();
                    }
                });
    }

    private void showTrip(TripModel tripModel) {
        tvStatus.setText(Utils.getTextForStatus(tripModel.trip.getTrip_status(), tripModel.trip.getTrip_pay_status()));
        tvDistance.setText(controller.formatDistanceWithUnit(tripModel.trip.getTrip_distance()));
        tvTax.setText(controller.formatAmountWithCurrencyUnit(tripModel.trip.getTrip_tax_amt()));
        tvTotal.setText(controller.formatAmountWithCurrencyUnit(tripModel.trip.getTrip_pay_amount()));
        // Concatenating with "" turns a null pay mode into the text "null" before the lookup.
        tvPayMode.setText(Utils.getTextForTransType("" + tripModel.trip.getTrip_pay_mode()));
        tvRider.setText(tripModel.user.getU_name());
        // Once the backend reports the trip paid, the button reads OK; pressing it still runs
        // confirmPaid and needs a rating.
        if ("paid".equalsIgnoreCase(tripModel.trip.getTrip_pay_status())) {
            btnDone.setText(Localizer.getLocalizerString("k_r8_s8_ok"));
        }
    }

    /** The rating of the rider is required; with it the trip is stored as paid, and the screen closes. */
    private void confirmPaid() {
        // The rating bar's float is truncated, so 4.5 stars sends 4, and anything under one star
        // becomes 0 and is refused below.
        int rating = (int) ratingRider.getRating();
        if (rating == 0) {
            Toast.makeText(this, Localizer.getLocalizerString("k_r_s8_plz_rate_rider"), Toast.LENGTH_SHORT).show();
            return;
        }
        // This check comes after the rating check, so an unrated tap still shows the prompt while
        // a send is pending.
        if (isSending || tripId == null) return;
        isSending = true;
        Map<String, String> map = new HashMap<>();
        map.put("trip_id", tripId);
        map.put("trip_status", "paid");
        map.put("driver_rating", String.valueOf(rating));
        showProgressBar();
        ServerApiCall.callWithApiKeyAndDriverId(this, map, UPDATE_TRIP_URL, (response, isSuccess, error) -> {
            // The callback runs on both success and failure; the dialog and isSending are cleared
            // either way.
            hideProgressBar();
            isSending = false;
            CloudResponse cloudResponse = new ErrorJsonParsing().getCloudResponse("" + response);
            if (isSuccess && cloudResponse.isStatus()) {
                finish();
            } else if (isSuccess) {
                Toast.makeText(this, cloudResponse.getError(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
