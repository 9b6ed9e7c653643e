/*
 * Shows the record of one trip for the logged-in driver: status, service label, fares, tax, tip,
 * toll, waiting time, promo, addresses, pickup and drop times, and the rider's name, rating and
 * photo. onCreate takes the trip model from the launching intent and renders it at once through
 * showTripDetails. When launched from a rider cancellation with a trip id, it also fetches the
 * trip over Retrofit and renders again with the fetched model. Passenger details open either
 * PassengersActivity or a dialog. getTripRoute lets a caller draw a trip's stored route on a
 * GoogleMap it supplies.
 */
package com.driver.hire_me.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebService;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.modules.recurringModule.PassengersActivity;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.APIClient;
import com.driver.hire_me.webservice.APIInterface;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TripDetailsActivity extends BaseCompatActivity {
    private static final String TAG = "TripDetailsActivity";
    /**
     * Application object. It supplies the logged-in driver (api key and id), the cached category
     * response, and the currency and distance formatters used throughout the rendering.
     */
    Controller controller;
    /**
     * Trip currently rendered. It starts as the intent's serialized model and is replaced by the
     * fetched model when getTripByID parses one successfully.
     */
    TripModel tripHistory;
    SupportMapFragment mapFragment;
    /**
     * Trip id from the intent. It is used only to refetch the trip when isFromRiderCancel is set.
     */
    private String tripId;
    /**
     * True when the launching intent marks this screen as opened after a rider cancelled. It
     * defaults to false when the extra is absent.
     */
    private boolean isFromRiderCancel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_details);
        controller = (Controller) getApplication();
        // All extras are read before the fetch and the first render, because both depend on them.
        isFromRiderCancel = getIntent().getBooleanExtra("isFromRiderCancel", false);
        tripId = getIntent().getStringExtra("tripId");
        tripHistory = (TripModel) getIntent().getSerializableExtra("tripHistory");
        // The fetch needs both the cancellation flag and an id, plus a logged-in driver to sign
        // the request. Without a driver no request is made and only the intent's model is shown.
        if (isFromRiderCancel && tripId != null) {
            if (controller.getLoggedDriver() != null) {
                getTripByID(tripId);
            }
        }
        // getTripByID is asynchronous, so this first render always uses the intent's model. If
        // that model is null, nothing is drawn until the fetch completes.
        showTripDetails();
        ((ImageView) findViewById(R.id.close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TripDetailsActivity.this.finish();
            }
        });
    }

    /**
     * Loads one trip by id and, if the server reports success and the body parses into a
     * TripModel, swaps it into tripHistory and renders again. The progress bar shown here is
     * hidden on both the response and the failure paths. A non-successful HTTP status, a false
     * status or a parse failure leaves the earlier render in place.
     */
    private void getTripByID(String tripId) {
        controller.getLoggedDriver().getApiKey();
        APIInterface apiService =
                APIClient.getClient().create(APIInterface.class);
        showProgressBar();
        Call<ResponseBody> call = apiService.getTripById(controller.getLoggedDriver().getApiKey(), controller.getLoggedDriver().getDriverId(), tripId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideProgressBar();
                if (response.isSuccessful()) {
                    try {
                        // The body is read into a string once, because the same text feeds both
                        // the status check and the model parser.
                        String jsonS = response.body().string();
                        // Prefixing with an empty string turns a null body text into the literal
                        // "null" instead of passing null to the parser.
                        CloudResponse cloudResponse = new ErrorJsonParsing().getCloudResponse("" + jsonS);
                        TripModel tripModel = new TripModel();
                        if (cloudResponse.isStatus()) {
                            // The parser fills the supplied model and returns whether it
                            // succeeded. Only on true does the field change, so a partly filled
                            // model is never rendered.
                            if (TripModel.parseJsonWithTripModel(jsonS, tripModel)) {
                                tripHistory = tripModel;
                                showTripDetails();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                hideProgressBar();
            }
        });
    }


    /**
     * Fills every view from tripHistory and does nothing while it is null. It is safe to call
     * twice: each pass rewrites texts, visibilities and listeners from the current model.
     */
    private void showTripDetails() {
        if (tripHistory != null) {
            BTextView msaTvPickup, msaTvDrop, tvShowPassengers;
            // Static labels are set first. The pickup and drop labels are then overwritten further
            // down, where a time can be appended to them.
            setLocalizeStrings();
            msaTvPickup = findViewById(R.id.msa_tv_pickup);
            msaTvDrop = findViewById(R.id.msa_tv_drop);
            tvShowPassengers = findViewById(R.id.passenger_details);
            SimpleDraweeView tripPersonImage = findViewById(R.id.driver_profile);
            TextView promoAmount = findViewById(R.id.promo_amount);
            TextView driverRatingValue = findViewById(R.id.user_average_rating);
            TextView driverNameTv = findViewById(R.id.user_name);
            TextView carBrandName = findViewById(R.id.car_name);
            RatingBar ratingBar = findViewById(R.id.ratingBar1);
            TextView tripBookingDate = findViewById(R.id.detaildate);
            TextView tripStatus = findViewById(R.id.tripStatus);
            Log.e("tripStatus", "" + tripHistory.tripStatus);
            // The passenger link is hidden only when the trip has neither single-customer details
            // nor a member list.
            if (tripHistory.trip.getTrip_customer_details() == null && tripHistory.trip.getTrip_members() == null)
                tvShowPassengers.setVisibility(View.GONE);
            else {
                tvShowPassengers.setVisibility(View.VISIBLE);
                tvShowPassengers.setText(Localizer.getLocalizerString("k_s3_passenger_details"));
            }
            // The lambda reads the tripHistory field when it is clicked, so a later re-render's
            // model is what the dialog or page receives.
            tvShowPassengers.setOnClickListener(v -> showPassengerDetails(tripHistory));
            TextView pickUpAddress = findViewById(R.id.detailpickup1);
            TextView dropAddress = findViewById(R.id.detaildrop1);
            TextView totalAmount = findViewById(R.id.total_amount);
            TextView mDistance = findViewById(R.id.distance);
            TextView tipAmount = findViewById(R.id.tip);
            ImageView close = findViewById(R.id.close);
            TextView taxAmountTv = findViewById(R.id.tax_amount1);
            findViewById(R.id.layoutTax);
            // Status text uses both the trip status and the pay status, while the colour depends
            // on the trip status alone.
            tripStatus.setText(Utils.getTextForStatus(tripHistory.trip.getTrip_status(), tripHistory.trip.getTrip_pay_status()));
            tripStatus.setTextColor(Utils.getTextColorForStatus(tripHistory.trip.getTrip_status(), this));
            // Cancelled trips have no travelled distance, so the distance row and its divider line
            // are hidden.
            if (Utils.isTripCancelled(tripHistory.trip.getTrip_status())) {
                mDistance.setVisibility(View.GONE);
                findViewById(R.id.disLine).setVisibility(View.GONE);
            }
            // Tax is shown only when it parses to a positive number. Zero, a negative value, null
            // or non-numeric text all show a formatted zero. For example, "-2" falls to the else
            // branch and "abc" falls to the catch.
            try {
                if (Double.parseDouble(tripHistory.trip.getTrip_tax_amt()) > 0)
                    taxAmountTv.setText(controller.formatAmountWithCurrencyUnit(tripHistory.trip.getTrip_tax_amt()));
                else
                    taxAmountTv.setText(controller.formatAmountWithCurrencyUnit("0"));

            } catch (Exception e) {
                taxAmountTv.setText(controller.formatAmountWithCurrencyUnit("0"));
            }
            View linLayout = findViewById(R.id.lin);
            View droplayt = findViewById(R.id.droplay);

            // The drop row and its connecting line appear or disappear together, depending on
            // whether the trip has a drop location.
            if (Utils.isDropAvailable(tripHistory)) {
                droplayt.setVisibility(View.VISIBLE);
                linLayout.setVisibility(View.VISIBLE);
            } else {
                linLayout.setVisibility(View.GONE);
                droplayt.setVisibility(View.GONE);
            }

            final TextView toll_label = findViewById(R.id.toll_label);
            TextView toll = findViewById(R.id.toll);
            // Tip arrives as a string and is formatted as a float amount.
            float tipM = Float.parseFloat(tripHistory.trip.getTrip_tip());
            tipAmount.setText(controller.formatAmountWithCurrencyUnit(tipM));
            toll_label.setText(Localizer.getLocalizerString("k_4_s11_toll_chrg"));
            toll.setText(controller.formatAmountWithCurrencyUnit(tripHistory.trip.getToll_charges()));
            final TextView tvSeats = findViewById(R.id.tvSeats);
            final View seatsLayout = findViewById(R.id.layoutSeats);

            // The seats row is shown only for shared trips, where is_share equals "1" ignoring
            // case.
            if (tripHistory.trip.getIs_share().equalsIgnoreCase("1")) {
                tvSeats.setText(String.format("%s", tripHistory.trip.getSeats()));
                seatsLayout.setVisibility(View.VISIBLE);
            } else {
                seatsLayout.setVisibility(View.GONE);
            }
            // The category name is a default that every branch below replaces with a richer label.
            final TextView tvAMRCodeValue = findViewById(R.id.tvTripHistoryServiceName);
            tvAMRCodeValue.setText(tripHistory.trip.getCat_name());

            // For outstation trips the label reads as type, then single or round trip, then
            // category. For example, a one-way trip shows "<type> (<single trip>) - <category>".
            if (tripHistory.trip.getTrip_type().equalsIgnoreCase("outstation")) {
                tvAMRCodeValue.setText(String.format("%s (%s) - %s",
                        Utils.getTextForTripType(tripHistory.trip.getTrip_type()),
                        tripHistory.trip.getIs_oneway().equalsIgnoreCase("1") ?
                                Localizer.getLocalizerString("k_1_s40_sngl_trp") :
                                Localizer.getLocalizerString("k_1_s40_rnd_trp"),
                        tripHistory.trip.getCat_name()));
            } else if (tripHistory.trip.getTrip_type().equalsIgnoreCase("rental")) {
                // Rental trips show the package category in parentheses between the trip type and
                // the car category.
                tvAMRCodeValue.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tripHistory.trip.getTrip_type()),
                        tripHistory.trip.getPkg_cat_name(), tripHistory.trip.getCat_name()));
            } else {
                // Non-shared trips of any other type show "type - category".
                if (!tripHistory.trip.getIs_share().equalsIgnoreCase("1")) {
                    tvAMRCodeValue.setText(String.format("%s - %s",
                            Utils.getTextForTripType(tripHistory.trip.getTrip_type()), tripHistory.trip.getCat_name()));
                } else {
                    // A shared trip without a master trip id is still a pool request. Once an id
                    // exists, it is appended as "#id" after the category.
                    if (tripHistory.trip.getM_trip_idNull() == null) {
                        // pool trip
                        tvAMRCodeValue.setText(String.format("%s - %s", Localizer.getLocalizerString("k_r25_s3_pool_rqst"),
                                tripHistory.trip.getCat_name()));
                    } else {
                        // pool accepted
                        tvAMRCodeValue.setText(String.format("%s - %s (%s #%s)",
                                Localizer.getLocalizerString("k_r25_s3_pool_rqst"),
                                tripHistory.trip.getCat_name(),
                                Localizer.getLocalizerString("k_27_s40_id"),
                                tripHistory.trip.getM_trip_id()));

                    }
                }
            }


            final TextView tvWaitingTime = findViewById(R.id.tvWaitingTime);
            String waitingTime = tripHistory.trip.getWait_duration();
            String waitingAmount;
            // Wait charges come from the extra-charges object when it is present. Otherwise they
            // count as zero.
            if (tripHistory.trip.getExtraCharges() != null) {
                waitingAmount = tripHistory.trip.getExtraCharges().getWaitCharges();
            } else {
                waitingAmount = "0";
            }


            // A missing, empty or literal "null" duration shows zero minutes with a zero amount.
            if (waitingTime == null || waitingTime.equals("") || waitingTime.equalsIgnoreCase("null")) {
                tvWaitingTime.setText(String.format(Locale.getDefault(), "%d%s/%s", 0, Localizer.getLocalizerString("k_17_s4_min"), controller.formatAmountWithCurrencyUnit("0")));
            } else {
                // A numeric duration picks the plural unit above one minute. For example, "5"
                // renders as "5" plus the plural unit, then "/" and the formatted wait charge,
                // while "1" uses the singular unit.
                tvWaitingTime.setText(String.format(Locale.getDefault(), "%d%s/%s", Integer.parseInt(waitingTime),
                        (Integer.parseInt(waitingTime) > 1) ? Localizer.getLocalizerString("k_17_s4_mins") : Localizer.getLocalizerString("k_17_s4_min"), controller.formatAmountWithCurrencyUnit(waitingAmount)));
            }


            String carCategoryId = tripHistory.trip.getCategory_id();
            ArrayList<CategoryActors> mCatArrayList = CategoryActors.parseCarCategoriesResponse(controller.pref.getCategoryResponse());
            for (int w = 0; w < mCatArrayList.size(); w++) {
                if (mCatArrayList.get(w).getCategory_id().equals(carCategoryId)) {
                    mCatArrayList.get(w).getCat_name();
                }
            }

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            // The rating string is parsed to a float and shown with at most one decimal through
            // the "##.#" pattern, so 3.67 displays as "3.7". The bar gets the unrounded value.
            float driverRating = Float.parseFloat(tripHistory.user.getRating());
            DecimalFormat format = new DecimalFormat("##.#");
            driverRatingValue.setText(format.format(driverRating));
            ratingBar.setRating(Float.parseFloat(tripHistory.user.getRating()));
            driverNameTv.setText(tripHistory.user.getU_name());
            // The car line combines category, a localized trip word and the trip id, for example
            // "<category> (<trip> #<id>)".
            carBrandName.setText(String.format("%s (%s #%s)", tripHistory.trip.getCat_name(), Localizer.getLocalizerString("k_8_s11_trip"), tripHistory.trip.getTrip_id()));
            String dt;
            // Only round-trip outstation bookings (is_oneway "0") with an end date show a range:
            // start date, a line break, "to", then the end date. Every other case, including any
            // exception while building the range, falls back to the start date alone.
            try {
                if (tripHistory.trip.getTrip_type().equalsIgnoreCase("outstation")) {
                    if (tripHistory.trip.getIs_oneway().equalsIgnoreCase("0") && tripHistory.trip.getTrip_end_date() != null) {
                        dt = String.format("%s \n%s %s",
                                Utils.convertServerDateToAppLocalDate(tripHistory.trip.getTrip_date()),
                                Localizer.getLocalizerString("to"),
                                Utils.convertServerDateToAppLocalDate(tripHistory.trip.getTrip_end_date()));
                    } else {
                        dt = Utils.convertServerDateToAppLocalDateOnly(tripHistory.trip.getTrip_date());
                    }
                } else {
                    dt = Utils.convertServerDateToAppLocalDateOnly(tripHistory.trip.getTrip_date());
                }
            } catch (Exception e) {
                dt = Utils.convertServerDateToAppLocalDateOnly(tripHistory.trip.getTrip_date());
            }
            tripBookingDate.setText(dt);
            mDistance.setText(controller.formatDistanceWithUnit(tripHistory.trip.getTrip_distance()));

            // A promo is shown only when the code is non-null, non-blank and not the literal text
            // "null". It then displays as the code followed by the formatted discount.
            if (tripHistory.trip.getTrip_promo_code() != null && tripHistory.trip.getTrip_promo_code().trim().length() != 0 && !tripHistory.trip.getTrip_promo_code().equals("null")) {
                promoAmount.setText(String.format("%s %s", tripHistory.trip.getTrip_promo_code(), controller.formatAmountWithCurrencyUnit(tripHistory.trip.getTrip_promo_amt())));
            } else {
                promoAmount.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(0)));
            }
            // These parses throw on null or non-numeric strings, and nothing here catches that.
            Double mTripPayAmount = Double.valueOf(tripHistory.trip.getTrip_pay_amount());
            Double mTripDriverComission = Double.valueOf(tripHistory.trip.getTrip_driver_commision());
            // A negative driver commission takes the place of the pay amount and turns the total
            // red. For example, a commission of -12.5 shows -12.5 in red, while 0 or more shows
            // the trip pay amount in the default colour.
            if (mTripDriverComission < 0) {
                totalAmount.setTextColor(Color.RED);
                totalAmount.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(mTripDriverComission)));
            } else {
                totalAmount.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(mTripPayAmount)));
            }

            // The recorded actual pickup address is preferred when it is non-blank, and the booked
            // address is used otherwise. Pickup notes, when present, are prefixed with a comma and
            // a space in either case.
            if (tripHistory.trip != null && (tripHistory.trip.getActual_from_loc() != null && tripHistory.trip.getActual_from_loc().trim().length() != 0)) {
                if (tripHistory.trip.getPickup_notes() != null) {
                    pickUpAddress.setText(String.format("%s, %s", tripHistory.trip.getPickup_notes(), tripHistory.trip.getActual_from_loc()));
                } else {
                    pickUpAddress.setText(tripHistory.trip.getActual_from_loc());
                }
            } else {
                if (tripHistory.trip.getPickup_notes() != null) {
                    pickUpAddress.setText(String.format("%s, %s", tripHistory.trip.getPickup_notes(), tripHistory.trip.getTrip_from_loc()));
                } else {
                    pickUpAddress.setText(tripHistory.trip.getTrip_from_loc());
                }
            }


            /*Dropoff*/
            if (tripHistory.trip != null && (tripHistory.trip.getActual_to_locNull() != null)) {
                // The actual drop address is used whenever the null-returning getter reports one.
                // Otherwise the booked drop address is shown.
                dropAddress.setText(tripHistory.trip.getActual_to_loc());
            } else {
                dropAddress.setText(tripHistory.trip.getTrip_to_loc());
            }

            if (Utils.convertServerDateToAppLocalTime(tripHistory.trip.getTrip_pickup_time()) != null && !Utils.convertServerDateToAppLocalTimeWithMD(tripHistory.trip.getTrip_pickup_time()).equalsIgnoreCase("nul")) {
                // When the pickup time converts, it is appended after " @ " to the localized pick
                // label. Otherwise the plain label remains.
                msaTvPickup.setText(Localizer.getLocalizerString("k_20_s4_pick") + " @ " + Utils.convertServerDateToAppLocalTimeWithMD(tripHistory.trip.getTrip_pickup_time()));
            } else {
                msaTvPickup.setText(Localizer.getLocalizerString("k_20_s4_pick"));
            }

            if (Utils.convertServerDateToAppLocalTime(tripHistory.trip.getTrip_drop_time()) != null && !Utils.convertServerDateToAppLocalTimeWithMD(tripHistory.trip.getTrip_drop_time()).equalsIgnoreCase("nul")) {
                // The drop time follows the same rule as pickup: " @ " plus the converted time, or
                // the bare label.
                msaTvDrop.setText(Localizer.getLocalizerString("k_10_s8_drop") + " @ " + Utils.convertServerDateToAppLocalTimeWithMD(tripHistory.trip.getTrip_drop_time()));
            } else {
                msaTvDrop.setText(Localizer.getLocalizerString("k_10_s8_drop"));
            }

            if (tripHistory.user.hasProfileImagePath()) {
                // The stored relative image path is appended to the server's originals image
                // folder. With no path, the image view keeps its layout default.
                tripPersonImage.setImageURI("https://app.example/ver5.1/webservices/images/originals/" + tripHistory.user.getUProfileImagePath());
            }

            TextView tvPayAmountLabel = findViewById(R.id.tvPayAmountLabel);
            TextView tvPayAmount = findViewById(R.id.tvPayAmount);
            tvPayAmountLabel.setText(Localizer.getLocalizerString("k_1_s8_amount_paid"));
            // The paid amount always shows the pay amount, even when the total above shows a
            // negative commission.
            tvPayAmount.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(mTripPayAmount)));

            View mPayableAmount = findViewById(R.id.payableLayout);
            View mFareInfo = findViewById(R.id.oldFareInfo);
            // WebService.check decides which fare layout is visible. One of the payable and old
            // fare-info layouts is shown and the other is hidden.
            if (WebService.check("e1")) {
                mFareInfo.setVisibility(View.GONE);
                mPayableAmount.setVisibility(View.VISIBLE);
            } else {
                mPayableAmount.setVisibility(View.GONE);
                mFareInfo.setVisibility(View.VISIBLE);
            }

            ImageView ivFareDetails = findViewById(R.id.ivFareDetails);
            // The model is stored as the view's tag, so the click opens the fare details of the
            // model from the latest render.
            ivFareDetails.setTag(tripHistory);
            ivFareDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TripModel obj = (TripModel) v.getTag();
                    Intent intent = new Intent(TripDetailsActivity.this, FareDetailsActivity.class);
                    intent.putExtra("tripHistory", obj);
                    // NEW_TASK is added even though the start comes from an activity context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });


        }

    }

    /**
     * Recurring trips open the full passenger list page. Any other type shows a dialog with one
     * passenger's name and phone, read from the trip's customer-details JSON. Null model or null
     * trip does nothing.
     */
    private void showPassengerDetails(TripModel tripModel) {
        if (tripModel != null) {
            if (tripModel.trip != null) {
                if (tripModel.trip.getTrip_type().equalsIgnoreCase("recurring")) {
                    showPassengersPage(tripModel);
                } else {
                    Dialog dialog = new Dialog(this);
                    dialog.setCancelable(true);
                    dialog.setContentView(R.layout.someone_else_dialog);

                    ((TextView) dialog.findViewById(R.id.passengerTitle)).setText(Localizer.getLocalizerString("k_s3_passenger_details"));
                    BTextView passengerName = dialog.findViewById(R.id.passengerName);
                    BTextView passengerMobile = dialog.findViewById(R.id.passengerMobile);
                    String jsonDetails = tripModel.trip.getTrip_customer_details();
                    try {
                        // Prefixing makes a null details string parse as "null", which throws
                        // JSONException. The dialog then still opens with empty fields.
                        JSONObject jsonObject = new JSONObject("" + jsonDetails);
                        // Each key is optional, and a missing key leaves its view at the layout
                        // default.
                        if (jsonObject.has("p_name")) {
                            passengerName.setText(jsonObject.getString("p_name"));
                        }
                        if (jsonObject.has("p_phone")) {
                            passengerMobile.setText(jsonObject.getString("p_phone"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    ((BTextView) dialog.findViewById(R.id.passengerNameTv)).setText(Localizer.getLocalizerString("k_s3_passenger_name"));
                    ((BTextView) dialog.findViewById(R.id.passengerMobileTv)).setText(Localizer.getLocalizerString("k_s3_passenger_phone"));
                    ((ImageView) dialog.findViewById(R.id.close_button)).setOnClickListener(v -> dialog.dismiss());

                    ((ImageView) dialog.findViewById(R.id.ivCall)).setOnClickListener(v -> {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        // Dialling uses whatever phone text the dialog shows, which may be empty
                        // if the JSON had no phone.
                        intent.setData(Uri.parse("tel:" + passengerMobile.getText().toString()));
                        // The intent is started only when some app can handle ACTION_DIAL, so
                        // devices without a dialer do nothing on tap.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    });

                    dialog.show();
                }
            }
        }
    }

    public void showPassengersPage(TripModel tripModel) {
        Intent intent = new Intent(this, PassengersActivity.class);
        // Only the trip's member data is passed, under the "passengerData" key that
        // PassengersActivity reads.
        intent.putExtra("passengerData", tripModel.trip.getTrip_members());
        startActivity(intent);
    }

    /**
     * Sets the fixed, localized captions for pickup, drop, waiting time, promo, ride cost, tip and
     * taxes. showTripDetails calls it before filling values, so later code can overwrite the
     * pickup and drop captions.
     */
    private void setLocalizeStrings() {

        BTextView msaTvPickup, msaTvDrop;
        msaTvPickup = findViewById(R.id.msa_tv_pickup);
        msaTvDrop = findViewById(R.id.msa_tv_drop);
        BTextView wating_label, promo_label, cost_label, tip_label, tax_layou;
        wating_label = findViewById(R.id.waiting_label);
        promo_label = findViewById(R.id.promo_label);
        cost_label = findViewById(R.id.cost_label);
        tip_label = findViewById(R.id.tip_label);
        tax_layou = findViewById(R.id.tax_layout);

        msaTvPickup.setText(Localizer.getLocalizerString("k_20_s4_pick"));

        msaTvDrop.setText(Localizer.getLocalizerString("k_10_s8_drop"));

        wating_label.setText(Localizer.getLocalizerString("k_3_s11_wait_time"));

        promo_label.setText(Localizer.getLocalizerString("k_4_s11_promo"));
        cost_label.setText(Localizer.getLocalizerString("k_7_s11_ride_cost"));
        tip_label.setText(Localizer.getLocalizerString("k_16_s8_tip"));

        tax_layou.setText(Localizer.getLocalizerString("k_6_s11_taxes"));


    }

    /**
     * Fetches the trip's recorded route and draws it on the given map as a black geodesic polyline
     * with source and destination markers, then fits the camera to it. It runs only with a
     * logged-in driver. The request goes through the no-alert helper, so failures show nothing to
     * the user.
     */
    public void getTripRoute(final String tripId, final GoogleMap map) {
        if (controller != null && controller.getLoggedDriver() != null) {

            Map<String, String> obj = new HashMap<>();
            obj.put("trip_id", tripId);
            obj.put("api_key", controller.getLoggedDriver().getApiKey());
            obj.put("user_id", controller.getLoggedDriver().getDriverId());
            WebServiceUtil.excuteRequestWithNoAlert(this, obj, "https://app.example/ver5.1/webservices/1.0.9/index.php/tripdataapi/gettripdata", new WebServiceUtil.DeviceTokenServiceListener() {
                @Override
                public void onUpdateDeviceTokenOnServer(final Object object, boolean isSuccess, VolleyError error) {
                    if (isSuccess) {
                        try {
                            JSONObject res = new JSONObject(String.valueOf(object));
                            // The reply must hold a non-empty "response" array. Only its first
                            // element is used.
                            if (res.has("response") && res.get("response") instanceof JSONArray && res.getJSONArray("response").length() > 0) {
                                JSONObject data = res.getJSONArray("response").getJSONObject(0);
                                // The returned trip id must equal the requested one. A mismatched
                                // reply, or one without route data, draws nothing.
                                if (data.has("trip_id") && tripId.equals(data.getString("trip_id")) && data.has("route_data")) {
                                    // route_data is itself a JSON array encoded as a string. Each
                                    // entry carries lat and lng as strings that are parsed to
                                    // doubles.
                                    JSONArray path = new JSONArray(data.getString("route_data"));
                                    final ArrayList<LatLng> latLngs = new ArrayList<>();
                                    for (int i = 0; i < path.length(); i++) {
                                        JSONObject latLng = path.getJSONObject(i);
                                        latLngs.add(new LatLng(Double.parseDouble(latLng.getString("lat")), Double.parseDouble(latLng.getString("lng"))));
                                    }

                                    // At least two points are needed for a line, and a null map is
                                    // skipped. map.clear removes any earlier route and markers
                                    // first, so repeated calls do not stack overlays.
                                    if (latLngs.size() > 1 && map != null) {
                                        map.clear();
                                        final PolylineOptions optionsPoly = new PolylineOptions();
                                        optionsPoly.addAll(latLngs);
                                        optionsPoly.width(8);
                                        optionsPoly.color(Color.BLACK);
                                        optionsPoly.geodesic(true);
                                        optionsPoly.zIndex(4);
                                        map.addPolyline(optionsPoly);
                                        Bitmap sourceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.source11);
                                        Bitmap destinationIcon = BitmapFactory.decodeResource(getResources(), R.drawable.destination11);
                                        // The first point gets the source icon and the last point
                                        // gets the destination icon.
                                        map.addMarker(new MarkerOptions().position(latLngs.get(0)).icon(BitmapDescriptorFactory.fromBitmap(sourceIcon)));
                                        map.addMarker(new MarkerOptions().position(latLngs.get(latLngs.size() - 1)).icon(BitmapDescriptorFactory.fromBitmap(destinationIcon)));


                                        // Fit the camera to the route once the map has laid out
                                        final Handler handler = new Handler();
                                        // The camera is moved 500 ms later, with 150 px padding
                                        // around the bounds. If the map still has no size,
                                        // newLatLngBounds throws, and that exception is only
                                        // logged.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                                    builder.include((latLngs.get(0)));
                                                    for (LatLng point : latLngs) {
                                                        builder.include(point);
                                                    }
                                                    builder.include(latLngs.get(latLngs.size() - 1));
                                                    LatLngBounds bounds = builder.build();
                                                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 150);
                                                    map.moveCamera(cu);

                                                } catch (Exception e) {
                                                    Log.e(TAG, "onUpdateDeviceTokenOnServer: " + e.getMessage(), e);
                                                }
                                            }
                                        }, 500);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any JSON or parse error in the reply is logged, and the map is left
                            // unchanged.
                            Log.e(TAG, "onUpdateDeviceTokenOnServer: " + e.getMessage(), e);
                        }
                    }
                }
            });
        }
    }

}
