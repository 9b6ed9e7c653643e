/*
 * Binds a list of trips into cards for the driver's request list, one card per trip, and sends
 * taps back to the hosting screen through RequestFragment.ClickListenerCallback. Each bind reads
 * the trip at that position and sets every view it uses, both on and off, because recycled holders
 * keep whatever an earlier trip left behind. Whether a trip counts as current is decided against
 * the trip model held by AppData, read once when the adapter is built. Fare and payment visibility
 * also depends on the matching category in Controller's category list. The trip list is held by
 * reference, so clear() empties the caller's list too.
 */
package com.driver.hire_me.modules.rideSharingModule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.fragments.RequestFragment;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.model.AppData;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Adapter over the caller's trip list, with one MyViewHolder per card built from
 * request_list_items.
 */
public class RSTripListAdaptor extends RecyclerView.Adapter<RSTripListAdaptor.MyViewHolder> {

    /**
     * Application object cast to Controller, used for resources, the category list and amount
     * formatting.
     */
    private final Controller controller;
    private final ArrayList<TripModel> tripHistories;
    private final RequestFragment.ClickListenerCallback mCallback;
    /**
     * Snapshot of AppData's trip model taken in the constructor; the adapter never re-reads it, so
     * highlighting follows the value at construction time.
     */
    private final TripModel currentTrip;
    private final Fragment requestFragment;
    private final Typeface typeface;

    public RSTripListAdaptor(Activity activity, ArrayList<TripModel> tripHistory, Typeface typeface,
                             RequestFragment.ClickListenerCallback tCallback, Fragment requestFragments) {

        this.tripHistories = tripHistory;
        this.typeface = typeface;
        // The cast throws ClassCastException unless the activity's Application class is a
        // Controller.
        this.controller = (Controller) activity.getApplication();
        this.mCallback = tCallback;
        this.requestFragment = requestFragments;
        this.currentTrip = AppData.getInstance(activity).getTripModel();
    }

