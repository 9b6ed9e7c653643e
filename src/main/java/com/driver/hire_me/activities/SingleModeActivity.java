/*
 * Drives one trip on the driver's device, starting from the copy saved in AppData. onCreate fills
 * the views, creates a TripController whose callbacks (the on-Trip methods) switch the screen by
 * status, registers a push receiver and a distance receiver, asks for the route and reloads the
 * trip. A driver step goes through updateTripStatus: it sets the new status first and adds times
 * and positions, plus the fare from calculateFare at the end. It then posts the trip and, on
 * success, saves it, pushes to the rider and tells TripController; on failure it restores the old
 * status. The completed path, the cancel-at-drop path and both cancel paths call endTrip to clear
 * the stored trip state before the screen closes.
 */
package com.driver.hire_me.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.Config;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.model.mapHelper.GoogleSDRoute;
import com.driver.hire_me.model.mapHelper.Route;
import com.driver.hire_me.model.mapHelper.track_route.TrackRouteSaveData;
import com.driver.hire_me.service.ILocationConstants;
import com.driver.hire_me.service.LocationService;
import com.driver.hire_me.utils.AppUtil;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.TripFareCalculator;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.driver.hire_me.webservice.Constants;
import com.driver.hire_me.webservice.ServerApiCall;
import com.driver.hire_me.webservice.controller.TripController;
import com.driver.hire_me.webservice.model.AppData;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The trip screen: shows the current trip (the one the accept path saved in AppData) with its
 * rider, pickup, drop and route, and moves it on through TripController: arrive, begin, end, or a
 * cancel at the pickup or at the drop. Each step is stored with tripapi/updatetrip and told to the
 * rider by a push; a push about this trip reloads it, so a rider's cancel ends the screen. At the
 * end the fare is worked out with TripFareCalculator and FareSummaryActivity shows it.
 */
public class SingleModeActivity extends BaseCompatActivity implements TripController.TripControllerCallBack, OnMapReadyCallback {

    /** Read by GoogleSDRoute (the Directions key) and TripModel.getParams (the addresses) for vehicle type 2. */
    public static Controller controller;
    /**
     * showTrip rewrites both addresses each time the trip is shown, so readers see those of the
     * latest trip data.
     */
    public static String pickupAddress, dropAddress;

    /**
     * Passed to getParams and to the route drawing; this screen uses vehicle type 2 throughout.
     */
    private static final int VEHICLE_TYPE = 2;
    private static final String UPDATE_TRIP_URL = "https://api.example/ver5.1/webservices/1.0.9/index.php/tripapi/updatetrip?";

