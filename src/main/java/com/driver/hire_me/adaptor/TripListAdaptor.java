/*
 * Fills a list of incoming trip requests, one row per TripModel, and hands every user action in a
 * row to the fragment's ClickListenerCallback. getView reuses rows through a MyViewHolder kept as
 * the view's tag. It then sets each widget's text and visibility from the trip's string flags and
 * from the category list held by the application Controller. Each clickable widget gets the row's
 * TripModel as its tag, and its listener reads the model back at click time, so a recycled row
 * acts on the trip it currently shows. The list is the caller's own instance, and clear() empties
 * that same list before asking for a redraw.
 */
package com.driver.hire_me.adaptor;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.fragments.RequestFragment;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows map one to one onto positions in tripHistories; all binding and click wiring happen in
 * getView.
 */
public class TripListAdaptor extends BaseAdapter {

    /**
     * Stored by reference from the constructor, so getCount, getItem and getView read the caller's
     * list directly, and clear() empties the caller's list too.
     */
    private final ArrayList<TripModel> tripHistories;
    /**
     * Applied only when a row is first inflated, in the MyViewHolder constructor, to the name and
     * both address fields; recycled rows keep it.
     */
    private final Typeface typeface;
    private final Activity activity;
    /**
     * Supplies the category list used for the pay-mode and fare rules, amount formatting with the
     * currency unit, and stopNotificationSound for accept and reject.
     */
    private final Controller controller;
    /**
     * Receives every row action: accept, assign, reject, recurring-trip view, trip detail, call,
     * passengers page and map display.
     */
    private final RequestFragment.ClickListenerCallback mCallback;
    /**
     * Passed unchanged to onAcceptTrip, onAssignTrip and onRejectTrip.
     */
    private final Fragment requestFragment;

    public TripListAdaptor(Activity activity, ArrayList<TripModel> tripHistories, Typeface typeface,
                           RequestFragment.ClickListenerCallback mCallback, Fragment requestFragment) {
        this.tripHistories = tripHistories;
        this.typeface = typeface;
        this.activity = activity;
        // The cast throws ClassCastException unless the activity's application object is a
        // Controller, so the adaptor can only be built inside that application.
        this.controller = (Controller) activity.getApplication();
        this.mCallback = mCallback;
        this.requestFragment = requestFragment;
    }

    @Override
    public int getCount() {
        return tripHistories.size();
    }

    @Override
    public Object getItem(int i) {
        return tripHistories.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not tied to trips: after a removal, a later
        // trip takes over the removed trip's id.
        return i;
    }

