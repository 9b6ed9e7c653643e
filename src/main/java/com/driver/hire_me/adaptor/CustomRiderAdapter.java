/*
 * Shows a driver's trip history as list rows and, on tap, either a delivery detail screen or a
 * full-screen trip detail dialog. getView binds each TripModel from the shared list into a reused
 * row holder and tags the row with its model, so the one onClickListener can read the model back
 * from the tapped view. The click path builds the dialog, fills its captions through
 * setLocalizeStrings, then fills amounts, addresses, times and ratings. The passenger, fare-detail
 * and dial actions branch off from that dialog. clear, addTrips and getHasMore support paged
 * loading with the page size from getDataLimit.
 */
package com.driver.hire_me.adaptor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.FareDetailsActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.grepixutils.WebService;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.modules.deliveryModule.DeliveryDetailsActivity;
import com.driver.hire_me.modules.recurringModule.PassengersActivity;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * List adapter whose rows and detail dialog both read the same list of trips; the constructor
 * stores the caller's list instance, so clear and addTrips change that caller's list too.
 */
public class CustomRiderAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Backing list for every position-based call; clear and addTrips change it in place and then
     * call notifyDataSetChanged so the list view redraws.
     */
    private final ArrayList<TripModel> tripHistories;

    /**
     * Applied in MyViewHolder to the time, pickup and drop text of each newly inflated row.
     */
    private final Typeface typeface;
    /**
     * Formats currency amounts and distances shown in the detail dialog.
     */
    private final Controller controller;

    public CustomRiderAdapter(Activity activity, ArrayList<TripModel> tripHistories,
                              Typeface typeface) {
        this.activity = activity;
        this.tripHistories = tripHistories;
        this.typeface = typeface;
        // The application object must be a Controller, otherwise this cast throws
        // ClassCastException as soon as the adapter is created.
        this.controller = (Controller) activity.getApplication();
    }

    /**
     * Opens passenger info for a trip: recurring trips go to a separate screen with the member
     * list, any other type gets a small dialog with name and phone read from the trip's
     * customer-details JSON. Nothing happens when the model or its trip is null.
     */
    private void showPassengerDetails(TripModel tripModel) {
        if (tripModel != null && tripModel.trip != null) {
            if (tripModel.trip.getTrip_type().equalsIgnoreCase("recurring")) {
                showPassengersPage(tripModel);
            } else {
                Dialog passengerDialog = new Dialog(activity);
                passengerDialog.setCancelable(true);
                passengerDialog.setContentView(R.layout.someone_else_dialog);

                TextView tvTitle = passengerDialog.findViewById(R.id.passengerTitle);
                tvTitle.setText(Localizer.getLocalizerString("k_s3_passenger_details"));

                BTextView tvPassengerName = passengerDialog.findViewById(R.id.passengerName);
                BTextView tvPassengerMobile = passengerDialog.findViewById(R.id.passengerMobile);

                String tripCustomerDetails = tripModel.trip.getTrip_customer_details();
                try {
                    // Concatenating with an empty string turns a null details value into the text
                    // "null", which does not parse as a JSON object, so the JSONException branch
                    // runs instead of a NullPointerException. Only the keys p_name and p_phone are
                    // read; a missing key leaves that field as the layout defines it.
                    JSONObject jsonObject = new JSONObject("" + tripCustomerDetails);
                    if (jsonObject.has("p_name"))
                        tvPassengerName.setText(jsonObject.getString("p_name"));
                    if (jsonObject.has("p_phone"))
                        tvPassengerMobile.setText(jsonObject.getString("p_phone"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                BTextView tvPassengerNameLabel = passengerDialog.findViewById(R.id.passengerNameTv);
                tvPassengerNameLabel.setText(Localizer.getLocalizerString("k_s3_passenger_name"));
                BTextView tvPassengerMobileLabel = passengerDialog.findViewById(R.id.passengerMobileTv);
                tvPassengerMobileLabel.setText(Localizer.getLocalizerString("k_s3_passenger_phone"));

                ImageView closeButton = passengerDialog.findViewById(R.id.close_button);
                closeButton.setOnClickListener(v -> passengerDialog.dismiss());

                ImageView callButton = passengerDialog.findViewById(R.id.ivCall);
                // Dials whatever number the mobile field shows at tap time, so an empty field
                // gives a bare "tel:" URI. The dial screen is started only when some app resolves
                // ACTION_DIAL, which avoids ActivityNotFoundException on devices without a dialer.
                callButton.setOnClickListener(v -> {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + tvPassengerMobile.getText().toString()));
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                    }
                });
                passengerDialog.show();
            }
        }
    }

    /**
     * Passes the trip's member data to PassengersActivity under the extra key "passengerData"; the
     * trip must be non-null here, which showPassengerDetails checks before calling.
     */
    public void showPassengersPage(TripModel tripModel) {
        Intent passengerIntent = new Intent(activity, PassengersActivity.class);
        passengerIntent.putExtra("passengerData", tripModel.trip.getTrip_members());
        passengerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(passengerIntent);
    }

    @Override
    public int getCount() {
        return tripHistories.size();
    }

    @Override
    public TripModel getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the backing list.
        return tripHistories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order rather than trip identity.
        return position;
    }

    /**
     * Shared by every row: the tapped row carries its TripModel as its tag, set in getView.
     * Delivery trips (is_delivery "1") open DeliveryDetailsActivity with both the model and its
     * trip; every other trip fills and shows the trip_details dialog.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TripModel tripHistory = (TripModel) v.getTag();
            if (tripHistory != null && tripHistory.trip != null) {
                if (tripHistory.trip.getIs_delivery().equalsIgnoreCase("1")) {
                    Intent intent = new Intent(activity, DeliveryDetailsActivity.class);
                    intent.putExtra("tripModel", tripHistory);
                    intent.putExtra("trip", tripHistory.trip);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } else {
                    // Stops a second tap from stacking another dialog while the one held in the
                    // dialog field is still visible.
                    if (dialog != null && dialog.isShowing()) {
                        return;
                    }
                    dialog = new Dialog(activity);
                    // The title feature has to be requested before setContentView, because Android
                    // throws when window features are requested after content has been added.
                    Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.trip_details);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    // Width and height are 90% of the display, for example 972 by 2088 on a 1080
                    // by 2320 screen; the window is then set to MATCH_PARENT in both directions
                    // just below, and that later setLayout call is the size that stays in effect.
                    int width = (int) ((activity.getResources().getDisplayMetrics().widthPixels) * 0.9);
                    int height = (int) ((activity.getResources().getDisplayMetrics().heightPixels) * 0.9);
                    dialog.getWindow().setLayout(width, height);

                    Window window = dialog.getWindow();
                    window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    window.setGravity(Gravity.CENTER);

                    // Sets the fixed captions first; the pickup and drop captions are overwritten
                    // further down once their times are known.
                    setLocalizeStrings(dialog);

                    BTextView msa_tv_pickup = dialog.findViewById(R.id.msa_tv_pickup);
                    BTextView msa_tv_drop = dialog.findViewById(R.id.msa_tv_drop);
                    BTextView passengerDetails = dialog.findViewById(R.id.passenger_details);
                    SimpleDraweeView driverProfile = dialog.findViewById(R.id.driver_profile);
                    TextView tvPromoAmount = dialog.findViewById(R.id.promo_amount);
                    TextView tvAverageRating = dialog.findViewById(R.id.user_average_rating);
                    TextView tvUserName = dialog.findViewById(R.id.user_name);
                    TextView tvVehicleNumber = dialog.findViewById(R.id.car_name);
                    RatingBar ratingBar = dialog.findViewById(R.id.ratingBar1);
                    TextView tvTripDate = dialog.findViewById(R.id.detaildate);
                    TextView tvTripStatus = dialog.findViewById(R.id.tripStatus);

                    Log.e("tripStatus", tripHistory.tripStatus + "");

                    // The passenger button shows when either the customer-details JSON or the
                    // member list is present; showPassengerDetails later picks between them by
                    // trip type.
                    if (tripHistory.trip.getTrip_customer_details() != null || (tripHistory.trip.getTrip_members() != null)) {
                        passengerDetails.setVisibility(View.VISIBLE);
                        passengerDetails.setText(Localizer.getLocalizerString("k_s3_passenger_details"));
                    } else {
                        passengerDetails.setVisibility(View.GONE);
                    }

                    passengerDetails.setOnClickListener(view -> showPassengerDetails(tripHistory));

                    TextView tvPickupAddress = dialog.findViewById(R.id.detailpickup1);
                    TextView tvDropAddress = dialog.findViewById(R.id.detaildrop1);
                    TextView tvTotalAmount = dialog.findViewById(R.id.total_amount);
                    TextView tvTripDistance = dialog.findViewById(R.id.distance);
                    TextView tvTripTip = dialog.findViewById(R.id.tip);
                    ImageView ivClose = dialog.findViewById(R.id.close);
                    TextView tvTax = dialog.findViewById(R.id.tax_amount1);
                    View layoutTax = dialog.findViewById(R.id.layoutTax);

                    tvTripStatus.setText(Utils.getTextForStatus(tripHistory.trip.getTrip_status(), tripHistory.trip.getTrip_pay_status()));
                    tvTripStatus.setTextColor(Utils.getTextColorForStatus(tripHistory.trip.getTrip_status(), activity));

                    // Cancelled trips show no distance, so both the distance text and its divider
                    // line are hidden.
                    if (Utils.isTripCancelled(tripHistory.trip.getTrip_status())) {
                        tvTripDistance.setVisibility(View.GONE);
                        dialog.findViewById(R.id.disLine).setVisibility((View.GONE));
                    }

                    // Shows the tax only when it parses to a positive number; zero or negative
                    // values show a formatted zero, and null or non-numeric text reaches the catch
                    // branch, which shows the same zero.
                    try {
                        Double tamt = Double.parseDouble(tripHistory.trip.getTrip_tax_amt());
                        if (tamt > 0) {
                            tvTax.setText(controller.formatAmountWithCurrencyUnit(tripHistory.trip.getTrip_tax_amt()));
                        } else {
                            tvTax.setText(controller.formatAmountWithCurrencyUnit("0"));
                        }
                    } catch (Exception e) {
                        tvTax.setText(controller.formatAmountWithCurrencyUnit("0"));
                    }

                    View viewDrop = dialog.findViewById(R.id.lin);
                    View layoutDrop = dialog.findViewById(R.id.droplay);
                    // Utils.isDropAvailable decides whether the drop address row and its
                    // connecting line appear at all.
                    if (Utils.isDropAvailable(tripHistory)) {
                        viewDrop.setVisibility(View.VISIBLE);
                        layoutDrop.setVisibility(View.VISIBLE);
                    } else {
                        viewDrop.setVisibility(View.GONE);
                        layoutDrop.setVisibility(View.GONE);
                    }

                    TextView tvTollChargeLabel = dialog.findViewById(R.id.toll_label);
                    TextView tvTollCharges = dialog.findViewById(R.id.toll);

                    // The tip string must parse as a float, since this parse has no catch around
                    // it.
                    float tip = Float.parseFloat(tripHistory.trip.getTrip_tip());
                    tvTripTip.setText(controller.formatAmountWithCurrencyUnit(tip));
                    tvTollChargeLabel.setText(Localizer.getLocalizerString("k_4_s11_toll_chrg"));
                    tvTollCharges.setText(controller.formatAmountWithCurrencyUnit(tripHistory.trip.getToll_charges()));

                    TextView tvSeats = dialog.findViewById(R.id.tvSeats);
                    View layoutSeats = dialog.findViewById(R.id.layoutSeats);

                    // The seat count shows only for shared rides, where is_share is "1".
                    if (tripHistory.trip.getIs_share().equalsIgnoreCase("1")) {
                        tvSeats.setText(String.format("%s", tripHistory.trip.getSeats()));
                        layoutSeats.setVisibility(View.VISIBLE);
                    } else {
                        layoutSeats.setVisibility(View.GONE);
                    }

                    TextView tvServiceName = dialog.findViewById(R.id.tvTripHistoryServiceName);
                    tvServiceName.setText(tripHistory.trip.getCat_name());

                    // Service title cases, checked in this order: outstation gives "type (single
                    // or round trip) - category", with is_oneway "1" meaning single; rental gives
                    // "type (package) - category"; any non-shared trip gives "type - category"; a
                    // shared trip with a master trip id gives "pool request - category (id label
                    // #id)"; any other shared trip gives "pool request - category".
                    if (tripHistory.trip.getTrip_type().equalsIgnoreCase("outstation")) {
                        tvServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tripHistory.trip.getTrip_type()), tripHistory.trip.getIs_oneway().equalsIgnoreCase("1") ? Localizer.getLocalizerString("k_1_s40_sngl_trp") : Localizer.getLocalizerString("k_1_s40_rnd_trp"), tripHistory.trip.getCat_name()));
                    } else if (tripHistory.trip.getTrip_type().equalsIgnoreCase("rental")) {
                        tvServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tripHistory.trip.getTrip_type()), tripHistory.trip.getPkg_cat_name(), tripHistory.trip.getCat_name()));
                    } else if (!tripHistory.trip.getIs_share().equalsIgnoreCase("1")) {
                        tvServiceName.setText(String.format("%s - %s", Utils.getTextForTripType(tripHistory.trip.getTrip_type()), tripHistory.trip.getCat_name()));
                    } else if (tripHistory.trip.getM_trip_idNull() != null) {
                        tvServiceName.setText(String.format("%s - %s (%s #%s)", Localizer.getLocalizerString("k_r25_s3_pool_rqst"), tripHistory.trip.getCat_name(), Localizer.getLocalizerString("k_27_s40_id"), tripHistory.trip.getM_trip_id()));
                    } else {
                        tvServiceName.setText(String.format("%s - %s", Localizer.getLocalizerString("k_r25_s3_pool_rqst"), tripHistory.trip.getCat_name()));
                    }

                    TextView tvWaitingTime = dialog.findViewById(R.id.tvWaitingTime);
                    String waitingDuration = tripHistory.trip.getWait_duration();
                    // Wait charges fall back to "0" when the trip has no extra-charges object.
                    String waitCharges = tripHistory.trip.getExtraCharges() != null ? tripHistory.trip.getExtraCharges().getWaitCharges() : "0";
                    // Null, empty or the literal text "null" all show zero minutes with a zero
                    // charge. Any other duration must be a decimal integer: "3" with charges "15"
                    // shows 3, the plural minutes label, a slash and the formatted 15, while "1"
                    // uses the singular label.
                    if (waitingDuration == null || waitingDuration.equals("") || waitingDuration.equalsIgnoreCase("null")) {
                        tvWaitingTime.setText(String.format(Locale.getDefault(), "%d%s/%s", 0, Localizer.getLocalizerString("k_17_s4_min"), controller.formatAmountWithCurrencyUnit("0")));
                    } else {
                        tvWaitingTime.setText(String.format(Locale.getDefault(), "%d%s/%s", Integer.parseInt(waitingDuration), (Integer.parseInt(waitingDuration) > 1) ? Localizer.getLocalizerString("k_17_s4_mins") : Localizer.getLocalizerString("k_17_s4_min"), controller.formatAmountWithCurrencyUnit(waitCharges)));
                    }

                    ivClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closing leaves the old instance in the dialog field; since it is no
                            // longer showing, the next row tap builds a fresh dialog.
                            dialog.cancel();
                        }

                    });

                    // The rating string is parsed twice, once for the text and once for the bar;
                    // the "##.#" pattern keeps at most one decimal and drops a trailing zero, so
                    // 4.0 shows as "4" and 3.76 as "3.8".
                    float rating = Float.parseFloat(tripHistory.user.getRating());
                    DecimalFormat df = new DecimalFormat("##.#");
                    tvAverageRating.setText(df.format(rating));
                    ratingBar.setRating(Float.parseFloat(tripHistory.user.getRating()));
                    tvUserName.setText(tripHistory.user.getU_name());
                    // Shows the category followed by the localized trip label and the trip id, in
                    // the form "category (label #id)".
                    tvVehicleNumber.setText(String.format("%s (%s #%s)", tripHistory.trip.getCat_name(), Localizer.getLocalizerString("k_8_s11_trip"), tripHistory.trip.getTrip_id()));

                    String tripDate;
                    try {
                        // A round-trip outstation trip with an end date shows the start date, a
                        // line break, the localized "to" and the end date; any other trip, or any
                        // exception during conversion, shows the start date through the date-only
                        // converter.
                        if (tripHistory.trip.getTrip_type().equalsIgnoreCase("outstation") && tripHistory.trip.getIs_oneway().equalsIgnoreCase("0") && tripHistory.trip.getTrip_end_date() != null) {
                            tripDate = String.format("%s \n%s %s", Utils.convertServerDateToAppLocalDate(tripHistory.trip.getTrip_date()), Localizer.getLocalizerString("to"), Utils.convertServerDateToAppLocalDate(tripHistory.trip.getTrip_end_date()));
                        } else {
                            tripDate = Utils.convertServerDateToAppLocalDateOnly(tripHistory.trip.getTrip_date());
                        }
                    } catch (Exception e) {
                        tripDate = Utils.convertServerDateToAppLocalDateOnly(tripHistory.trip.getTrip_date());
                    }
                    tvTripDate.setText(tripDate);

                    tvTripDistance.setText(controller.formatDistanceWithUnit(tripHistory.trip.getTrip_distance()));


                    // A promo code that is null, blank or the literal "null" shows a formatted
                    // zero; otherwise the code is followed by the formatted promo amount.
                    if (tripHistory.trip.getTrip_promo_code() == null || tripHistory.trip.getTrip_promo_code().trim().length() == 0 || tripHistory.trip.getTrip_promo_code().equals("null")) {
                        tvPromoAmount.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(0)));
                    } else {
                        tvPromoAmount.setText(String.format("%s %s", tripHistory.trip.getTrip_promo_code(), controller.formatAmountWithCurrencyUnit(tripHistory.trip.getTrip_promo_amt())));
                    }


                    // Both strings must parse as doubles. A negative driver commission is shown in
                    // red in place of the pay amount, so commission "-12.5" shows a red formatted
                    // -12.5; a zero or positive commission shows the pay amount instead.
                    Double tripAmount = Double.valueOf(tripHistory.trip.getTrip_pay_amount());
                    Double yourEarning = Double.valueOf(tripHistory.trip.getTrip_driver_commision());
                    if (yourEarning < 0) {
                        tvTotalAmount.setTextColor(Color.RED);
                        tvTotalAmount.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(yourEarning)));
                    } else {
                        tvTotalAmount.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(tripAmount)));
                    }

                    // Pickup uses the actual pickup location when it is non-blank, otherwise the
                    // planned one, and in both cases puts the pickup notes in front, separated by
                    // a comma, when notes exist.
                    if (tripHistory.trip != null && tripHistory.trip.getActual_from_loc() != null && tripHistory.trip.getActual_from_loc().trim().length() != 0) {
                        if (tripHistory.trip.getPickup_notes() != null) {
                            tvPickupAddress.setText(String.format("%s, %s", tripHistory.trip.getPickup_notes(), tripHistory.trip.getActual_from_loc()));
                        } else {
                            tvPickupAddress.setText(tripHistory.trip.getActual_from_loc());
                        }
                    } else {
                        if (tripHistory.trip.getPickup_notes() != null) {
                            tvPickupAddress.setText(String.format("%s, %s", tripHistory.trip.getPickup_notes(), tripHistory.trip.getTrip_from_loc()));
                        } else {
                            tvPickupAddress.setText(tripHistory.trip.getTrip_from_loc());
                        }
                    }
                    // Drop uses the actual drop location whenever the null-aware getter returns a
                    // value, otherwise the planned drop location.
                    if (tripHistory.trip != null && tripHistory.trip.getActual_to_locNull() != null) {
                        tvDropAddress.setText(tripHistory.trip.getActual_to_loc());
                    } else {
                        tvDropAddress.setText(tripHistory.trip.getTrip_to_loc());
                    }

                    // The pickup caption gets an "@ time" suffix when the pickup time converts to
                    // a value; otherwise only the localized caption stays. The drop caption below
                    // follows the same rule with the drop time.
                    if (Utils.convertServerDateToAppLocalTime(tripHistory.trip.getTrip_pickup_time()) != null && !Utils.convertServerDateToAppLocalTimeWithMD(tripHistory.trip.getTrip_pickup_time()).equalsIgnoreCase("nul")) {
                        msa_tv_pickup.setText(Localizer.getLocalizerString("k_20_s4_pick") + " @ " + Utils.convertServerDateToAppLocalTimeWithMD(tripHistory.trip.getTrip_pickup_time()));
                    } else {
                        msa_tv_pickup.setText(Localizer.getLocalizerString("k_20_s4_pick"));
                    }

                    if (Utils.convertServerDateToAppLocalTime(tripHistory.trip.getTrip_drop_time()) != null && !Utils.convertServerDateToAppLocalTimeWithMD(tripHistory.trip.getTrip_drop_time()).equalsIgnoreCase("nul")) {
                        msa_tv_drop.setText(Localizer.getLocalizerString("k_10_s8_drop") + " @ " + Utils.convertServerDateToAppLocalTimeWithMD(tripHistory.trip.getTrip_drop_time()));
                    } else {
                        msa_tv_drop.setText(Localizer.getLocalizerString("k_10_s8_drop"));
                    }

                    // The profile image is loaded only when hasProfileImagePath() returns
                    // true, by joining a fixed image base with the stored path.
                    if (tripHistory.user.hasProfileImagePath()) {
                        driverProfile.setImageURI("https://app-host.example/ver5.1/webservices/images/originals/" + tripHistory.user.getUProfileImagePath());
                    }

                    // The paid amount repeats the pay amount parsed above, whatever the total
                    // shows in the negative-commission case.
                    TextView tvPayAmountLabel = dialog.findViewById(R.id.tvPayAmountLabel);
                    TextView tvPayAmount = dialog.findViewById(R.id.tvPayAmount);
                    tvPayAmountLabel.setText(Localizer.getLocalizerString("k_1_s8_amount_paid"));
                    tvPayAmount.setText(controller.formatAmountWithCurrencyUnit(String.valueOf(tripAmount)));

                    View layoutPayAmount = dialog.findViewById(R.id.payableLayout);
                    View fareDetailsTitle = dialog.findViewById(R.id.oldFareInfo);
                    // When this check passes, the payable-amount row is shown and the older fare
                    // title hidden; otherwise the reverse.
                    if (WebService.check("e1")) {
                        fareDetailsTitle.setVisibility(View.GONE);
                        layoutPayAmount.setVisibility(View.VISIBLE);
                    } else {
                        layoutPayAmount.setVisibility(View.GONE);
                        fareDetailsTitle.setVisibility(View.VISIBLE);
                    }


                    ImageView ivFareDetails = dialog.findViewById(R.id.ivFareDetails);
                    // The trip travels through the icon's tag, so the listener reads back the same
                    // model this dialog was built from and passes it to FareDetailsActivity as
                    // "tripHistory".
                    ivFareDetails.setTag(tripHistory);
                    ivFareDetails.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TripModel tHistory = (TripModel) view.getTag();
                            Intent intent = new Intent(activity, FareDetailsActivity.class);
                            intent.putExtra("tripHistory", tHistory);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    });
                    dialog.show();
                }
            }
        }
    };
    /**
     * Holds the most recent detail dialog so the click listener can tell whether one is already
     * showing; it is only ever replaced by the next new dialog, never reset.
     */
    Dialog dialog;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final MyViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.reviewlist, parent, false);

            holder = new MyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }

        // This clickable container gets the current trip as its tag and the shared listener at the
        // end of this method.
        RelativeLayout relativeLayout = convertView.findViewById(R.id.revi);

        TripModel tHistory = getItem(position);

        // Same pickup rule as in the dialog: non-blank actual pickup first, then the planned one,
        // each prefixed by pickup notes when present.
        if (tHistory != null && tHistory.trip != null && tHistory.trip.getActual_from_loc() != null && tHistory.trip.getActual_from_loc().trim().length() != 0) {
            if (tHistory.trip.getPickup_notes() != null) {
                holder.tvPickUpLoc.setText(String.format("%s, %s", tHistory.trip.getPickup_notes(), tHistory.trip.getActual_from_loc()));
            } else {
                holder.tvPickUpLoc.setText(tHistory.trip.getActual_from_loc());
            }
        } else {
            if (tHistory != null && tHistory.trip.getPickup_notes() != null) {
                holder.tvPickUpLoc.setText(String.format("%s, %s", tHistory.trip.getPickup_notes(), tHistory.trip.getTrip_from_loc()));
            } else {
                holder.tvPickUpLoc.setText(tHistory.trip.getTrip_from_loc());
            }
        }

        // Here the actual drop location must be non-blank, not merely non-null as in the dialog,
        // before it replaces the planned one.
        if (tHistory.trip != null && tHistory.trip.getActual_to_loc() != null && tHistory.trip.getActual_to_loc().trim().length() != 0) {
            holder.tvDropLoc.setText(tHistory.trip.getActual_to_loc());
        } else {
            holder.tvDropLoc.setText(tHistory.trip.getTrip_to_loc());
        }

        // This value is replaced below by the outstation-aware date; unlike the dialog, the row
        // uses convertServerDateToAppLocalDate rather than the date-only converter in every
        // branch.
        String tripDate = Utils.convertServerDateToAppLocalDate(tHistory.trip.getTrip_date());
        holder.tvTime.setText(tripDate);

        if (Utils.isDropAvailable(tHistory)) {
            holder.lin.setVisibility(View.VISIBLE);
            holder.droplay.setVisibility(View.VISIBLE);
        } else {
            holder.lin.setVisibility(View.GONE);
            holder.droplay.setVisibility(View.GONE);
        }

        if (tHistory.trip.getIs_share().equalsIgnoreCase("1")) {
            holder.tvSeats.setText(String.format("%s", tHistory.trip.getSeats()));
            holder.layoutSeats.setVisibility(View.VISIBLE);
        } else {
            holder.layoutSeats.setVisibility(View.GONE);
        }

        holder.tvTripHistoryServiceName.setText(tHistory.trip.getCat_name());

        // The row title follows the same case order as the dialog title.
        if (tHistory.trip.getTrip_type().equalsIgnoreCase("outstation")) {
            holder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tHistory.trip.getTrip_type()), tHistory.trip.getIs_oneway().equalsIgnoreCase("1") ? Localizer.getLocalizerString("k_1_s40_sngl_trp") : Localizer.getLocalizerString("k_1_s40_rnd_trp"), tHistory.trip.getCat_name()));
        } else if (tHistory.trip.getTrip_type().equalsIgnoreCase("rental")) {
            holder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tHistory.trip.getTrip_type()), tHistory.trip.getPkg_cat_name(), tHistory.trip.getCat_name()));
        } else if (!tHistory.trip.getIs_share().equalsIgnoreCase("1")) {
            holder.tvTripHistoryServiceName.setText(String.format("%s - %s", Utils.getTextForTripType(tHistory.trip.getTrip_type()), tHistory.trip.getCat_name()));
        } else if (tHistory.trip.getM_trip_idNull() != null) {
            holder.tvTripHistoryServiceName.setText(String.format("%s - %s (%s #%s)", Localizer.getLocalizerString("k_r25_s3_pool_rqst"), tHistory.trip.getCat_name(), Localizer.getLocalizerString("k_27_s40_id"), tHistory.trip.getM_trip_id()));
        } else {
            holder.tvTripHistoryServiceName.setText(String.format("%s - %s", Localizer.getLocalizerString("k_r25_s3_pool_rqst"), tHistory.trip.getCat_name()));
        }

        try {
            if (tHistory.trip.getTrip_type().equalsIgnoreCase("outstation") && tHistory.trip.getIs_oneway().equalsIgnoreCase("0") && tHistory.trip.getTrip_end_date() != null) {
                tripDate = String.format("%s \n%s %s", Utils.convertServerDateToAppLocalDate(tHistory.trip.getTrip_date()), Localizer.getLocalizerString("to"), Utils.convertServerDateToAppLocalDate(tHistory.trip.getTrip_end_date()));
            } else {
                tripDate = Utils.convertServerDateToAppLocalDate(tHistory.trip.getTrip_date());
            }
        } catch (Exception e) {
            tripDate = Utils.convertServerDateToAppLocalDate(tHistory.trip.getTrip_date());
        }
        holder.tvTime.setText(tripDate);

        holder.tripStatus.setText(Utils.getTextForStatus(tHistory.trip.getTrip_status(), tHistory.trip.getTrip_pay_status()));
        holder.tripStatus.setTextColor(Utils.getTextColorForStatus(tHistory.trip.getTrip_status(), activity));

        // Setting the tag on every bind keeps a recycled row pointing at the trip it now shows,
        // not the one it showed before.
        relativeLayout.setTag(tHistory);
        relativeLayout.setOnClickListener(onClickListener);
        return convertView;
    }

    /**
     * Fills the fixed captions of the trip_details dialog; it runs before values are bound, and
     * the pickup and drop captions are later replaced when times exist.
     */
    private void setLocalizeStrings(Dialog dialog) {
        BTextView msa_tv_pickup = dialog.findViewById(R.id.msa_tv_pickup);
        BTextView msa_tv_drop = dialog.findViewById(R.id.msa_tv_drop);
        BTextView tvWaitingLabel = dialog.findViewById(R.id.waiting_label);
        BTextView tvPromoLabel = dialog.findViewById(R.id.promo_label);
        BTextView tvCostLabel = dialog.findViewById(R.id.cost_label);
        BTextView tvTipLabel = dialog.findViewById(R.id.tip_label);
        BTextView tvTaxLabel = dialog.findViewById(R.id.tax_layout);

        msa_tv_pickup.setText(Localizer.getLocalizerString("k_20_s4_pick"));
        msa_tv_drop.setText(Localizer.getLocalizerString("k_10_s8_drop"));
        tvWaitingLabel.setText(Localizer.getLocalizerString("k_3_s11_wait_time"));
        tvPromoLabel.setText(Localizer.getLocalizerString("k_4_s11_promo"));
        tvCostLabel.setText(Localizer.getLocalizerString("k_7_s11_ride_cost"));
        tvTipLabel.setText(Localizer.getLocalizerString("k_16_s8_tip"));
        tvTaxLabel.setText(Localizer.getLocalizerString("k_6_s11_taxes"));
    }

    /**
     * Caches a row's child views once per inflated row; the pickup and drop captions are set only
     * here, at creation, since they do not change per trip.
     */
    private class MyViewHolder {
        final TextView tvTime;
        final TextView tvPickUpLoc;
        final TextView tvDropLoc;
        TextView tvSeats;
        View layoutSeats;
        TextView tvTripHistoryServiceName, tripStatus, trip_distance;
        BTextView msa_tv_drop, msa_tv_pickup;
        BTextView distance_label, waiting_label, promo_label, cost_label, tax_layout;

        View lin, droplay;

        MyViewHolder(View view) {
            tvTripHistoryServiceName = view.findViewById(R.id.tvTripHistoryServiceName);
            lin = view.findViewById(R.id.lin);
            droplay = view.findViewById(R.id.droplay);
            tripStatus = view.findViewById(R.id.tripStatus);
            msa_tv_pickup = view.findViewById(R.id.msa_tv_pickup);
            msa_tv_drop = view.findViewById(R.id.msa_tv_drop);
            tvTime = view.findViewById(R.id.timestamp);
            tvTime.setTypeface(typeface);
            tvPickUpLoc = view.findViewById(R.id.pickup_location);
            tvPickUpLoc.setTypeface(typeface);
            tvDropLoc = view.findViewById(R.id.drop_location);
            tvDropLoc.setTypeface(typeface);
            tvSeats = view.findViewById(R.id.tvSeats);
            layoutSeats = view.findViewById(R.id.layoutSeats);
            msa_tv_pickup.setText(Localizer.getLocalizerString("k_1_s11_pickup_n_loc"));
            msa_tv_drop.setText(Localizer.getLocalizerString("k_11_s8_search_drop_location"));
        }
    }

    /**
     * Empties the backing list, which is the caller's list, and redraws the view with no rows.
     */
    public void clear() {
        tripHistories.clear();
        notifyDataSetChanged();
    }

    // Only completely filled pages (10, 20, ...) suggest that more trips can be loaded.
    public boolean getHasMore() {
        // For example 20 trips gives true while 15 or 0 give false; a last page that happens to
        // hold exactly 10 trips also gives true.
        return getCount() > 0 && getCount() % getDataLimit() == 0;
    }

    /**
     * Page size that getHasMore divides by; fixed at 10.
     */
    public int getDataLimit() {
        return 10;
    }

    /**
     * Appends a page after the existing trips, so earlier positions and their ids stay the same.
     */
    public void addTrips(ArrayList<TripModel> tripModels) {
        tripHistories.addAll(tripModels);
        notifyDataSetChanged();
    }
}
