/*
 * Shows a multi-delivery trip passed in as a serialized "tripModel" extra: sender, pickup,
 * category and driver, plus a list of deliveries with their summed fare. updateTripData is the
 * hub: it renders the trip and, while no delivery list is loaded, calls getDeliveries, whose
 * success callback stores tripMaster and calls updateTripData again so the adapter gets built.
 * getTripStatus reloads the trip by id, re-renders it and then fetches the deliveries. Every
 * request reads the logged driver's api key from the static controller, which onCreate sets first.
 */
package com.driver.hire_me.modules.deliveryModule;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.WebService;
import com.driver.hire_me.model.Trip;
import com.driver.hire_me.model.TripMaster;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.modules.deliveryModule.adapter.DeliveryAdapter;
import com.driver.hire_me.utils.Localizer;

import java.util.HashMap;
import java.util.Map;

public class DeliveryDetailsActivity extends BaseCompatActivity {
    private static final String TAG = DeliveryDetailsActivity.class.getSimpleName();
    public static Controller controller;
    RecyclerView deliveryList;
    TextView cost_value, sender_name_delivery, service_name_delivery, driver_name_delivery, pickup_name_delivery;
    TripModel currentTrip;
    TripMaster tripMaster;
    /**
     * Holds the fare sum of the loaded deliveries; it is reset before each summation so repeated
     * renders do not add up.
     */
    private double totalFare = 0.00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_details);

        controller = (Controller) getApplication();


        if (getIntent() != null && getIntent().hasExtra("tripModel")) {
            currentTrip = (TripModel) getIntent().getSerializableExtra("tripModel");
        }
        // Leaving here keeps the view lookups and updateTripData from running, since they
        // dereference currentTrip.
        if (currentTrip == null) {
            finish();
            return;
        }
        deliveryList = findViewById(R.id.deliveryList);
        cost_value = findViewById(R.id.cost_value);
        sender_name_delivery = findViewById(R.id.sender_name_delivery);
        service_name_delivery = findViewById(R.id.service_name_delivery);
        driver_name_delivery = findViewById(R.id.driver_name_delivery);
        pickup_name_delivery = findViewById(R.id.pickup_name_delivery);
        // Labels are set before the data so the screen never shows unlocalized headers alongside
        // filled values.
        setLocalized();
        updateTripData();

        findViewById(R.id.recancel).setOnClickListener(view -> finish());
    }

    private void setLocalized() {
        TextView tvSenderNameLabel = findViewById(R.id.tvSenderNameLabel);
        TextView tvCategoryLabel = findViewById(R.id.tvCategoryLabel);
        TextView tvDriverNameLabel = findViewById(R.id.tvDriverNameLabel);
        // The generically named textView14 carries the deliveries-details heading.
        TextView tvDeliveriesLabel = findViewById(R.id.textView14);

        tvSenderNameLabel.setText(Localizer.getLocalizerString("k_r11_s9_sender_name"));
        tvCategoryLabel.setText(Localizer.getLocalizerString("k_31_s7_ctgry"));
        tvDriverNameLabel.setText(Localizer.getLocalizerString("k_9_s11_driver_name"));
        tvDeliveriesLabel.setText(Localizer.getLocalizerString("k_r41_s3_dlvry_dtls"));
    }

    private void getTripStatus() {
        if (currentTrip == null)
            return;
        Map<String, String> params = new HashMap<>();
        params.put("api_key", controller.getLoggedDriver().getApiKey());
        params.put("trip_id", currentTrip.trip.getTrip_id());

        System.out.println("GetTripByID : " + params);

        WebService.excuteRequest(DeliveryDetailsActivity.this, params, "https://api.example/ver5.1/webservices/1.0.9/index.php/tripapi/gettrips?", new WebService.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object resultString, boolean isSuccess, VolleyError error) {
                if (isSuccess) {
                    try {
                        TripModel tData = new TripModel();
                        // The response is parsed into a fresh model, and currentTrip is replaced
                        // only when parsing succeeds and a trip is present, so a bad response
                        // keeps what is already shown.
                        boolean parsed = TripModel.parseJsonWithTripModel(resultString.toString(), tData);
                        if (parsed && tData.trip != null) {
                            currentTrip = tData;
                            updateTripData();
                            getDeliveries();
                        }
                    } catch (Exception ex) {
                        // A failure is only logged; the screen keeps its previous state and
                        // nothing retries.
                        Log.e(TAG, "onUpdateDeviceTokenOnServer: " + ex.getMessage(), ex);
                    }
                }
            }
        });
    }

    private void getDeliveries() {

        Map<String, String> params = new HashMap<>();
        params.put("api_key", controller.getLoggedDriver().getApiKey());
        // The master trip id selects the whole group of deliveries that belong to this trip.
        params.put("m_trip_id", currentTrip.trip.getM_trip_id());
        // driver_id is sent only when the trip has a driver other than "0", and the value sent is
        // the logged driver's id, not the trip's.
        if (currentTrip.trip.getDriver_id() != null && !currentTrip.trip.getDriver_id().equalsIgnoreCase("0"))
            params.put("driver_id", controller.getLoggedDriver().getDriverId());

        WebService.excuteRequest(DeliveryDetailsActivity.this, params, "https://api.example/ver5.1/webservices/1.0.9/index.php/mtripapi/getmtrips", new WebService.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object resultString, boolean isSuccess, VolleyError error) {
                if (isSuccess) {
                    // Storing the parsed master before re-rendering lets updateTripData take the
                    // list branch instead of fetching again.
                    tripMaster = TripMaster.parseTripMaster(resultString.toString());
                    updateTripData();
                }
            }
        });
    }


    private void updateTripData() {
        if (currentTrip != null) {
            deliveryList.setVisibility(View.VISIBLE);
            if (tripMaster != null && tripMaster.getTrips() != null) {
                // Reset so each render sums from zero.
                totalFare = 0.00;
                for (Trip trip : tripMaster.getTrips()) {
                    // An empty or null amount reads as zero.
                    try {
                        // For amounts "10.5", "4" and "abc" the total becomes 10.5, then 14.5, and
                        // stays 14.5.
                        totalFare = totalFare + Double.parseDouble(trip.getTrip_pay_amountZero());
                    } catch (NumberFormatException e) {
                        // A non-numeric amount adds nothing to the total.
                    }
                    // The label is rewritten on every pass, so it ends up showing the full total;
                    // it is never set when the list is empty.
                    cost_value.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(totalFare)));
                }
                // A new adapter and layout manager are attached on each render, replacing the
                // previous list contents.
                DeliveryAdapter timelineAdapter = new DeliveryAdapter(tripMaster.getTrips(), getApplicationContext());
                LinearLayoutManager timeLineLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
                deliveryList.setLayoutManager(timeLineLayoutManager);
                deliveryList.setAdapter(timelineAdapter);
            } else {
                // With no deliveries loaded, this fetch's callback re-enters this method to draw
                // the list.
                getDeliveries();
            }
            sender_name_delivery.setText(currentTrip.user.getU_name());
            // The actual pickup location is preferred only when it is non-null, not the literal
            // text "null", and not blank; otherwise the booked from-location is shown.
            if (currentTrip.trip.getActual_from_loc() != null && !currentTrip.trip.getActual_from_loc().equals("null") && currentTrip.trip.getActual_from_loc().trim().length() != 0) {
                if (currentTrip.trip.getPickup_notes() != null) {
                    // Pickup notes come first, for example "Gate 2, 12 Main St".
                    pickup_name_delivery.setText(String.format("%s, %s", currentTrip.trip.getPickup_notes(), currentTrip.trip.getActual_from_loc()));
                } else {
                    pickup_name_delivery.setText(currentTrip.trip.getActual_from_loc());
                }
            } else {
                if (currentTrip.trip.getPickup_notes() != null) {
                    pickup_name_delivery.setText(String.format("%s, %s", currentTrip.trip.getPickup_notes(), currentTrip.trip.getTrip_from_loc()));
                } else {
                    pickup_name_delivery.setText(currentTrip.trip.getTrip_from_loc());
                }
            }
            if (currentTrip.trip.getCat_name() != null) {
                service_name_delivery.setText(currentTrip.trip.getCat_name());
            } else {
                // "---" stands in when the category or driver name is absent.
                service_name_delivery.setText("---");
            }
            if (currentTrip.driver != null && currentTrip.driver.getD_name() != null) {
                driver_name_delivery.setText(currentTrip.driver.getD_name());
            } else {
                driver_name_delivery.setText("---");
            }
        }else {
            // Without a trip there is nothing to render, so the trip is requested instead.
            getTripStatus();
        }
    }
}
