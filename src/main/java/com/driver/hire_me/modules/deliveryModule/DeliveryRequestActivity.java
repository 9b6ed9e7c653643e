/*
 * Shows an incoming ride or delivery request to the driver and lets them accept or reject it.
 * onCreate reads the TripModel from the "trip_history" extra. For deliveries, whose is_delivery is
 * "1", getDeliveryRequests fetches every leg and handleDeliveryResponse adds one
 * DeliveryDestinationView row per leg. For ordinary trips, a single row is added when a drop
 * location exists. In both cases the driver-to-pickup distance is fetched from the Google Distance
 * Matrix API through Volley and written into pickupDistance when it arrives. Accept hands the
 * model back to the caller as the activity result, while reject records the trip id in preferences
 * and opens SlideMainActivity.
 */
package com.driver.hire_me.modules.deliveryModule;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.activities.MainActivityFragment;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Trip;
import com.driver.hire_me.model.TripMaster;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.model.mapHelper.distance_martix.DistanceMatrixResponse;
import com.driver.hire_me.model.mapHelper.distance_martix.Element;
import com.driver.hire_me.utils.AppUtil;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.driver.hire_me.webservice.Constants;
import com.driver.hire_me.webservice.ServerApiCall;
import com.driver.hire_me.webservice.model.AppData;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * onCreate reads the "trip_history" extra and its trip directly, so the launching intent must
 * carry a TripModel whose trip is set.
 */
public class DeliveryRequestActivity extends BaseCompatActivity {
    private static final String TAG = DeliveryRequestActivity.class.getSimpleName();
    FrameLayout frame_fragment;
    /**
     * Filled only on the delivery path: the amount in onCreate, and the payer from the first leg
     * in handleDeliveryResponse.
     */
    BTextView paid_by, tripAmount;
    /**
     * destinationLayout starts empty and receives DeliveryDestinationView rows at runtime, either
     * from onCreate or from handleDeliveryResponse.
     */
    LinearLayout destinationLayout, pickup_layout, paymentDetailsLayout, destinationLinear;
    Button btnShowDetails;
    private TextView pickupAddress, pickupDistance;
    private String url, pickupDistanceUrl;
    /**
     * Created on the first distance request and stopped in onDestroy.
     */
    private RequestQueue requestQueue;
    private Call<ResponseBody> callTripApi;
    private Button reject, accept;
    View view;
    TripMaster tripMaster;
    static int sequenceIndex;

    TripModel tripModel;
    private Controller controller;

    /**
     * Each flag is cleared when a map screen is launched and set again in onResume, so a quick
     * double tap opens MainActivityFragment only once.
     */
    boolean canGopickMap = true;
    boolean canGoDropLocation = true;
    /**
     * Loaded from preferences in onCreate so that a rejection appends to the ids already stored
     * there.
     */
    String rejectedTripIds = "";
    int p = 10;