    /**
     * Binds one row. It reuses or inflates the view, fills it from the trip at position when that
     * index lies within the list, and always ends by setting the fixed labels. Listeners are set
     * again on every call because the same view may show a different trip after scrolling.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final MyViewHolder mViewHolder;
        // A null view means there is no recycled row. The layout is inflated without attaching it
        // to the parent, and the looked-up children are kept in a holder tag so later calls skip
        // findViewById.
        if (view == null) {
            LayoutInflater vi = LayoutInflater.from(viewGroup.getContext());
            view = vi.inflate(R.layout.request_list_items, viewGroup, false);
            mViewHolder = new MyViewHolder(view);
            view.setTag(mViewHolder);

        } else {
            mViewHolder = (MyViewHolder) view.getTag();

        }

        // With an empty list, or a position past the end, the row keeps whatever it showed before
        // and only setLocalizeData runs.
        if (position != -1 && tripHistories.size() > 0) {
            if (position <= (tripHistories.size() - 1)) {
                TripModel tripModel = tripHistories.get(position);

                // The passenger-details link shows only when the trip carries customer details;
                // its click handler below parses those details as JSON.
                if (tripModel.trip.getTrip_customer_details() != null) {
                    mViewHolder.passengerDetails.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.passengerDetails.setVisibility(View.GONE);
                }

                // Only an is_share value of "1" (any case) shows the seat count; any other value
                // hides the seats layout.
                if (tripModel.trip.getIs_share().equalsIgnoreCase("1")) {
                    mViewHolder.tvSeats.setText(String.format("%s", tripModel.trip.getSeats()));
                    mViewHolder.layoutSeats.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.layoutSeats.setVisibility(View.GONE);
                }

                // With a profile image path, that path is appended to a fixed image base address
                // and loaded into the SimpleDraweeView. Without one, the bundled user drawable is
                // shown.
                if (tripModel.user.hasProfileImagePath()) {
                    mViewHolder.thumbNail.setImageURI("https://images.example/ver5.1/webservices/images/originals/"
                            + tripModel.user.getUProfileImagePath());
                } else {
                    mViewHolder.thumbNail.setImageResource(R.drawable.user);
                }

                mViewHolder.tvName.setText(tripModel.user.getU_name());
                CategoryActors category = null;
                // The loop does not break, so if several categories share the same id, the last
                // match wins. If none matches, category stays null and both the pay mode and the
                // fare stay hidden.
                for (CategoryActors categoryActor : controller.getCategoryResponseList()) {
                    if (categoryActor.getCategory_id().equalsIgnoreCase(tripModel.trip.getCategory_id())) {
                        category = categoryActor;
                    }
                }

                // With pickup notes, the address is followed by a blank line, the
                // k_1_s8_special_notes label and the notes, e.g. "Main St", then a blank line,
                // then "<label> gate 3".
                if (tripModel.trip.getPickup_notes() != null) {
                    mViewHolder.tvPickAddress.setText(String.format("%s\n\n%s %s",
                            tripModel.trip.getTrip_from_loc(), Localizer.getLocalizerString("k_1_s8_special_notes")
                            , tripModel.trip.getPickup_notes()));
                } else {
                    mViewHolder.tvPickAddress.setText(tripModel.trip.getTrip_from_loc());
                }
                // The pay mode shows only when all of these hold: the trip is not a delivery, its
                // pay mode is non-blank, a category matched, and that category's show_paymode is
                // "1". For example, a pay mode of " " trims to empty and hides the line.
                if (!tripModel.trip.getIs_delivery().equals("1") && tripModel.trip.getTrip_pay_mode() != null &&
                        !tripModel.trip.getTrip_pay_mode().trim().isEmpty() && category != null && category.getShow_paymode().equalsIgnoreCase("1")) {
                    mViewHolder.trip_pay_mode.setVisibility(View.VISIBLE);
                    mViewHolder.trip_pay_mode.setText(String.format("%s %s", Localizer.getLocalizerString("k_1_s8_pay_via"), tripModel.trip.getTrip_pay_mode()));

                } else {
                    mViewHolder.trip_pay_mode.setVisibility(View.GONE);
                }

                // Deliveries never show a fare. For other trips, the check parses
                // getTrip_pay_amountZero and needs a value above 0 plus show_fare "1" on the
                // matched category. The shown text comes from getTrip_pay_amount, formatted by the
                // Controller. For example, "0.00" hides the fare, while "12.5" shows the
                // k_1_s8_est label and the formatted amount.
                if (!tripModel.trip.getIs_delivery().equals("1")) {
                    if (tripModel.trip.getTrip_pay_amountZero() != null && Double.parseDouble(tripModel.trip.getTrip_pay_amountZero()) > 0 && category != null && category.getShow_fare().equalsIgnoreCase("1")) {
                        mViewHolder.trip_pay_amount.setVisibility(View.VISIBLE);
                        mViewHolder.trip_pay_amount.setText(String.format("%s %s", Localizer.getLocalizerString("k_1_s8_est"), controller.formatAmountWithCurrencyUnit(tripModel.trip.getTrip_pay_amount())));

                    } else {
                        mViewHolder.trip_pay_amount.setVisibility(View.GONE);
                    }
                } else {
                    mViewHolder.trip_pay_amount.setVisibility(View.GONE);
                }

                // Only the text is set here; the view's visibility is decided further down from
                // the delivery flag.
                mViewHolder.isDeliveryView.setText(Localizer.getLocalizerString("k_3_s21_dlvry"));

                // Reject is made visible first so that a recycled row which hid it for a recurring
                // trip shows it again; only the recurring branch below hides it.
                mViewHolder.request_reject.setVisibility(View.VISIBLE);
                // Accept-button label: a non-shared delivery gets k_1_s9_accept. A non-shared
                // ride-later trip gets k_99_s4_ride_det and loses the reject button when
                // recurring, and k_4_s9_assign otherwise. Every other trip, including any shared
                // one, gets k_1_s9_accept.
                if (tripModel.trip.getIs_delivery().equals("1") && !tripModel.trip.getIs_share().equals("1")) {
                    mViewHolder.requestAcceptButton.setText(Localizer.getLocalizerString("k_1_s9_accept"));
                } else {
                    if (tripModel.trip.getIs_ride_later().equals("1") && !tripModel.trip.getIs_share().equals("1")) {
                        if (tripModel.trip.getTrip_type().equalsIgnoreCase("recurring")) {
                            mViewHolder.requestAcceptButton.setText(Localizer.getLocalizerString("k_99_s4_ride_det"));
                            mViewHolder.request_reject.setVisibility(View.GONE);
                        } else {
                            mViewHolder.requestAcceptButton.setText(Localizer.getLocalizerString("k_4_s9_assign"));
                        }

                    } else {
                        mViewHolder.requestAcceptButton.setText(Localizer.getLocalizerString("k_1_s9_accept"));
                    }
                }

                String dateString;
                try {
                    // Outstation trips with is_oneway "0" and an end date show "@start", then a
                    // second line with the "to" label and the end date. All other trips show
                    // "@start" only. Any exception in this branch, such as a null trip type or
                    // one-way flag, falls back to the start-only form.
                    if (tripModel.trip.getTrip_type().equalsIgnoreCase("outstation") && tripModel.trip.getIs_oneway().equalsIgnoreCase("0")
                            && tripModel.trip.getTrip_end_date() != null) {
                        dateString = String.format("@%s \n%s %s", Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_date()),
                                Localizer.getLocalizerString("to"),
                                Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_end_date()));
                    } else {

                        dateString = String.format("@%s", Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_date()));
                    }

                } catch (Exception e) {
                    dateString = String.format("@%s", Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_date()));
                }

                mViewHolder.dateTrip.setText(dateString);

                mViewHolder.tvDropAddress.setText(tripModel.trip.getTrip_to_loc());

                // The delivery view shows when the delivery flag is "1" or null; only a non-null
                // value other than "1" hides it.
                if (tripModel.trip.getIs_delivery() != null &&
                        !tripModel.trip.getIs_delivery().equals("1")) {
                    mViewHolder.isDeliveryView.setVisibility(View.GONE);
                } else {
                    mViewHolder.isDeliveryView.setVisibility(View.VISIBLE);
                }
                // The click handler reads the trip back from the tag and opens trip detail only
                // for deliveries, the same rule as the whole-row click below.
                mViewHolder.isDeliveryView.setTag(tripModel);
                mViewHolder.isDeliveryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TripModel tripModel = (TripModel) v.getTag();
                        if (tripModel != null && tripModel.trip != null && tripModel.trip.getIs_delivery().equalsIgnoreCase("1")) {
                            mCallback.onTripDetail(tripModel);
                        }
                    }
                });

                // The holder hides this button when it is created; the listener still forwards the
                // tagged trip to onCallRider.
                mViewHolder.callMe.setTag(tripModel);
                mViewHolder.callMe.setOnClickListener(v -> {
                    if (v.getTag() instanceof TripModel) {
                        TripModel model = (TripModel) v.getTag();
                        mCallback.onCallRider(model);
                    }
                });

                // Recurring trips go to the passengers page. Any other trip opens a cancelable
                // dialog filled from the trip's customer-details JSON.
                mViewHolder.passengerDetails.setTag(tripModel);
                mViewHolder.passengerDetails.setOnClickListener(v -> {
                    TripModel model = (TripModel) v.getTag();
                    if (model != null && model.trip != null) {
                        if (model.trip.getTrip_type().equalsIgnoreCase("recurring")) {
                            mCallback.showPassengersPage(model);
                        } else {
                            Dialog dialog = new Dialog(activity);
                            dialog.setCancelable(true);
                            dialog.setContentView(R.layout.someone_else_dialog);
                            TextView title = dialog.findViewById(R.id.passengerTitle);
                            title.setText(Localizer.getLocalizerString("k_s3_passenger_details"));
                            BTextView name = dialog.findViewById(R.id.passengerName);
                            BTextView mobile = dialog.findViewById(R.id.passengerMobile);
                            String passengerDetails = model.trip.getTrip_customer_details();
                            // Only the p_name and p_phone keys are read. A missing key leaves that
                            // field with its layout text. Unparsable JSON is printed, leaves both
                            // fields untouched, and the dialog still opens.
                            try {
                                JSONObject jsonObject = new JSONObject(passengerDetails);
                                if (jsonObject.has("p_name")) {
                                    name.setText(jsonObject.getString("p_name"));
                                }
                                if (jsonObject.has("p_phone")) {
                                    mobile.setText(jsonObject.getString("p_phone"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            BTextView passengerName = dialog.findViewById(R.id.passengerNameTv);
                            BTextView passengerMobile = dialog.findViewById(R.id.passengerMobileTv);

                            passengerName.setText(Localizer.getLocalizerString("k_s3_passenger_name"));
                            passengerMobile.setText(Localizer.getLocalizerString("k_s3_passenger_phone"));

                            ImageView closeButton = dialog.findViewById(R.id.close_button);
                            closeButton.setOnClickListener(view1 -> dialog.dismiss());

                            ImageView callButton = dialog.findViewById(R.id.ivCall);
                            // Name and phone are read from the dialog fields at click time, so the
                            // callback gets whatever the JSON parse wrote there.
                            callButton.setOnClickListener(view12 -> mCallback.onCallPassenger(mobile.getText().toString(), name.getText().toString()));
                            dialog.show();
                        }
                    }
                });

                // Dispatch order: a recurring trip goes to onViewRecurringTrip whatever its other
                // flags. A non-shared ride-later trip goes to onAssignTrip. Everything else goes
                // to onAcceptTrip. The notification sound is stopped before any of these.
                mViewHolder.requestAcceptButton.setTag(tripModel);
                mViewHolder.requestAcceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() instanceof TripModel) {
                            TripModel tripModel = (TripModel) v.getTag();
                            if (tripModel.trip != null) {

                                controller.stopNotificationSound();

                                if (tripModel.trip.getTrip_type().equalsIgnoreCase("recurring")) {
                                    mCallback.onViewRecurringTrip(tripModel);
                                } else if (tripModel.trip.getIs_ride_later().equals("1") && !tripModel.trip.getIs_share().equals("1")) {
                                    mCallback.onAssignTrip(tripModel, requestFragment);
                                } else {
                                    mCallback.onAcceptTrip(tripModel, requestFragment);
                                }
                            }
                        }
                    }
                });

                // A tap anywhere on the row opens trip detail only when the delivery flag is "1";
                // for other trips the tap does nothing.
                mViewHolder.request_layout.setTag(tripModel);
                mViewHolder.request_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (v.getTag() != null) {
                            TripModel tripModel = (TripModel) v.getTag();
                            if (tripModel.trip != null && tripModel.trip.getIs_delivery() != null &&
                                    tripModel.trip.getIs_delivery().equalsIgnoreCase("1")) {
                                mCallback.onTripDetail(tripModel);
                            }
                        }
                    }
                });

                // Reject stops the notification sound and then forwards the trip and the fragment;
                // for recurring trips this button was hidden earlier in getView.
                mViewHolder.request_reject.setTag(tripModel);

                mViewHolder.request_reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() instanceof TripModel) {
                            TripModel tripModel = (TripModel) v.getTag();
                            if (tripModel.trip != null) {

                                controller.stopNotificationSound();

                                mCallback.onRejectTrip(tripModel, requestFragment);
                            }
                        }
                    }
                });

                // When getTrip_to_locNull is null, only the pickup point is sent; otherwise both
                // pickup and drop points are sent. The coordinates are strings parsed with
                // Double.parseDouble, which throws on null or non-numeric text. This button always
                // passes true as the last argument.
                mViewHolder.pickupAddressMap.setTag(tripModel);
                mViewHolder.pickupAddressMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() instanceof TripModel) {
                            TripModel tripModel = (TripModel) v.getTag();
                            if (tripModel.trip.getTrip_to_locNull() == null) {
                                mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"),
                                        tripModel.trip.getTrip_id(),
                                        new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lat()),
                                                Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lng()))
                                        , true);
                            } else {
                                mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"),
                                        tripModel.trip.getTrip_id(),
                                        new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lat()),
                                                Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lng())),
                                        new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_drop_lat()),
                                                Double.parseDouble(tripModel.trip.getTrip_scheduled_drop_lng()))
                                        , true);
                            }
                        }
                    }
                });

                // Without a drop location this behaves like the pickup button. With one, it uses
                // the k_13_s11_drop_off_details title and passes false as the last argument.
                mViewHolder.dropAddressView.setTag(tripModel);

                mViewHolder.dropAddressView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() instanceof TripModel) {
                            TripModel tripModel = (TripModel) v.getTag();
                            if (tripModel.trip.getTrip_to_locNull() == null) {
                                mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"),
                                        tripModel.trip.getTrip_id(),
                                        new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lat()),
                                                Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lng()))
                                        , true);
                            } else {
                                mCallback.viewOnMap(Localizer.getLocalizerString("k_13_s11_drop_off_details"),
                                        tripModel.trip.getTrip_id(),
                                        new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lat()),
                                                Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lng())),
                                        new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_drop_lat()),
                                                Double.parseDouble(tripModel.trip.getTrip_scheduled_drop_lng()))
                                        , false);

                            }
                        }
                    }
                });

                // Both lin and destinationLayoutT are shown or hidden together, following
                // Utils.isDropAvailable.
                if (Utils.isDropAvailable(tripModel)) {
                    mViewHolder.lin.setVisibility(View.VISIBLE);
                    mViewHolder.destinationLayoutT.setVisibility(View.VISIBLE);
                } else {
                    mViewHolder.lin.setVisibility(View.GONE);
                    mViewHolder.destinationLayoutT.setVisibility(View.GONE);
                }

                // The plain category name set here is overwritten by every branch below.
                // Outstation gives "<type> (<single or round label>) - <category>", rental gives
                // "<type> (<package category>) - <category>", a shared trip gives "<pool label> -
                // <category>", and anything else gives "<type> - <category>". Outstation and
                // rental are tested before the share flag, so they win over it.
                mViewHolder.tvTripHistoryServiceName.setText(tripModel.trip.getCat_name());

                if (tripModel.trip.getTrip_type().equalsIgnoreCase("outstation")) {
                    mViewHolder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tripModel.trip.getTrip_type()),
                            tripModel.trip.getIs_oneway().equalsIgnoreCase("1") ? Localizer.getLocalizerString("k_1_s40_sngl_trp") :
                                    Localizer.getLocalizerString("k_1_s40_rnd_trp"),
                            tripModel.trip.getCat_name()));
                } else if (tripModel.trip.getTrip_type().equalsIgnoreCase("rental")) {
                    mViewHolder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tripModel.trip.getTrip_type()),
                            tripModel.trip.getPkg_cat_name(),
                            tripModel.trip.getCat_name()));
                } else if (tripModel.trip.getIs_share().equalsIgnoreCase("1")) {
                    mViewHolder.tvTripHistoryServiceName.setText(String.format("%s - %s", Localizer.getLocalizerString("k_r25_s3_pool_rqst"),
                            tripModel.trip.getCat_name()));
                } else {
                    mViewHolder.tvTripHistoryServiceName.setText(String.format("%s - %s", Utils.getTextForTripType(tripModel.trip.getTrip_type()),
                            tripModel.trip.getCat_name()));
                }
            }
        }
        // Runs for every row, including the empty-list case, so the fixed labels are set even when
        // no trip is bound.
        setLocalizeData(mViewHolder);
        return view;
    }

    /**
     * Sets only labels that depend on the current Localizer strings, never on the trip, so it can
     * run whether or not a trip was bound.
     */
    private void setLocalizeData(final MyViewHolder mViewHolder) {
        mViewHolder.msa_tv_pickup.setText(Localizer.getLocalizerString("k_1_s11_pickup_n_loc"));
        mViewHolder.msa_tv_drop.setText(Localizer.getLocalizerString("k_11_s8_search_drop_location"));
        mViewHolder.callMe.setText(Localizer.getLocalizerString("s_2_s10_call_me"));
        mViewHolder.passengerDetails.setText(Localizer.getLocalizerString("k_s3_passenger_details"));

    }

