/*
 * Holds a driver-side trip and turns it into form parameters for trip status updates. A model is
 * filled in one of three ways: from a JSON string, from the first item of a server reply's
 * "response" array, or by copying from an existing Trip. Its public fields, such as tripStatus,
 * distances, wait times and meter data, then feed getParams. getParams also reads shared state
 * outside the model: the logged driver and stored tolls from Controller, and drop or pickup
 * addresses held statically by SingleModeActivity or SlideMainActivity. It writes tm_arr and
 * tripDistance back into the model. A static comparator orders models by trip date.
 */
package com.driver.hire_me.model;

import android.location.Location;
import android.util.Log;

import com.driver.hire_me.activities.SingleModeActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.utils.AppUtil;
import com.driver.hire_me.utils.Utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripModel implements Serializable {

    private final String TAG = TripModel.class.getSimpleName();
    public Trip trip;
    public User user;
    public Driver driver;

    public String tripId;
    public String tripStatus;
    /**
     * Defaults to empty, so getParams sends trip_reason only once a non-empty reason is set.
     */
    public String trip_reason = "";
    public String actual_pickup_lat;

    public String actual_drop_lat;
    public String actual_drop_lng;
    public String actual_pickup_lng;
    public String otp;
    public String pickup_notes;
    public String wait_duration;
    /**
     * meterNumber and meterImage are sent only as a pair; if either is null, neither is sent.
     */
    public String meterNumber = null;
    public String meterImage = null;
    /**
     * Overwritten with the current GMT time each time getParams runs with status "arrive".
     */
    public String tm_arr;
    public String tm_acc;

    public String city_id;
    /**
     * Starts at "0.0"; at completion getParams may replace it with the trip's stored distance, and
     * it always parses this value as a double, so it must stay numeric.
     */
    public String tripDistance = "0.0";
    public String tripDistanceUnit;
    public ArrayList<MyLatLng> route;
    /**
     * Sent as trip_total_time by string concatenation, so 12.0 goes out as "12.0".
     */
    public double minutes;
    public String tripCurrency;
    public String tripBaseFare;
    public String tripAmount;
    public String drop_time;
    public String pick_time;
    public String total_wait_duration;
    public String taxAmount;

    /**
     * Orders models by trip date ascending, parsing the day-month-year strings with one shared
     * formatter; both models must have a non-null trip.
     */
    public static Comparator<TripModel> comparator = new Comparator<TripModel>() {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);

        @Override
        public int compare(TripModel o1, TripModel o2) {
            return compare(o1.trip.getTrip_date(), o2.trip.getTrip_date());
        }

        public int compare(String d1, String d2) {

            try {
                // If either date fails to parse, the error is printed and 0 is returned, so
                // unparseable dates sort as equal to anything.
                return dateFormat.parse(d1).compareTo(dateFormat.parse(d2));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            return 0;
        }
    };

    public String getCity_id() {
        return city_id;
    }

    public String getWait_duration() {
        return wait_duration;
    }

    public void setWait_duration(String wait_duration) {
        this.wait_duration = wait_duration;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getActual_pickup_lat() {
        return actual_pickup_lat;
    }

    public void setActual_pickup_lat(String actual_pickup_lat) {
        this.actual_pickup_lat = actual_pickup_lat;
    }

    public String getPickup_notes() {
        return pickup_notes;
    }

    public void setPickup_notes(String pickup_notes) {
        this.pickup_notes = pickup_notes;
    }

    public String getActual_pickup_lng() {
        return actual_pickup_lng;
    }

    public void setActual_pickup_lng(String actual_pickup_lng) {
        this.actual_pickup_lng = actual_pickup_lng;
    }

    /**
     * Parses the whole string as a Trip, then reads the nested "User" object, which is required:
     * without it a JSONException is thrown. Driver is set only when "Driver" is present, non-null
     * and an object, and otherwise stays null. Unlike the Trip overload, tripId, tripStatus and
     * the other copied fields stay unset.
     */
    public static TripModel parseJson(String json) throws JSONException {
        TripModel tripModel = new TripModel();
        tripModel.trip = Trip.parseJson(json);
        JSONObject object = new JSONObject(json);
        tripModel.user = User.parseJson(object.getJSONObject("User").toString());
        if (object.has("Driver") && !object.isNull("Driver") && object.get("Driver") instanceof JSONObject) {
            tripModel.driver = Driver.parseJson(object.getJSONObject("Driver").toString());
        }
        return tripModel;
    }

    /**
     * Copies ids, status, otp, coordinates, times, fare values, user and driver out of the given
     * Trip. tripDistance keeps "0.0", and the reason, wait and meter fields keep their defaults.
     */
    public static TripModel parseJson(Trip trip) {
        TripModel tripModel = new TripModel();
        tripModel.trip = trip;
        tripModel.tripId = trip.getTrip_id();
        tripModel.tripStatus = trip.getTrip_status();
        tripModel.otp = trip.getOtp();
        tripModel.city_id = trip.getCity_id();
        tripModel.actual_drop_lat = trip.getTrip_actual_drop_lat();
        tripModel.actual_drop_lng = trip.getTrip_actual_drop_lng();
        tripModel.actual_pickup_lat = trip.getTrip_actual_pick_lat();
        tripModel.actual_pickup_lng = trip.getTrip_actual_pick_lng();
        tripModel.pick_time = trip.getTrip_pickup_time();
        tripModel.tm_arr = trip.getTmArr();
        tripModel.tm_acc = trip.getTmAcc();
        tripModel.tripCurrency = trip.getTrip_currency();
        tripModel.tripBaseFare = trip.getTrip_base_fare();
        tripModel.tripAmount = trip.getTrip_pay_amount();
        tripModel.taxAmount = trip.getTax_amt();
        tripModel.user = trip.getUser();
        tripModel.driver = trip.getDriver();
        return tripModel;
    }

    /**
     * Fills the given model in place from the first element of the "response" array. Returns true
     * once User is parsed; a Driver failure is printed and ignored, leaving driver as it was.
     * Returns false if "response" is missing, not an array or empty, or on a JSONException. In
     * that case, fields assigned before the failure (for example trip when "User" is missing) stay
     * changed.
     */
    public static boolean parseJsonWithTripModel(String response, TripModel tripModel) {
        try {
            JSONObject object = new JSONObject(response);
            if (object.has("response") && object.get("response") instanceof JSONArray
                    && object.getJSONArray("response").length() != 0) {
                object = object.getJSONArray("response").getJSONObject(0);
                tripModel.trip = Trip.parseJson(object.toString());
                tripModel.tripStatus = tripModel.trip.getTrip_status();
                tripModel.tripId = tripModel.trip.getTrip_id();
                tripModel.tm_arr = tripModel.trip.getTmArr();
                tripModel.tm_acc = tripModel.trip.getTmAcc();
                tripModel.otp = tripModel.trip.getOtp();
                tripModel.user = User.parseJson(object.getJSONObject("User").toString());
                try {
                    tripModel.driver = Driver.parseJson(object.getJSONObject("Driver").toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds the form for a status update; tripStatus must be non-null, and for "completed" or
     * "p_cancel_drop" trip and user must be too. A non-null tripIds is sent as trip_ids in place
     * of trip_id. vehicleType 2 takes addresses from SingleModeActivity, any other value from
     * SlideMainActivity. canFeeBy is used only by the two cancel statuses.
     */
    public Map<String, String> getParams(int vehicleType, String canFeeBy, String tripIds) {
        Map<String, String> params = new HashMap<>();
        params.put("trip_status", tripStatus);

        if (tripIds != null) {
            params.put("trip_ids", tripIds);
        } else {
            params.put("trip_id", tripId);
        }

        if (trip_reason != null && trip_reason.length() > 0)
            params.put("trip_reason", trip_reason);

        // The arrival time is also stored in preferences through Controller, and each call makes a
        // fresh timestamp.
        if (tripStatus.equalsIgnoreCase("arrive")) {
            tm_arr = AppUtil.getCurrentDateInGMTZeroInServerFormat();
            Controller.getInstance().pref.setTM_ArriveTime(tm_arr);
            params.put("tm_arr", tm_arr);
        }

        if (tripStatus.equalsIgnoreCase("p_cancel_pickup")) {
            params.put("is_cancelled", "1");
            params.put("trip_cancel", "Pick");
            params.put("can_fee_by", canFeeBy);
        }

        // Overwrites the trip_status put above with "completed" while the field stays
        // "p_cancel_drop". The completion block below still runs, but the trip_to_loc block, which
        // tests for "completed" only, does not.
        if (tripStatus.equalsIgnoreCase("p_cancel_drop")) {
            params.put("trip_status", "completed");
            params.put("trip_cancel", "Drop");
            params.put("can_fee_by", canFeeBy);
        }

        if (tripStatus.equals("completed") || tripStatus.equals("p_cancel_drop")) {

            // Distance, wait, time and toll values are sent only for trips that are neither shared
            // nor delivery; getIs_share and getIs_delivery must return non-null values here.
            if (!trip.getIs_share().equalsIgnoreCase("1") && !trip.getIs_delivery().equalsIgnoreCase("1")) {

                try {
                    // Example: tripDistance "0.0" with actual pickup and drop points set and apart
                    // is replaced by trip.getTrip_distance(), say "4.2". A blank result, null or
                    // the text "null" sets it back to "0.0". If either point is missing or they
                    // coincide, it stays "0.0". Any exception is logged and tripDistance keeps its
                    // value.
                    if (Double.parseDouble(tripDistance) == 0) {
                        Location source = null, destination = null;

                        if (trip.getTrip_actual_pick_lat() != null && trip.getTrip_actual_pick_lng() != null) {
                            source = Utils.setLocationData(trip.getTrip_actual_pick_lat(), trip.getTrip_actual_pick_lng(), 0);
                        }

                        if (actual_drop_lat != null && actual_drop_lng != null) {
                            destination = Utils.setLocationData(actual_drop_lat, actual_drop_lng, 0);
                        }
                        if (source != null && destination != null && source.distanceTo(destination) != 0) {
                            tripDistance = trip.getTrip_distance();

                            if (tripDistance == null || tripDistance.isEmpty() || tripDistance.equalsIgnoreCase("null")) {
                                tripDistance = "0.0";
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getParams: " + e.getMessage(), e);
                }

                // This parse is outside the try above, so a non-numeric tripDistance throws out of
                // getParams here.
                params.put("trip_distance", Controller.getInstance().formatDistanceValueForServer(Double.parseDouble(tripDistance)));
                params.put("trip_dunit", tripDistanceUnit);
                params.put("wait_duration", "" + wait_duration);
                params.put("trip_wait_time", "" + total_wait_duration);
                params.put("trip_total_time", "" + minutes);

                // Sums toll_amount over every stored toll entry and skips missing or null amounts:
                // amounts 2.5 and 1 give 3.5. A JSONException stops the loop but keeps the partial
                // sum. When the stored array is empty, no toll field is sent.
                JSONArray jsonTollNew = Controller.getInstance().pref.getTollJson();
                if (jsonTollNew.length() > 0) {
                    double totalTollAmount = 0;

                    try {
                        for (int i = 0; i < jsonTollNew.length(); i++) {
                            JSONObject jsonObject = jsonTollNew.getJSONObject(i);

                            if (jsonObject.has("toll_amount") && !jsonObject.isNull("toll_amount")) {
                                totalTollAmount += jsonObject.getDouble("toll_amount");
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "getParams: " + e.getMessage(), e);
                    }

                    params.put("toll_charges", Controller.getInstance().formatAmountValueForServer(totalTollAmount));
                    params.put("toll_json", "" + jsonTollNew);
                }
            }

            // Sent for every completion, shared and delivery trips included: drop time and
            // coordinates, user and driver flags, the end-meter pair and the actual drop address.
            params.put("trip_drop_time", "" + drop_time);
            params.put("trip_actual_drop_lat", "" + actual_drop_lat);
            params.put("trip_actual_drop_lng", "" + actual_drop_lng);
            params.put("is_u_new", user.getIsNew());

            // getLoggedDriver must return a driver here, or the flag lookups throw.
            Driver loggedDriver = Controller.getInstance().getLoggedDriver();
            params.put("is_d_new", loggedDriver.getIsNew());
            params.put("is_d_rew", loggedDriver.getIsReward());
            params.put("d_tp_trip", loggedDriver.getTpTrip());
            params.put("is_subscribed", loggedDriver.getIsSubscribed());

            if (meterNumber != null && meterImage != null) {
                params.put("er_meter", meterNumber);
                params.put("er_meter_image", meterImage);
            }
            if (vehicleType == 2)
                params.put("actual_to_loc", SingleModeActivity.dropAddress);
            else
                params.put("actual_to_loc", SlideMainActivity.dropAddress);

        }

        // trip_to_loc goes out only for plain "completed" and only when getTrip_to_locNull is
        // non-null.
        if (tripStatus.equals("completed") && trip.getTrip_to_locNull() != null) {
            if (vehicleType == 2)
                params.put("trip_to_loc", SingleModeActivity.dropAddress);
            else
                params.put("trip_to_loc", SlideMainActivity.dropAddress);

        }

        // At trip start the meter pair is sent as sr_ fields, where completion uses er_ fields;
        // otp is added only when set.
        if (tripStatus.equals("begin")) {
            params.put("trip_pickup_time", pick_time);
            params.put("trip_actual_pick_lat", actual_pickup_lat);
            params.put("trip_actual_pick_lng", actual_pickup_lng);
            if (otp != null)
                params.put("otp", otp);

            if (vehicleType == 2) {
                params.put("actual_from_loc", SingleModeActivity.pickupAddress);
            } else {
                params.put("actual_from_loc", SlideMainActivity.pickupAddress);
            }

            if (meterNumber != null && meterImage != null) {
                params.put("sr_meter", meterNumber);
                params.put("sr_meter_image", meterImage);
            }
        }

        // Only the non-null entries are returned: Volley refuses a form with a null value (for
        // example can_fee_by or trip_dunit when unset), so the whole update would fail.
        Map<String, String> newParam = new HashMap<>();

        for (String key : params.keySet()) {
            if (!Utils.isNull(params.get(key))) {
                newParam.put(key, params.get(key));
            }
        }

        return newParam;
    }

    public Map<String, String> getUpdateParams() {
        Map<String, String> params = new HashMap<>();
        params.put("trip_status", tripStatus);
        params.put("trip_id", tripId);
        return params;
    }

    public Map<String, String> getParamsforGetTrip() {
        Map<String, String> params = new HashMap<>();
        params.put("trip_id", tripId);
        return params;
    }

    @Override
    public String toString() {
        // Each call also writes the string to the debug log.
        String s = "  " + tripStatus + " " + tripId;
        Log.d("TripModel", s);
        return s;
    }
}