    /**
     * Used for delivery leg rows. It reads the Trip that handleDeliveryResponse stored as the
     * row's tag, so a tap on an untagged view does nothing. It shares canGoDropLocation with
     * tripDestinationListener.
     */
    View.OnClickListener deliveryDestinationListener = v -> {
        Trip trip = (Trip) v.getTag();
        if (trip != null) {
            if (canGoDropLocation) {
                canGoDropLocation = false;
                Intent i = new Intent(getApplicationContext(), MainActivityFragment.class);
                i.putExtra("latitude", trip.getTrip_scheduled_pick_lat());
                i.putExtra("longitude", trip.getTrip_scheduled_pick_lng());
                i.putExtra("droplatitude", trip.getTrip_scheduled_drop_lat());
                i.putExtra("droplongitude", trip.getTrip_scheduled_drop_lng());
                i.putExtra("trip_id", trip.getTrip_id());
                i.putExtra("type", Localizer.getLocalizerString("k_13_s11_drop_off_details"));
                i.putExtra("isForPickup", false);
                startActivity(i);
            }
        }
    };
    /**
     * Used for the single destination row of a non-delivery trip. It reads the activity's own
     * tripModel rather than a view tag.
     */
    View.OnClickListener tripDestinationListener = v -> {
        if (canGoDropLocation) {
            Intent i = new Intent(getApplicationContext(), MainActivityFragment.class);
            i.putExtra("latitude", tripModel.trip.getTrip_scheduled_pick_lat());
            i.putExtra("longitude", tripModel.trip.getTrip_scheduled_pick_lng());
            i.putExtra("droplatitude", tripModel.trip.getTrip_scheduled_drop_lat());
            i.putExtra("droplongitude", tripModel.trip.getTrip_scheduled_drop_lng());
            i.putExtra("trip_id", tripModel.trip.getTrip_id());
            i.putExtra("type", Localizer.getLocalizerString("k_13_s11_drop_off_details"));
            i.putExtra("isForPickup", false);
            canGoDropLocation = false;
            startActivity(i);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_request);
        // This cast requires the application object to be a Controller, which holds the
        // preferences and formatting helpers used below.
        controller = (Controller) getApplicationContext();
        tripModel = (TripModel) getIntent().getSerializableExtra("trip_history");
        // Must be read before the reject handler runs, so that earlier rejections are kept when a
        // new id is appended.
        rejectedTripIds = controller.pref.getRejectedTrip();
        pickupAddress = findViewById(R.id.pickupAddress);
        pickupDistance = findViewById(R.id.pickupDistance);
        destinationLayout = findViewById(R.id.destinationLayout);
        paymentDetailsLayout = findViewById(R.id.paymentDetailsLayout);
        frame_fragment = findViewById(R.id.frame_fragment);
        btnShowDetails = findViewById(R.id.btnShowDetails);
        paid_by = findViewById(R.id.paid_by);
        tripAmount = findViewById(R.id.tripAmount);
        pickup_layout = findViewById(R.id.pickup_layout);
        pickup_layout.setOnClickListener(pickup_layoutListner);
        accept = findViewById(R.id.accept);
        reject = findViewById(R.id.reject);
        findViewById(R.id.recancel).setOnClickListener(v -> onBackPressed());
        // getIs_delivery must be non-null here, because equalsIgnoreCase is called on it.
        if (tripModel.trip.getIs_delivery().equalsIgnoreCase("1")) {
            // The call is asynchronous, so the destination rows and the payer appear only after
            // the response has been handled.
            getDeliveryRequests();
            paymentDetailsLayout.setVisibility(View.VISIBLE);
            // A null or non-numeric pay amount is shown as zero.
            tripAmount.setText(controller.formatAmountWithCurrencyUnit(tripModel.trip.getTrip_pay_amount()));
            // When notes exist they are put before the address, e.g. notes "Gate 2" and address
            // "12 Main St" show as "Gate 2, 12 Main St".
            if (tripModel.trip.getPickup_notes() != null)
                pickupAddress.setText(String.format("%s, %s", tripModel.trip.getPickup_notes(), tripModel.trip.getTrip_from_loc()));
            else
                pickupAddress.setText(tripModel.trip.getTrip_from_loc());

        } else {
            // This branch is for an ordinary trip with a non-blank drop location; the else branch
            // shows only the pickup.
            if (tripModel.trip.getTrip_to_loc() != null && tripModel.trip.getTrip_to_loc().trim().length() != 0) {
                paymentDetailsLayout.setVisibility(View.GONE);
                if (tripModel.trip.getPickup_notes() != null)
                    pickupAddress.setText(String.format("%s, %s", tripModel.trip.getPickup_notes(), tripModel.trip.getTrip_from_loc()));
                else
                    pickupAddress.setText(tripModel.trip.getTrip_from_loc());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so the 20-pixel top gap looks different on screens of
                // different density.
                layoutParams.setMargins(0, 20, 0, 0);
                DeliveryDestinationView deliveryDestinationView = new DeliveryDestinationView(getApplicationContext(), R.layout.layout_destination_view, tripDestinationListener);
                view = deliveryDestinationView.getView();
                view.setLayoutParams(layoutParams);
                destinationLayout.addView(view);
                // The outer check already rules out null and blank values, so only the literal
                // text "null" reaches the fallback here. For example, trip_to_loc "null" has
                // length 4, passes the outer test, matches here, and the "destination" extra is
                // shown if present.
                if (tripModel.trip.getTrip_to_loc() == null || tripModel.trip.getTrip_to_loc().equalsIgnoreCase("null") || tripModel.trip.getTrip_to_loc().trim().length() == 0) {
                    if (getIntent().hasExtra("destination")) {
                        deliveryDestinationView.delivery_address.setText(getIntent().getStringExtra("destination"));
                        Log.e("tripModel.toloc", "" + tripModel.trip.getTrip_to_loc());
                    }
                } else
                    deliveryDestinationView.delivery_address.setText(tripModel.trip.getTrip_to_loc());

            } else {
                paymentDetailsLayout.setVisibility(View.GONE);
                if (tripModel.trip.getPickup_notes() != null)
                    pickupAddress.setText(String.format("%s, %s", tripModel.trip.getPickup_notes(), tripModel.trip.getTrip_from_loc()));
                else
                    pickupAddress.setText(tripModel.trip.getTrip_from_loc());
            }

        }


        // Rejecting finishes without calling setResult, so the caller receives the default
        // RESULT_CANCELED and the driver is sent to SlideMainActivity.
        reject.setOnClickListener(v -> {

            controller.stopNotificationSound();
            Toast.makeText(DeliveryRequestActivity.this, Localizer.getLocalizerString("you_rejected_trip_success"), Toast.LENGTH_SHORT).show();
            String rejectedTripId = tripModel.trip.getTrip_id();
            Log.e("rejectedTripId", "" + rejectedTripId);
            // rejected trip ids are kept as a comma separated list
            if (rejectedTripIds == null || rejectedTripIds.trim().length() == 0)
                rejectedTripIds = rejectedTripId;
            else
                rejectedTripIds += "," + rejectedTripId;
            // The list is saved before navigating away so that the rejection outlives this
            // activity.
            controller.pref.setRejectedTrip(rejectedTripIds);
            startActivity(new Intent(getApplicationContext(), SlideMainActivity.class));
            finish();

        });

        // The caller gets the TripModel back with RESULT_OK and handles the acceptance itself;
        // this screen makes no server call for it.
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.stopNotificationSound();
                Intent intent = new Intent();
                intent.putExtra("trip_history", tripModel);
                setResult(RESULT_OK, intent);
                finish();
            }
        });


        // Origin is the driver's stored position and destination is the scheduled pickup, each
        // formatted as "lat,lng", e.g. "12.9,77.6".
        pickupDistanceUrl = calculateDistance(controller.pref.getDriver_Lat() + "," + controller.pref.getDriver_Lng(), tripModel.trip.getTrip_scheduled_pick_lat() + "," + tripModel.trip.getTrip_scheduled_pick_lng());
        // The request is asynchronous; pickupDistance keeps its layout text until a usable
        // response arrives.
        parseDistanceMatrixResponse(pickupDistance, pickupDistanceUrl);

        btnShowDetails.setOnClickListener(v -> {

            Intent intent = new Intent(DeliveryRequestActivity.this, DeliveryDetailsActivity.class);
            intent.putExtra("tripModel", tripModel);
            startActivity(intent);
        });

        // Called last, after btnShowDetails has been bound, because it sets that button's text.
        setLocalized();
    }

    private void setLocalized() {
        TextView tvpick_dro = findViewById(R.id.textView14);
        TextView tvPaidByLabel = findViewById(R.id.tvPaidByLabel);
        TextView tvTotalLabel = findViewById(R.id.tvTotalLabel);
        tvpick_dro.setText(Localizer.getLocalizerString("k_r41_s3_dlvry_dtls"));
        tvPaidByLabel.setText(Localizer.getLocalizerString("k_14_s8_pyd_by"));
        tvTotalLabel.setText(Localizer.getLocalizerString("k_4_s21_total"));
        btnShowDetails.setText(Localizer.getLocalizerString("k_r9_s3_details"));
    }

    /**
     * Opens a dialog filling the screen with a transparent background. The image loader fetches
     * imgPath into the ImageView asynchronously, so the dialog can show before the picture
     * arrives.
     */
    public void showImage(String imgPath) {
        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setOnDismissListener(dialog1 -> {

        });
        ImageView imageEdit = new ImageView(this);
        AppUtil.getImageLoaderInstanceForProfileImage(controller).displayImage(imgPath, imageEdit);
        dialog.addContentView(imageEdit, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * Sends a POST with no body to the given URL. Only a response with status "OK" changes the
     * text. An error, INVALID_REQUEST or any other status leaves tvDistance as it was.
     */
    public void parseDistanceMatrixResponse(TextView tvDistance, String url) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> {
                    Gson gson = new Gson();
                    DistanceMatrixResponse distanceMatrixResponse = gson.fromJson(response.toString(), DistanceMatrixResponse.class);
                    if (distanceMatrixResponse.getStatus().equalsIgnoreCase("INVALID_REQUEST")) {
                    } else if (distanceMatrixResponse.getStatus().equalsIgnoreCase("OK")) {
                        try {
                            // Only the first row is read, which fits the single origin built by
                            // calculateDistance. Each usable element overwrites the text, so the
                            // last one wins.
                            for (Element element : distanceMatrixResponse.getRows().get(0).getElements()) {
                                if (element != null && element.getDistance() != null &&
                                        !element.getStatus().equalsIgnoreCase("NOT_FOUND") && element.getDistance().getValue() != null) {
                                    // distance value is in meters
                                    double dist = element.getDistance().getValue().intValue() * 0.001;
                                    tvDistance.setText(controller.formatDistanceWithUnit(dist + ""));
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }

                    }
                }, error -> {
        });
        // One queue is reused for later requests from this activity.
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Only builds the request URL and does not send anything. Coordinates arrive pre-joined, e.g.
     * origins=12.9,77.6&destinations=13.0,77.7, and the API key is appended last.
     */
    private String calculateDistance(String srcLatLng, String dstLatLng) {
        String str_origin = "origins=" + srcLatLng;
        String str_dest = "destinations=" + dstLatLng;
        String keyParam = "&key=" + controller.getConstantsValueForKeyEmpty("gkey");
        String parameters = "units=imperial&" + str_origin + "&" + str_dest + keyParam;
        String output = "json";
        return "https://maps.googleapis.com/maps/api/distancematrix/" + output + "?" + parameters;
    }

    private void updateTripStatusApi(String driver_id, String status, float driver_rating) {
        Map<String, String> map = new HashMap<>();
        map.put("trip_id", tripModel.trip.getTrip_id() + "");
        map.put("trip_status", "cancel");

        ServerApiCall.callWithApiKey(DeliveryRequestActivity.this, map, "https://backend.example/ver5.1/webservices/1.0.9/index.php/tripapi/updatetrip?", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object response, boolean isSuccess, VolleyError error) {
                isTripStatusUpdating = false;
                Toast.makeText(DeliveryRequestActivity.this, "rejected_trip_successfully", Toast.LENGTH_SHORT).show();
                hideProgressBar();
                Intent intent = new Intent(DeliveryRequestActivity.this.getApplicationContext(), SlideMainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * For deliveries the trip id is sent a second time under delivery_id.
     */
    private void sendNotificationToUser(String status) {
        Map<String, String> map = new HashMap<>();
        map.put("message", Constants.Message.DRIVER_CANCEL);
        map.put("trip_id", tripModel.trip.getTrip_id());
        map.put("trip_status", status);
        if (tripModel.trip.getIs_delivery().equalsIgnoreCase("1")) {
            map.put("delivery_id", tripModel.trip.getTrip_id());
        }
        notificationStatusApi(map, "https://backend.example/ver5.1/webservices/push/RiderAndroidIosPushNotification.php", status);
    }

    /**
     * onResponse runs for any HTTP status, so the driver is sent to SlideMainActivity whenever the
     * server answers. On a network failure the screen stays open.
     */
    private void notificationStatusApi(Map<String, String> params, String url, String status) {
        APIClient.getClient().create(APIInterface.class).sendRiderNotrification(params).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Intent intent = new Intent(DeliveryRequestActivity.this.getApplicationContext(), SlideMainActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }

    /**
     * Clearing the field after cancelling lets a later check tell that no call is pending.
     */
    private void cancelPreviousCallingTripApi() {
        if (callTripApi != null) {
            callTripApi.cancel();
            callTripApi = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Unlike the destination listeners, only pickup coordinates are sent, with the pickup details
     * title.
     */
    private final View.OnClickListener pickup_layoutListner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (canGopickMap) {
                canGopickMap = false;
                Intent i = new Intent(getApplicationContext(), MainActivityFragment.class);
                i.putExtra("latitude", tripModel.trip.getTrip_scheduled_pick_lat());
                i.putExtra("longitude", tripModel.trip.getTrip_scheduled_pick_lng());
                i.putExtra("type", Localizer.getLocalizerString("k_r72_s3_pikup_details"));
                startActivity(i);
            }

        }
    };

    /**
     * Built when the activity object is created, before onCreate runs.
     */
    private final APIInterface apiInterface = APIClient.getClient().create(APIInterface.class);
    private boolean isTripStatusUpdating = false;

    /**
     * Loads every leg of the multi-trip by m_trip_id; the progress bar is hidden on every path.
     */
    private void getDeliveryRequests() {
        showProgressBar();
        // Authenticates with the logged-in driver's API key; the trip's m_trip_id selects the
        // group of legs.
        apiInterface.getMTripsMTripID(controller.getLoggedDriver().getApiKey(), tripModel.trip.getM_trip_id()).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                if (response.isSuccessful()) {
                    try {
                        // On this path handleDeliveryResponse hides the progress bar itself; only
                        // a failure to read the body hides it here.
                        handleDeliveryResponse(response.body().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                        hideProgressBar();
                    }
                } else {
                    hideProgressBar();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgressBar();
                call.isCanceled();
            }
        });
    }

    private void handleDeliveryResponse(String result) {
        try {
            JSONObject resp = new JSONObject(result);
            // "response" may come as a single object or as an array
            if (resp.has("response") && !resp.isNull("response")) {
                // A single object is parsed as it is, while for an array only the first element is
                // used.
                if (resp.get("response") instanceof JSONObject) {
                    tripMaster = TripMaster.parseTripMaster(resp.getJSONObject("response").toString());
                } else if (resp.get("response") instanceof JSONArray && resp.getJSONArray("response").length() > 0) {
                    tripMaster = TripMaster.parseTripMaster(resp.getJSONArray("response").getJSONObject(0).toString());
                } else {
                    // An empty array, or any value that is neither an object nor an array, clears
                    // tripMaster. If "response" is missing or null, the field keeps whatever it
                    // held before.
                    tripMaster = null;
                }
            }
            // Rows are added only when at least one leg exists; otherwise the layout stays empty
            // and only the progress bar is hidden.
            if (tripMaster != null && tripMaster.getTrips() != null && tripMaster.getTrips().size() > 0) {
                // The parsed master is stored in AppData before the rows are built.
                AppData.getInstance(this).setTripMaster(tripMaster).saveDelivery();
                // The payer is taken from the first leg only.
                paid_by.setText(tripMaster.getTrips().get(0).getPaidBy());
                for (int i = 0; i < tripMaster.getTrips().size(); i++) {
                    String dtoLoc = tripMaster.getTrips().get(i).getTrip_to_loc();
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 20, 0, 0);
                    // Each leg gets its own view, all sharing deliveryDestinationListener, which
                    // tells the rows apart by their tags.
                    DeliveryDestinationView delivery = new DeliveryDestinationView(getApplicationContext(), R.layout.layout_destination_view, deliveryDestinationListener);
                    // The tag is what deliveryDestinationListener reads to open the matching leg on the map.
                    delivery.getView().setTag(tripMaster.getTrips().get(i));
                    delivery.delivery_address.setText(dtoLoc);
                    // Each row shows that leg's own trip_distance, not the driver-to-pickup
                    // distance shown above.
                    delivery.distance.setText(controller.formatDistanceWithUnit(tripMaster.getTrips().get(i).getTrip_distance()));
                    destinationLayout.addView(delivery.getView());
                    if (tripMaster.getTrips().get(i).getImage() != null && tripMaster.getTrips().get(i).getImage().size() > 0) {
                        // Only the first attached image of a leg is loaded.
                        AppUtil.getImageLoaderInstanceForProfileImage(controller).displayImage("https://backend.example/ver5.1/webservices/images/originals/" + tripMaster.getTrips().get(i).getImage().get(0).getImgPath(), delivery.deliveryImage);
                        delivery.deliveryImage.setVisibility(View.GONE);
                        // The content description holds a URL that the click handler below passes
                        // to showImage.
                        delivery.deliveryImage.setContentDescription("https://backend.example/ver5.1/webservices/images/originals/" + tripMaster.getTrips().get(i).getImage().get(0).getImgDescription());

                        delivery.viewImage.setVisibility(View.GONE);
                    } else {
                        delivery.deliveryImage.setVisibility(View.GONE);
                        delivery.viewImage.setVisibility(View.GONE);
                    }
                    delivery.deliveryImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showImage(delivery.deliveryImage.getContentDescription().toString());
                        }
                    });
                }
            }
            // Runs on both the rows and no-rows outcomes; the catch covers JSON and parsing
            // errors.
            hideProgressBar();
        } catch (Exception e) {
            hideProgressBar();
            Log.e(TAG, "handleDeliveryResponse: " + e.getMessage(), e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from a map screen re-enables both map launches.
        canGopickMap = true;
        canGoDropLocation = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatchers of the distance queue if one was created; getDeliveryRequests does
        // not use it.
        if (requestQueue != null)
            requestQueue.stop();
    }
}