    /**
     * True only when currentTrip, its trip and its trip id are all non-null and that id matches
     * tripModel's trip id ignoring case; any null on the current side gives false, so no card is
     * highlighted.
     */
    public static boolean isTripOngoingCurrently(TripModel currentTrip, TripModel tripModel) {
        return (currentTrip != null && currentTrip.trip != null &&
                currentTrip.trip.getTrip_id() != null &&
                currentTrip.trip.getTrip_id().equalsIgnoreCase(tripModel.trip.getTrip_id()));

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflates against the parent with attachToRoot false, so the parent's layout params apply
        // while RecyclerView still adds the view itself.
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.request_list_items, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        // getItem returns null for an out-of-range position, in which case only the localized
        // labels below are set.
        final TripModel item = getItem(position);
        if (item != null) {
            // The current trip gets the green button background, themed status colour and the
            // ongoing label; every other trip resets all three so recycled cards lose the
            // highlight.
            if (isTripOngoingCurrently(currentTrip, item)) {
                holder.requestAcceptRSButton.setBackgroundResource(R.drawable.accept_rounded_corner_green);
                holder.tvTripStatus.setTextColor(controller.getResources().getColor(R.color.theme));
                holder.tvContinue.setText(Localizer.getLocalizerString("p_14_s4_ongoing"));
            } else {
                holder.requestAcceptRSButton.setBackgroundResource(R.drawable.accept_rounded_corner);
                holder.tvTripStatus.setTextColor(controller.getResources().getColor(R.color.white));
                holder.tvContinue.setText(Localizer.getLocalizerString("k_r35_s1_continue"));
            }

            // Seat count is shown only for shared trips, marked by is_share equal to "1"; other
            // values hide the seat row.
            if (item.trip.getIs_share().equalsIgnoreCase("1")) {
                holder.tvSeats.setText(String.format("%s", item.trip.getSeats()));
                holder.layoutSeats.setVisibility(View.VISIBLE);
            } else {
                holder.layoutSeats.setVisibility(View.GONE);
            }

            if (item.trip.getTrip_customer_details() != null) {
                holder.passengerDetails.setVisibility(View.VISIBLE);
            } else {
                holder.passengerDetails.setVisibility(View.GONE);
            }
            // With no user, the placeholder image and an empty name replace whatever the recycled
            // holder showed.
            if (item.user != null) {
                String imageUrl = "https://images.example/ver5.1/webservices/images/originals/" + item.user.getUProfileImagePath();
                holder.thumbNail.setImageURI(imageUrl);
                holder.tvName.setText(item.user.getU_name());
            } else {
                holder.thumbNail.setImageResource(R.drawable.user);
                holder.tvName.setText("");
            }

            // Notes are appended after a blank line; for example from-location "Main St" and notes
            // "Gate 2" give "Main St", an empty line, then the localized notes label followed by
            // "Gate 2".
            if (item.trip.getPickup_notes() != null) {
                holder.tvPickAddress.setText(String.format("%s\n\n%s %s", item.trip.getTrip_from_loc(),
                        Localizer.getLocalizerString("k_1_s8_special_notes"), item.trip.getPickup_notes()));
            } else {
                holder.tvPickAddress.setText(item.trip.getTrip_from_loc());
            }

            // The loop has no break, so if several categories share the trip's category id, the
            // last one in the list wins; with no match it stays null and both payment mode and
            // fare stay hidden.
            CategoryActors categoryActor = null;
            for (CategoryActors categoryActors : controller.getCategoryResponseList()) {
                if (categoryActors.getCategory_id().equalsIgnoreCase(item.trip.getCategory_id())) {
                    categoryActor = categoryActors;
                }
            }

            // Payment mode is shown only when the mode is non-blank, a category was found and that
            // category's show_paymode is "1".
            if (item.trip.getTrip_pay_mode() != null && !item.trip.getTrip_pay_mode().trim().isEmpty() && categoryActor != null) {
                if (categoryActor.getShow_paymode().equalsIgnoreCase("1"))
                {
                    holder.trip_pay_mode.setVisibility(View.VISIBLE);
                    holder.trip_pay_mode.setText(String.format("%s %s", Localizer.getLocalizerString("k_1_s8_pay_via"),
                            item.trip.getTrip_pay_mode()));
                } else
                {
                    holder.trip_pay_mode.setVisibility(View.GONE);
                }
            } else {
                holder.trip_pay_mode.setVisibility(View.GONE);
            }
            // The check reads the zero-amount field but the text shows getTrip_pay_amount; for
            // example "0.00" parses to 0.0 and hides the fare, while "12.5" shows it when the
            // category's show_fare is "1".
            if (item.trip.getTrip_pay_amountZero()!=null)
            {
                if (Double.parseDouble(item.trip.getTrip_pay_amountZero())>0.0 && categoryActor != null)
                {
                    if (categoryActor.getShow_fare().equalsIgnoreCase("1"))
                    {
                        holder.trip_pay_amount.setVisibility(View.VISIBLE);
                        holder.trip_pay_amount.setText(String.format("%s %s", Localizer.getLocalizerString("k_1_s8_est"),
                                controller.formatAmountWithCurrencyUnit(item.trip.getTrip_pay_amount())));

                    } else {
                        holder.trip_pay_amount.setVisibility(View.GONE);

                    }
                }else {
                    holder.trip_pay_amount.setVisibility(View.GONE);
                }
            }else {
                holder.trip_pay_amount.setVisibility(View.GONE);

            }

            // The same status text goes to the hidden accept button and to the visible status
            // label.
            holder.requestAcceptButton.setText(Utils.getTextOfStatus(item.trip.getTrip_status()));
            holder.tvTripStatus.setText(Utils.getTextOfStatus(item.trip.getTrip_status()));

            String date;
            // Outstation round trips with an end date get two lines, "@start", then the localized
            // "to" and the end date; a null trip type or is_oneway makes equalsIgnoreCase throw,
            // and the catch falls back to the single "@start" form.
            try {
                if (item.trip.getTrip_type().equalsIgnoreCase("outstation") && item.trip.getIs_oneway().equalsIgnoreCase("0") && item.trip.getTrip_end_date() != null) {
                    date = String.format("@%s \n%s %s",
                            Utils.convertServerDateToAppLocalDate(item.trip.getTrip_date()),
                            Localizer.getLocalizerString("to"),
                            Utils.convertServerDateToAppLocalDate(item.trip.getTrip_end_date()));
                } else {
                    date = String.format("@%s", Utils.convertServerDateToAppLocalDate(item.trip.getTrip_date()));
                }
            } catch (Exception e) {
                date = String.format("@%s", Utils.convertServerDateToAppLocalDate(item.trip.getTrip_date()));
            }
            holder.dateTrip.setText(date);
            holder.tvDropAddress.setText(item.trip.getTrip_to_loc());
            // The trip is stored as the card's tag so code reading the layout can get the trip
            // back.
            holder.request_layout.setTag(item);
            holder.destinationLayoutT.setVisibility(View.VISIBLE);
            // Only the ride-sharing button is shown; the plain accept button is hidden though it
            // still gets a listener below.
            holder.requestAcceptButton.setVisibility(View.GONE);
            holder.requestAcceptRSButton.setVisibility(View.VISIBLE);
            // position is the value captured at bind time and is checked against the current list
            // size, so a tap after the list shrank does nothing; the callback fires only for
            // statuses Utils.isOngoingTrip accepts.
            holder.requestAcceptButton.setOnClickListener(view -> {
                if (position != -1 && position < tripHistories.size()) {
                    if (Utils.isOngoingTrip(item.trip.getTrip_status())) {
                        mCallback.onCurrentTripChange(item);
                    }
                }
            });
            //Show isDelivery Request Option
            holder.isDeliveryView.setVisibility(item.trip.getIs_delivery().equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);
            // The click handler reads the trip from the tag rather than the captured item.
            holder.isDeliveryView.setTag(item);
            holder.isDeliveryView.setOnClickListener(view -> mCallback.showDeliveryDetails((TripModel) view.getTag()));

            holder.requestAcceptRSButton.setOnClickListener(view -> {
                if (position != -1 && position < tripHistories.size() && Utils.isOngoingTrip(item.trip.getTrip_status())) {
                    mCallback.onCurrentTripChange(item);
                }
            });
            // Pickup and drop map icons both take the trip from their tag; with no drop location a
            // single pickup point is sent, otherwise pickup and drop points parsed from the
            // scheduled latitude and longitude strings.
            holder.pickupAddressMap.setTag(item);
            holder.pickupAddressMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() instanceof TripModel) {
                        TripModel tripModel = (TripModel) view.getTag();
                        // This branch and the next pass true as the last argument; only the drop
                        // icon's two-point call passes false.
                        if (tripModel.trip.getTrip_to_locNull() == null) {
                            mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"),
                                    tripModel.trip.getTrip_id(), new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lat()),
                                            Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lng())), true);
                        } else {
                            mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"),
                                    tripModel.trip.getTrip_id(), new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lat()),
                                            Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lng())), new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_drop_lat()),
                                            Double.parseDouble(tripModel.trip.getTrip_scheduled_drop_lng())), true);
                        }
                    }
                }
            });
            holder.dropAddressView.setTag(item);
            holder.dropAddressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() instanceof TripModel) {
                        TripModel tripModel = (TripModel) view.getTag();
                        // With no drop location, the drop icon shows the same pickup-only view
                        // with the pickup title that the pickup icon uses.
                        if (tripModel.trip.getTrip_to_locNull() == null) {
                            mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"),
                                    tripModel.trip.getTrip_id(), new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lat()),
                                            Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lng())), true);
                        } else {
                            // Only here does the title switch to the drop-off details string.
                            mCallback.viewOnMap(Localizer.getLocalizerString("k_13_s11_drop_off_details"),
                                    tripModel.trip.getTrip_id(), new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lat()),
                                            Double.parseDouble(tripModel.trip.getTrip_scheduled_pick_lng())), new LatLng(Double.parseDouble(tripModel.trip.getTrip_scheduled_drop_lat()),
                                            Double.parseDouble(tripModel.trip.getTrip_scheduled_drop_lng())), false);
                        }
                    }
                }
            });

            // Call taps pass the tagged trip to onCallRider, leaving the calling itself to the
            // callback.
            holder.callMe.setTag(item);
            holder.callMe.setOnClickListener(view -> {
                if (view.getTag() instanceof TripModel) {
                    TripModel tripModel = (TripModel) view.getTag();
                    mCallback.onCallRider(tripModel);
                }
            });
            // This runs after destinationLayoutT is set visible above, so for trips without a
            // drop it overrides that and hides the destination block again.
            if (Utils.isDropAvailable(item)) {
                holder.lin.setVisibility(View.VISIBLE);
                holder.destinationLayoutT.setVisibility(View.VISIBLE);

            } else {
                holder.lin.setVisibility(View.GONE);
                holder.destinationLayoutT.setVisibility(View.GONE);
            }

            // The category name alone is the default label; the branches then replace it by trip
            // type, checked in order outstation, rental, non-shared, then shared.
            holder.tvTripHistoryServiceName.setText(item.trip.getCat_name());
            if (item.trip.getTrip_type().equalsIgnoreCase("outstation")) {
                // For example an outstation trip with is_oneway "1" reads "type text (single-trip
                // text) - category name"; any other is_oneway value uses the round-trip text.
                holder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(item.trip.getTrip_type()),
                        item.trip.getIs_oneway().equalsIgnoreCase("1") ? Localizer.getLocalizerString("k_1_s40_sngl_trp") : Localizer.getLocalizerString("k_1_s40_rnd_trp"), item.trip.getCat_name()));
            } else if (item.trip.getTrip_type().equalsIgnoreCase("rental")) {
                holder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(item.trip.getTrip_type()), item.trip.getPkg_cat_name(), item.trip.getCat_name()));
            } else if (!item.trip.getIs_share().equalsIgnoreCase("1")) {
                holder.tvTripHistoryServiceName.setText(String.format("%s - %s", Utils.getTextForTripType(item.trip.getTrip_type()), item.trip.getCat_name()));
            } else {
                holder.tvTripHistoryServiceName.setText(String.format("%s - %s", Localizer.getLocalizerString("k_r25_s3_pool_rqst"), item.trip.getCat_name()));
            }
        }
        // Runs even when the item is null, so the fixed labels are always localized.
        setLocalizeData(holder);
    }

    @Nullable
    private TripModel getItem(int position) {
        // Returns null for -1 and for positions past the end; for a list of size 3, positions 0 to
        // 2 return items and 3 returns null, as does any position on an empty list.
        if (position != -1 && tripHistories.size() > 0 && position <= tripHistories.size() - 1) {
            return tripHistories.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return tripHistories.size();
    }

    /**
     * Sets the fixed labels on each bind, so they follow the Localizer's current strings.
     */
    private void setLocalizeData(@NonNull MyViewHolder holder) {
        holder.msa_tv_pickup.setText(Localizer.getLocalizerString("k_1_s11_pickup_n_loc"));
        holder.msa_tv_drop.setText(Localizer.getLocalizerString("k_11_s8_search_drop_location"));
        holder.callMe.setText(Localizer.getLocalizerString("s_2_s10_call_me"));
        holder.isDeliveryView.setText(Localizer.getLocalizerString("k_r9_s3_details"));
    }

    /**
     * Empties the list passed to the constructor, the same object the caller holds, then redraws
     * every card.
     */
    public void clear() {
        this.tripHistories.clear();
        notifyDataSetChanged();
    }

    /**
     * Inner, not static, so the constructor can apply the adapter's typeface to the name and
     * address views.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView callMe;
        TextView passengerDetails;
        TextView tvName, isDeliveryView;
        final TextView msa_tv_drop, msa_tv_pickup;
        TextView dateTrip;
        TextView tvPickAddress;
        TextView tvDropAddress;
        TextView requestAcceptButton, tvContinue, tvTripStatus;
        LinearLayout requestAcceptRSButton;
        RelativeLayout request_layout;
        LinearLayout destinationLayoutT;
        SimpleDraweeView thumbNail;
        ImageView pickupAddressMap, dropAddressView;
        TextView trip_pay_mode, trip_pay_amount;
        ImageView request_reject;
        View lin, droplay;
        TextView tvTripHistoryServiceName;
        TextView tvMTripId, tvSeats;
        View layoutSeats;

        /**
         * Looks up all child views once per holder; the reject icon is hidden at creation and no
         * bind step shows it again.
         */
        MyViewHolder(View view) {
            super(view);

            callMe = view.findViewById(R.id.callMe);
            passengerDetails = view.findViewById(R.id.passenger_details);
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
            tvContinue = view.findViewById(R.id.tvContinue);
            tvTripStatus = view.findViewById(R.id.tvTripStatus);
            requestAcceptRSButton = view.findViewById(R.id.request_rs_accept);
            request_layout = view.findViewById(R.id.req_layou);
            destinationLayoutT = view.findViewById(R.id.destinationLayoutT);
            thumbNail = view.findViewById(R.id.icon);
            pickupAddressMap = view.findViewById(R.id.pickupAddressMap);
            dropAddressView = view.findViewById(R.id.dropAddressMap);
            trip_pay_mode = view.findViewById(R.id.trip_pay_mode);
            trip_pay_amount = view.findViewById(R.id.trip_pay_amount);
            request_reject = view.findViewById(R.id.request_reject);
            lin = view.findViewById(R.id.lin);
            droplay = view.findViewById(R.id.droplay);
            tvTripHistoryServiceName = view.findViewById(R.id.tvTripHistoryServiceName);
            tvMTripId = view.findViewById(R.id.tvMTripId);
            tvSeats = view.findViewById(R.id.tvSeats);
            layoutSeats = view.findViewById(R.id.layoutSeats);
            request_reject.setVisibility(View.GONE);
        }
    }

    /**
     * The id is just the position, so it moves with the item whenever the list order changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