    /**
     * Handed to TripController at construction; updateTripStatus, calculateFare and the cancel
     * dialog write into this same object.
     */
    private TripModel tripModel;
    private TripController tripController;
    private GoogleMap googleMap;
    /**
     * Null until the Directions answer arrives; drawRoute and the fare's distance fallback both
     * check it.
     */
    private GoogleSDRoute.RouteResponse routeResponse;
    private TextView tvStatus, tvRider, tvPickup, tvDrop, tvRoute, tvDistance;
    private Button btnAction, btnCancel;
    /**
     * isUpdating blocks a second status request while one is pending. receiversRegistered is true
     * only once onCreate has got past the trip check, so onDestroy unregisters only what was
     * registered.
     */
    private boolean isUpdating, receiversRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_mode);
        controller = (Controller) getApplication();
        // The trip comes only from AppData; with none saved the screen closes at once, before any
        // receiver is registered.
        tripModel = AppData.getInstance(this).getTripModel();
        if (tripModel == null || tripModel.trip == null) {
            finish();
            return;
        }
        // tripId and tripStatus are copied from the nested trip when the saved model lacks them,
        // because the buttons, pushes and requests all read these two fields.
        if (tripModel.tripId == null) tripModel.tripId = tripModel.trip.getTrip_id();
        if (tripModel.tripStatus == null) tripModel.tripStatus = tripModel.trip.getTrip_status();

        tvStatus = findViewById(R.id.tv_trip_status);
        tvRider = findViewById(R.id.tv_rider_name);
        tvPickup = findViewById(R.id.tv_pickup);
        tvDrop = findViewById(R.id.tv_drop);
        tvRoute = findViewById(R.id.tv_route);
        tvDistance = findViewById(R.id.tv_distance);
        btnAction = findViewById(R.id.btn_trip_action);
        btnCancel = findViewById(R.id.btn_cancel_trip);
        ((TextView) findViewById(R.id.tv_pickup_label)).setText(Localizer.getLocalizerString("k_1_s11_pickup_n_loc"));
        ((TextView) findViewById(R.id.tv_drop_label)).setText(Localizer.getLocalizerString("k_11_s8_search_drop_location"));
        btnCancel.setText(Localizer.getLocalizerString("k_30_s6_cancel_j"));
        tvDistance.setText(controller.formatDistanceWithUnit("0"));
        // The action button always asks for the step after the current status; when nextStatus
        // gives null, updateTripStatus does nothing.
        btnAction.setOnClickListener(v -> updateTripStatus(nextStatus(tripModel.tripStatus)));
        btnCancel.setOnClickListener(v -> askCancel());

        tripController = new TripController(tripModel);
        tripController.setTripControllerCallBack(this);
        showTrip();
        // showStatus runs only from the TripController callbacks, and this call hands
        // TripController the starting status.
        tripController.setChnageTripStatusLocal(tripModel.tripStatus);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        // The map fragment is added in code; the map and the route can arrive in either order, so
        // both onMapReady and getRoute call drawRoute, which waits for both.
        getSupportFragmentManager().beginTransaction().replace(R.id.map_container, mapFragment).commit();
        mapFragment.getMapAsync(this);

        // Pushes arrive as a global broadcast and distances as a local one; both receivers are
        // removed in onDestroy.
        registerReceiver(pushReceiver, new IntentFilter(Config.DISPLAY_MESSAGE_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter(ILocationConstants.LOCATION_ACTION));
        receiversRegistered = true;
        getRoute();
        loadTrip();
    }

    @Override
    protected void onDestroy() {
        if (receiversRegistered) {
            unregisterReceiver(pushReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        drawRoute();
    }

    /** A push about this trip (the rider cancelled, paid, ...): the trip is read again and its stored status decides. */
    private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tripId = intent.getStringExtra(Config.EXTRA_TRIP_ID);
            // Pushes for other trips are ignored, and a trip without an id ignores every push.
            if (tripModel.tripId != null && tripModel.tripId.equals(tripId)) {
                loadTrip();
            }
        }
    };

    /** The distance LocationService has added up since the trip began, in metres as text. */
    private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String metres = intent.getStringExtra(ILocationConstants.LOCATION_DATA);
            if (metres != null && !metres.isEmpty()) {
                // Metres become kilometres and then the driver's unit; 2500 metres gives 2.5 km
                // before the conversion.
                double km = Double.parseDouble(metres) / 1000;
                tvDistance.setText(controller.formatDistanceWithUnit(String.valueOf(controller.convertDistanceKmToUnit(km))));
            }
        }
    };

    private void showTrip() {
        pickupAddress = tripModel.trip.getTrip_from_loc();
        dropAddress = tripModel.trip.getTrip_to_loc();
        // With no user data, the rider name is left blank.
        tvRider.setText(tripModel.user != null ? tripModel.user.getU_name() : "");
        tvPickup.setText(pickupAddress);
        tvDrop.setText(dropAddress);
    }

    /** The label of the current status and the button to the next one; the cancel button stays until the trip ends. */
    private void showStatus() {
        tvStatus.setText(String.format("%s #%s - %s", Localizer.getLocalizerString("k_8_s11_trip"), tripModel.tripId,
                Utils.getTextForStatus(tripModel.tripStatus, tripModel.trip.getTrip_pay_status())));
        String next = nextStatus(tripModel.tripStatus);
        // After begin the next step is completed; from there nextStatus gives null and the action
        // button is hidden.
        btnAction.setVisibility(next == null ? View.GONE : View.VISIBLE);
        btnAction.setText(Utils.getTextOfStatus(next));
        // Utils.isOngoingTrip decides when cancel is offered.
        btnCancel.setVisibility(Utils.isOngoingTrip(tripModel.tripStatus) ? View.VISIBLE : View.GONE);
    }

    private static String nextStatus(String status) {
        if (status == null) return null;
        // The status is lower-cased first, so "Arrive" and "arrive" advance alike. Accept, assign
        // and assigned lead to arrive, arrive to begin and begin to completed; any other status,
        // including completed and the cancels, has no next step.
        switch (status.toLowerCase()) {
            case "accept": case "assign": case "assigned": return "arrive";
            case "arrive": return "begin";
            case "begin": return "completed";
            default: return null;
        }
    }

    /** Cancelling before the trip has begun is a cancel at the pickup; after it, a cancel at the drop (the trip ends there, with its fare). */
    private void askCancel() {
        // Only begin counts as under way; every other status, arrive included, cancels at the
        // pickup.
        final String status = tripModel.tripStatus.equalsIgnoreCase("begin") ? "p_cancel_drop" : "p_cancel_pickup";
        final EditText reason = new EditText(this);
        reason.setId(R.id.trip_cancel_reason);
        reason.setHint(Localizer.getLocalizerString("k_25_s4_why_not"));
        new AlertDialog.Builder(this)
                .setTitle(Localizer.getLocalizerString("k_30_s6_cancel_j"))
                .setView(reason)
                .setPositiveButton(Localizer.getLocalizerString("k_21_s4_yes"), (dialog, which) -> {
                    // The trimmed reason is written into the trip model before the request, so it
                    // is there when getParams builds the form.
                    tripModel.trip_reason = reason.getText().toString().trim();
                    updateTripStatus(status);
                })
                .setNegativeButton(Localizer.getLocalizerString("k_22_s4_no"), null)
                .show();
    }

    /** Sends the step with the form TripModel.getParams builds; once the backend has stored it the rider is told and the callback for the step runs. */
    private void updateTripStatus(final String status) {
        // A null status (no next step) or a request already in flight ends here.
        if (isUpdating || status == null) return;
        isUpdating = true;
        final String previous = tripModel.tripStatus;
        // The status is set before the form is built so the new value is sent; the old one is kept
        // for the rollback.
        tripModel.tripStatus = status;
        String now = AppUtil.getCurrentDateInGMTZeroInServerFormat();
        // Begin records the time and the driver's stored position as the actual pickup. Completed
        // and a cancel at the drop record the drop the same way and then work out the fare.
        if (status.equals("begin")) {
            tripModel.pick_time = now;
            tripModel.actual_pickup_lat = controller.pref.getDriver_Lat();
            tripModel.actual_pickup_lng = controller.pref.getDriver_Lng();
        } else if (status.equals("completed") || status.equals("p_cancel_drop")) {
            tripModel.drop_time = now;
            tripModel.actual_drop_lat = controller.pref.getDriver_Lat();
            tripModel.actual_drop_lng = controller.pref.getDriver_Lng();
            calculateFare();
        }
        Map<String, String> params = tripModel.getParams(VEHICLE_TYPE, null, null);
        showProgressBar();
        ServerApiCall.callWithApiKeyAndDriverId(this, params, UPDATE_TRIP_URL, (response, isSuccess, error) -> {
            hideProgressBar();
            isUpdating = false;
            CloudResponse cloudResponse = new ErrorJsonParsing().getCloudResponse("" + response);
            // Success needs a transport success, a true status, and a response that parses into
            // the same TripModel, which refreshes its fields.
            if (isSuccess && cloudResponse.isStatus() && TripModel.parseJsonWithTripModel("" + response, tripModel)) {
                if (status.equals("begin")) {
                    // The start time is stored only after the backend has accepted begin.
                    controller.pref.setTripStartTime(tripModel.pick_time);
                }
                // Set again after parsing, so the step just stored wins over whatever the parse
                // left in the field.
                tripModel.tripStatus = status;
                AppData.getInstance(this).setTripModel(tripModel).saveTripTrip();
                notifyRider(status);
                // TripController hears of the step only after the save and the rider push; its
                // callback then redraws the screen or leaves it.
                tripController.setChnageTripStatusLocal(status);
            } else {
                // Any failure rolls the status back, so the button offers the same step again; a
                // transport failure shows no message.
                tripModel.tripStatus = previous;
                if (isSuccess) {
                    onTripError(cloudResponse.getError());
                }
            }
        });
    }

    /**
     * The fare of the distance LocationService added up (or, when nothing was recorded, of the
     * route from pickup to drop), at the category's prices; the distance is the one sent, to the
     * hundredth.
     */
    private void calculateFare() {
        // LocationService.distance is a static count in metres; 12345 metres gives 12.345 km.
        double km = LocationService.distance / 1000.0;
        // Only a recorded distance of exactly zero falls back to the first route's length.
        if (km == 0 && routeResponse != null && !routeResponse.routesObject.isEmpty()) {
            km = routeResponse.routesObject.get(0).getTotalDistance() / 1000.0;
        }
        // The distance goes through the server format and back to a double, so the price is worked
        // out on the same figure that is sent.
        km = Double.parseDouble(controller.formatDistanceValueForServer(km));
        String categoryId = tripModel.trip.getCategory_id();
        CategoryActors category = controller.getCategoryById(categoryId);
        // With an unknown category, null special prices are passed; the category id goes to the
        // calculator either way.
        TripFareCalculator calculator = new TripFareCalculator(controller, km, category == null ? null : category.getCat_special_price(), categoryId);
        TripFareCalculator.TripFare fare = calculator.calculateFare();
        tripModel.minutes = calculator.getTotalMinutes();
        // Pricing uses kilometres, but the distance sent is first converted to the driver's unit.
        tripModel.tripDistance = controller.formatDistanceValueForServer(controller.convertDistanceKmToUnit(km));
        tripModel.tripAmount = controller.formatAmountValueForServer(fare.getTotalPrice());
        tripModel.taxAmount = controller.formatAmountValueForServer(fare.getTripTax());
    }

    /** The rider's push (push/RiderAndroidIosPushNotification.php); a failure is left alone, the step is stored already. */
    private void notifyRider(String status) {
        String message;
        // Any status other than arrive, begin and p_cancel_pickup, completed and p_cancel_drop
        // included, sends the completed message.
        switch (status) {
            case "arrive": message = Localizer.getLocalizerString("k_19_s4_arrived"); break;
            case "begin": message = Localizer.getLocalizerString("k_78_s4_trip_star"); break;
            case "p_cancel_pickup": message = Constants.Message.DRIVER_CANCEL; break;
            default: message = Localizer.getLocalizerString("k_9_s4_completed"); break;
        }
        Map<String, String> map = new HashMap<>();
        map.put("message", message);
        map.put("trip_id", tripModel.tripId);
        map.put("trip_status", status);
        if (tripModel.user != null && tripModel.user.getU_device_token() != null) {
            // The token goes under the key "ios" or "android" by the rider's device type; without
            // a token the form has no device key.
            map.put("ios".equalsIgnoreCase(tripModel.user.getU_device_type()) ? "ios" : "android", tripModel.user.getU_device_token());
        }
        // Both callbacks are empty, so the push result is never used.
        APIClient.getClient().create(APIInterface.class).sendRiderNotrification(map).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /** Reads the trip from the backend; TripController dispatches on its stored status. */
    private void loadTrip() {
        // Without a logged driver no reload happens, and the screen keeps its saved state.
        if (controller.getLoggedDriver() == null) return;
        APIClient.getClient().create(APIInterface.class)
                .getTripById(controller.getLoggedDriver().getApiKey(), controller.getLoggedDriver().getDriverId(), tripModel.tripId)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A reply that comes after the screen began finishing, an HTTP error or an
                        // empty body is dropped.
                        if (isFinishing() || !response.isSuccessful() || response.body() == null) return;
                        try {
                            tripController.handleTripResponse(response.body().string());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                    }
                });
    }

    private void getRoute() {
        // The scheduled pickup and drop are used; if any coordinate is missing or not a number, no
        // route is requested.
        LatLng pickup = latLng(tripModel.trip.getTrip_scheduled_pick_lat(), tripModel.trip.getTrip_scheduled_pick_lng());
        LatLng drop = latLng(tripModel.trip.getTrip_scheduled_drop_lat(), tripModel.trip.getTrip_scheduled_drop_lng());
        if (pickup == null || drop == null) return;
        new GoogleSDRoute(this, pickup, drop).getRoute(response -> {
            // An empty answer, or one arriving while finishing, is ignored; routeResponse then
            // stays null and the fare has no route fallback.
            if (response == null || response.routesObject.isEmpty() || isFinishing()) return;
            routeResponse = response;
            Route route = response.routesObject.get(0);
            // The route length is in metres: 8400 becomes 8.4 km, then the driver's unit, shown
            // next to the duration in minutes.
            double km = controller.convertDistanceKmToUnit(route.getTotalDistance() / 1000.0);
            tvRoute.setText(String.format("%s, %s%s", controller.formatDistanceWithUnit(String.valueOf(km)),
                    route.getTotalDurationInMin(), Localizer.getLocalizerString("k_17_s4_mins")));
            drawRoute();
        });
    }

    private void drawRoute() {
        if (googleMap != null && routeResponse != null) {
            // The map is cleared first, so the second caller of drawRoute does not draw the route
            // twice.
            googleMap.clear();
            routeResponse.addRouteOnMap(googleMap, VEHICLE_TYPE);
            routeResponse.addStartLocation(googleMap, routeResponse.srcLoc);
        }
    }

    private static LatLng latLng(String lat, String lng) {
        try {
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }

    /** The trip is over on this device: no current trip, no trip start, no recorded route. */
    private void endTrip() {
        // Every ending path runs this before the screen closes, so the saved trip is gone and
        // reopening this screen would close it at once.
        AppData.getInstance(this).clearTrip();
        controller.pref.setTripIds("");
        controller.pref.setTripStartTime("");
        TrackRouteSaveData.getInstance(this).clearData();
    }

    private void openFareSummary(TripModel tripModel) {
        // The fare worked out on this device is preferred; when tripAmount is null, the backend's
        // pay amount is shown.
        String fare = tripModel.tripAmount != null ? tripModel.tripAmount : tripModel.trip.getTrip_pay_amount();
        Intent intent = new Intent(this, FareSummaryActivity.class);
        intent.putExtra("trip_status", tripModel.trip.getTrip_status());
        intent.putExtra("message", controller.formatAmountWithCurrencyUnit(fare));
        intent.putExtra("trip_id", tripModel.tripId);
        // The local trip state is cleared before the summary opens; the summary reads the trip
        // again from the backend by its id.
        endTrip();
        startActivity(intent);
        finish();
    }

    @Override
    public void onTripResponseValid(TripModel tripModel) {
        if (isFinishing()) return;
        // Each valid reload is saved to AppData and the rider and addresses are redrawn; the
        // status line waits for the status callback.
        AppData.getInstance(this).setTripModel(tripModel).saveTripTrip();
        showTrip();
    }

    @Override
    public void onTripRequest(TripModel tripModel) {
        // Request, arrive, accept and begin only refresh the status line and the buttons.
        showStatus();
    }

    @Override
    public void onTripArrive(TripModel tripModel) {
        showStatus();
    }

    @Override
    public void onTripAccept(TripModel tripModel) {
        showStatus();
    }

    @Override
    public void onTripBegin(TripModel tripModel) {
        showStatus();
    }

    @Override
    public void onTripEnd(TripModel tripModel) {
        // The isFinishing check stops a second end callback, such as one from a push reload, from
        // opening a second summary.
        if (!isFinishing()) openFareSummary(tripModel);
    }

    @Override
    public void onTripError(String msg) {
        // Shows backend error text, from a refused step here or from TripController.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onTripDriverCancelAtDrop(TripModel tripModel) {
        // A cancel at the drop ends like a completed trip and opens the fare summary.
        if (!isFinishing()) openFareSummary(tripModel);
    }

    /** The rider cancelled (or the trip was cancelled and paid): the screen ends. */
    @Override
    public void onTripCancel(TripModel tripModel) {
        if (isFinishing()) return;
        // The toast shows the status the reload reported, before the trip state is cleared.
        Toast.makeText(this, Utils.getTextForStatus(tripModel.tripStatus, null), Toast.LENGTH_LONG).show();
        endTrip();
        finish();
    }

    @Override
    public void onTripDriverCancelAtPickup(TripModel tripModel) {
        if (isFinishing()) return;
        // A cancel at the pickup has no fare, so the state is cleared and the screen closes
        // without a summary.
        endTrip();
        finish();
    }
}