    /**
     * Empties the list the caller passed in, so the owner's own reference becomes empty too, then
     * triggers a redraw with no rows.
     */
    public void clear() {
        tripHistories.clear();
        notifyDataSetChanged();
    }

    /**
     * Created once per inflated row and kept as the view's tag. All child lookups and the typeface
     * setup happen once, in its constructor.
     */
    private class MyViewHolder {
        TextView tvName;
        TextView tvSeats;
        TextView tvDropAddress;
        TextView requestAcceptButton;
        TextView tvPickAddress;
        SimpleDraweeView thumbNail;
        final TextView msa_tv_drop;
        final TextView msa_tv_pickup;
        TextView dateTrip;
        TextView trip_pay_mode;
        TextView trip_pay_amount;
        ImageView dropAddressView;
        ImageView pickupAddressMap;
        ImageView request_reject;
        TextView isDeliveryView;
        TextView tvTripHistoryServiceName;
        View lin, droplay;
        View layoutSeats;
        final TextView callMe;
        RelativeLayout request_layout;
        LinearLayout destinationLayoutT;
        TextView passengerDetails;

        MyViewHolder(View view) {
            // callMe is looked up first and hidden at the end of this constructor; getView never
            // makes it visible again.
            callMe = view.findViewById(R.id.callMe);
            tvName = view.findViewById(R.id.name);
            isDeliveryView = view.findViewById(R.id.isDelivery);
            tvName.setTypeface(typeface);
            msa_tv_drop = view.findViewById(R.id.msa_tv_drop);
            msa_tv_pickup = view.findViewById(R.id.msa_tv_pickup);
            dateTrip = view.findViewById(R.id.date_trip);
            tvPickAddress = view.findViewById(R.id.pick_address);
            tvPickAddress.setTypeface(typeface);
            tvDropAddress = view.findViewById(R.id.drop_address);
            tvDropAddress.setTypeface(typeface);
            requestAcceptButton = view.findViewById(R.id.request_accept);
            request_layout = view.findViewById(R.id.req_layou);
            destinationLayoutT = view.findViewById(R.id.destinationLayoutT);
            thumbNail = view.findViewById(R.id.icon);
            pickupAddressMap = view.findViewById(R.id.pickupAddressMap);
            dropAddressView = view.findViewById(R.id.dropAddressMap);
            trip_pay_mode = view.findViewById(R.id.trip_pay_mode);
            trip_pay_amount = view.findViewById(R.id.trip_pay_amount);
            request_reject = view.findViewById(R.id.request_reject);
            passengerDetails = view.findViewById(R.id.passenger_details);
            lin = view.findViewById(R.id.lin);
            droplay = view.findViewById(R.id.droplay);
            tvTripHistoryServiceName = view.findViewById(R.id.tvTripHistoryServiceName);
            tvSeats = view.findViewById(R.id.tvSeats);
            layoutSeats = view.findViewById(R.id.layoutSeats);

            /*Remove call me option from here*/
            callMe.setVisibility(View.GONE);
        }
    }
}
