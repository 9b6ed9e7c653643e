/*
 * Shows a recurring trip offer to the driver and lets them assign or reject it. onCreate reads the
 * TripModel from the "tripModel" extra and closes at once if it or its trip is missing. It then
 * binds views through getAllView before setLocalizeData, which writes to a field getAllView sets,
 * and fills the addresses, fare, week days, dates and rider profile. Assigning posts the trip and,
 * on success, notifies the rider and closes. Rejecting posts a reject status, then closes on
 * success or shows a toast on failure.
 */
package com.driver.hire_me.modules.recurringModule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.modules.recurringModule.adapter.WeekDaysAdapter;
import com.driver.hire_me.modules.recurringModule.model.Passenger;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.driver.hire_me.webservice.Constants;
import com.driver.hire_me.webservice.ServerApiCall;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ViewRecurringTripActivity extends BaseCompatActivity {
    private static final String TAG = ViewRecurringTripActivity.class.getSimpleName();

    public Controller controller;
    private TextView tvCategory, etPickupAddress, etDropAddress, etAddDetails,
            tvTripDate, tvTripTime, tvDriverName, tvTripEndDate, tvEstFare, tvRecurringText, tvPassengers, tvTripId;
    private Button btnContinue, btnReject;
    private View layoutProfile;
    private WeekDaysAdapter weekDaysAdapter;
    private RecyclerView rvWeekDays;
    private SimpleDraweeView ivDriverProfile;

    /**
     * Trip and rider data passed in by the caller. The handlers read trip fields from it without
     * checking trip again, relying on the null check in onCreate.
     */
    private TripModel tripHistory;

    /**
     * True while an assign request is in flight, so repeated taps on the assign button send only
     * one request. The response callback clears it whatever the outcome.
     */
    private boolean isTripStatusUpdating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_recurring_trip);
        ButterKnife.bind(this);
        controller = (Controller) this.getApplication();
        tripHistory = (TripModel) getIntent().getSerializableExtra("tripModel");

        // Nothing on this screen can be shown without the trip, so the activity closes before any
        // view setup. The return keeps onCreate from touching the null fields.
        if (tripHistory == null || tripHistory.trip == null) {
            finish();
            return;
        }

        findViewById(R.id.noti_Back).setOnClickListener(v -> onBackPressed());
        getAllView();
        setLocalizeData();
        // The change listener is empty, so day changes are not acted on here. Which days are
        // marked comes from setSelectedDaysFromNumDays below.
        weekDaysAdapter = new WeekDaysAdapter(Utils.getWeekDays(), this, false, weekDay -> {});

        rvWeekDays.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rvWeekDays.setItemAnimator(new DefaultItemAnimator());
        rvWeekDays.setAdapter(weekDaysAdapter);

        // The rider block is shown only when the trip has a user. Otherwise both the profile image
        // area and the name are hidden.
        if (tripHistory.user != null) {
            ivDriverProfile.setImageURI("https://api.example/ver5.1/webservices/images/originals/" + tripHistory.user.getUProfileImagePath());
            tvDriverName.setText(tripHistory.user.getU_name());
            layoutProfile.setVisibility(View.VISIBLE);
            tvDriverName.setVisibility(View.VISIBLE);
        } else {
            layoutProfile.setVisibility(View.GONE);
            tvDriverName.setVisibility(View.GONE);
        }

        etPickupAddress.setText(tripHistory.trip.getTrip_from_loc());
        etDropAddress.setText(tripHistory.trip.getTrip_to_loc());
        tvTripId.setText(String.format(Locale.ENGLISH,"%s: %s", Localizer.getLocalizerString("k_8_s11_r_trip_id"),tripHistory.trip.getRecurring_trip_id()));
        // The count is the number of entries parsed from the trip's members string. Tapping this
        // label opens the full list in PassengersActivity.
        tvPassengers.setText(String.format(Locale.ENGLISH,"%s: %d", Localizer.getLocalizerString("k_5_s40_psngrs"), getPassengersFromData().size()));
        tvCategory.setText(String.format(Locale.ENGLISH,"%s" ,tripHistory.trip.getCat_name()));
        tvEstFare.setText(String.format("%s - %s", controller.formatAmountWithCurrencyUnit(
                                tripHistory.trip.getTrip_pay_amount()),
                        Localizer.getLocalizerString("k_9_s40_pr_schld_dy")));
        // Marks days in the adapter from getNo_of_days of the recurring trip. WeekDaysAdapter
        // decides how that value maps to days.
        weekDaysAdapter.setSelectedDaysFromNumDays(tripHistory.trip.getRecurringTrip().getNo_of_days());

        // The same server date feeds both the time label and the start date label. Two Utils
        // conversions split it into local time of day and local date.
        tvTripTime.setText(Utils.convertServerDateToAppLocalTime(tripHistory.trip.getTrip_date()));
        tvTripDate.setText(Utils.convertServerDateToAppLocalDateOnly(tripHistory.trip.getTrip_date()));
        tvTripEndDate.setText(Utils.convertServerDateToAppLocalDateOnly(tripHistory.trip.getTrip_end_date()));
        etAddDetails.setText(tripHistory.trip.getTrip_add_details());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Must run after getAllView, because it writes tvRecurringText, a field that only getAllView
     * assigns. The other views are looked up locally, and the local buttons shadow the fields that
     * use the same ids.
     */
    private void setLocalizeData() {
        BTextView tvTitle = findViewById(R.id.textView14);

        Button btnContinue = findViewById(R.id.btnContinue);
        Button btnReject = findViewById(R.id.btnReject);
        TextView tvPickupAddress = findViewById(R.id.tvPickupAddress);
        TextView tvDropAddress = findViewById(R.id.tvDropAddress);
        TextView tvTripDateLabel = findViewById(R.id.tvTripDateLabel);
        TextView tvTripTimeLabel = findViewById(R.id.tvTripTimeLabel);
        TextView tvTripEndDateLabel = findViewById(R.id.tvTripEndDateLabel);
        TextView tvWeekDaysLabel = findViewById(R.id.tvWeekDaysLabel);
        TextView tvAddDetailsLabel = findViewById(R.id.tvAddDetailsLabel);
        TextView tvCategoryLabel = findViewById(R.id.tvCategoryLabel);
        TextView tvEstFareLabel = findViewById(R.id.tvEstFareLabel);


        tvTitle.setText(Localizer.getLocalizerString("k_99_s4_ride_det"));
        btnContinue.setText(Localizer.getLocalizerString("k_4_s9_assign"));
        btnReject.setText(Localizer.getLocalizerString("k_10_s14_rerject"));
        tvPickupAddress.setText(String.format("%s: ", Localizer.getLocalizerString("k_1_s11_pickup_n_loc")));
        tvDropAddress.setText(String.format("%s: ", Localizer.getLocalizerString("k_11_s8_search_drop_location")));
        tvTripDateLabel.setText(String.format("%s: ", Localizer.getLocalizerString("k_2_s40_start_date")));
        tvTripTimeLabel.setText(String.format("%s: ", Localizer.getLocalizerString("k_2_s40_start_time")));
        tvTripEndDateLabel.setText(String.format("%s: ", Localizer.getLocalizerString("k_4_s40_end_date")));
        tvAddDetailsLabel.setText(String.format("%s: ", Localizer.getLocalizerString("k_4_s40_add_dtls")));
        tvCategoryLabel.setText(String.format("%s: ", Localizer.getLocalizerString("k_31_s7_ctgry")));
        tvEstFareLabel.setText(String.format("%s: ", Localizer.getLocalizerString("k_r19_s3_est_fare")));
        tvWeekDaysLabel.setText(String.format("%s", Localizer.getLocalizerString("k_333_wk_dys")));
        tvRecurringText.setText(String.format("%s", Localizer.getLocalizerString("k_9_s40_rcurng_trp")));
    }

    /**
     * Parses the trip's members string into Passenger objects each time it is called.
     */
    private List<Passenger> getPassengersFromData() {
        return Passenger.parseModelList(tripHistory.trip.getTrip_members(), Passenger.class);
    }

    private void getAllView() {
        tvCategory = findViewById(R.id.tvCategory);
        tvEstFare = findViewById(R.id.tvEstFare);
        tvPassengers = findViewById(R.id.tvPassengers);
        btnContinue = findViewById(R.id.btnContinue);
        btnReject = findViewById(R.id.btnReject);
        etPickupAddress = findViewById(R.id.etPickupAddress);
        etDropAddress = findViewById(R.id.etDropAddress);
        etAddDetails = findViewById(R.id.etAddDetails);
        tvTripDate = findViewById(R.id.etTripDate);
        tvTripTime = findViewById(R.id.etTripTime);
        tvTripEndDate = findViewById(R.id.etTripEndDate);
        tvTripId = findViewById(R.id.tvTripId);
        tvDriverName = findViewById(R.id.tvDriverName);
        layoutProfile = findViewById(R.id.layoutProfile);
        ivDriverProfile = findViewById(R.id.ivDriverProfile);
        tvRecurringText = findViewById(R.id.tvRecurringText);
        rvWeekDays = findViewById(R.id.rvWeekDays);

        // Forwards the raw members string unparsed, under the "passengerData" key;
        // PassengersActivity parses it itself.
        tvPassengers.setOnClickListener(view -> {
            Intent intent = new Intent(this, PassengersActivity.class);
            intent.putExtra("passengerData", tripHistory.trip.getTrip_members());
            startActivity(intent);
        });
        btnContinue.setOnClickListener(v -> onAssignRecurringTrip(tripHistory));
        btnReject.setOnClickListener(v -> onRejectTrip(tripHistory));
    }

    /**
     * Does nothing when no driver is logged in or an assign request is already pending. Sends the
     * trip id and recurring trip id with status "assigned", plus the driver's id and key. The
     * rider's id, email and name are added only if the trip has a user. On failure the progress
     * bar is hidden and the screen stays open with no message.
     */
    public void onAssignRecurringTrip(final TripModel tripHistory) {
        if (controller.getLoggedDriver() == null) return;

        if (!isTripStatusUpdating) {
            Map<String, String> params = new HashMap<>();
            params.put("trip_id", tripHistory.trip.getTrip_id());
            params.put("recurring_trip_id", tripHistory.trip.getRecurring_trip_id());
            params.put("trip_status", "assigned");
            params.put("driver_id", controller.getLoggedDriver().getDriverId());
            params.put("api_key", controller.getLoggedDriver().getApiKey());

            if(tripHistory.user!=null) {
                params.put("user_id", tripHistory.user.getUserId());
                params.put("u_email", tripHistory.user.getU_email());
                params.put("u_name", tripHistory.user.getU_name());
            }

            // Set before the call, so a second tap during the request is ignored by the check
            // above.
            isTripStatusUpdating = true;
            showProgressBar();
            ServerApiCall.callWithApiKeyAndDriverId(ViewRecurringTripActivity.this, params, "https://api.example/ver5.1/webservices/1.0.9/index.php/recurringapi/acceptrecurringtrip?", (response, success, error) -> {
                isTripStatusUpdating = false;
                hideProgressBar();
                if (success) {
                    // A notification goes out only when both the user and its device type are
                    // present. The activity finishes on success either way.
                    if(tripHistory.user!=null) {
                        if (tripHistory.user.getU_device_type() != null) {
                            String deviceType = tripHistory.user.getU_device_type();
                            Map<String, String> notiParams = new HashMap<>();
                            notiParams.put("message", Constants.Message.AASSIGNED);
                            notiParams.put("trip_id", tripHistory.trip.getTrip_id());
                            notiParams.put("trip_status", "assigned");
                            // For delivery trips, whose getIs_delivery value is "1", the trip id
                            // is sent again as delivery_id.
                            if (tripHistory.trip.getIs_delivery().equalsIgnoreCase("1"))
                                notiParams.put("delivery_id", tripHistory.trip.getTrip_id());
                            // The device type is compared case-insensitively with "android". Any
                            // other value sends the token under the "ios" key.
                            if (deviceType.equalsIgnoreCase("android")) {
                                notiParams.put("android", tripHistory.user.getU_device_token());
                            } else {
                                notiParams.put("ios", tripHistory.user.getU_device_token());
                            }
                            notificationStatusApiAfterTripAssign(notiParams);
                        }
                    }
                    // Runs right after the notification request is enqueued; that request runs
                    // asynchronously and does not delay closing.
                    finish();
                }
            });
        }
    }

    /**
     * The request is queued asynchronously and both callbacks are empty. Its result, success or
     * failure, is ignored and does not affect the assignment.
     */
    private void notificationStatusApiAfterTripAssign(Map<String, String> notificationParams) {
        APIClient.getClient().create(APIInterface.class).sendRiderNotrification(notificationParams).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Returns early when there is no controller or no logged driver. Posts the trip id with status
     * "reject", along with the driver's id and key. Success closes the screen. Any failure shows
     * the localized internet error toast and leaves the screen open.
     */
    public void onRejectTrip(final TripModel tripHistory) {
        if (controller == null || controller.getLoggedDriver() == null)
            return;

        if (controller == null || controller.getLoggedDriver() == null)
            return;

        Map<String, String> params = new HashMap<>();
        params.put("driver_id", controller.getLoggedDriver().getDriverId());
        params.put("api_key", controller.getLoggedDriver().getApiKey());
        params.put("trip_id", tripHistory.trip.getTrip_id());
        params.put("status", "reject");
        showProgressBar();
        WebServiceUtil.excuteRequestWithNoAlert(ViewRecurringTripActivity.this, params, "https://api.example/ver5.1/webservices/1.0.9/index.php/triprequestapi/rejecttriprequest", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object result, boolean flag, VolleyError error) {
                hideProgressBar();
                if (flag) {
                    finish();
                } else {
                    Toast.makeText(ViewRecurringTripActivity.this, Localizer.getLocalizerString("k_28_s2_internet_error"), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
