/*
 * Lists trips assigned to the driver. Each row shows the rider, pickup and drop addresses,
 * schedule, pay mode, fare and service name, and sends taps back through
 * RequestFragment.ClickListenerCallback with the owning fragment. These taps are arrive, cancel,
 * map, call and passenger details. Rows are bound from the list given to the constructor, which
 * setTripList either replaces or appends to. Paging uses getLastOffset as the count already held
 * and getHasMore's full-page test with a page size of 10. Whether pay mode and fare are shown
 * depends on the category list held by the Controller application object.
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
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.BTextView;
import com.driver.hire_me.fragments.AsignedRequestFragment;
import com.driver.hire_me.fragments.RequestFragment;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignedTripListAdaptor  extends BaseAdapter
{
    private final ArrayList<TripModel> tripHistories;
    private final Activity activity;
    private final Typeface typeface;
    /**
     * Receives every row action; each call also passes requestFragment so the callee knows which
     * fragment the tap came from.
     */
    private final RequestFragment.ClickListenerCallback mCallback;
    /**
     * The application object cast to Controller; it supplies the category list, currency
     * formatting and notification-sound control used below.
     */
    private final Controller controller;
    private final AsignedRequestFragment requestFragment;


    public AssignedTripListAdaptor(Activity activity, ArrayList<TripModel> tripHistories, Typeface typeface, RequestFragment.ClickListenerCallback clickListenerCallback, AsignedRequestFragment fragment)
    {
        this.tripHistories = tripHistories;
        this.typeface=typeface;
        this.activity=activity;
        controller=(Controller)activity.getApplication();
        this.mCallback=clickListenerCallback;
        this.requestFragment=fragment;

    }

    /**
     * Splits minutes into hours and a two-digit minute part, e.g. 125 gives hours 2 and minutes
     * "05", then fills the localized template; Locale.ENGLISH keeps the numbers in Western digits
     * whatever the device locale.
     */
    public static String formatHoursAndMinutes(int totalMinutes) {
        String minutes = Integer.toString(totalMinutes % 60);
        minutes = minutes.length() == 1 ? "0" + minutes : minutes;
        return String.format(Locale.ENGLISH, Localizer.getLocalizerString("k_1_s8_tm_rmn_trip_strt"), totalMinutes / 60, minutes);
    }

    @Override
    public int getCount()
    {
        return tripHistories.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a position past the end instead of throwing; getView then skips binding
        // but still sets the localized labels.
        if(tripHistories.size()>position) {
            return tripHistories.get(position);
        }else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable across list changes.
        return (position);
    }

    /**
     * Returns the number of trips already loaded, so a next-page request can start after them.
     */
    public int getLastOffset()
    {
        return tripHistories.size();
    }

    public int getLimit()
    {
        // Fixed page size; getHasMore compares the loaded count against it.
        return 10;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        MyViewHolder holder;
        View view;
        // Reuses a recycled row when given one; a new row is inflated with parent (not attached)
        // so its layout params apply, and its holder is stored in the tag.
        if (convertView == null)
        {

            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.request_list_items, parent, false);
            holder = new MyViewHolder(view);
            view.setTag(holder);

        } else {
            view = convertView;
            holder=(MyViewHolder) convertView.getTag();
        }

        if (getItem(position) != null)
        {
            final TripModel tripHistory = (TripModel)getItem(position);


            // The passenger-details button is shown when either customer details or a member list
            // is present.
            if (tripHistory.trip.getTrip_customer_details() != null || tripHistory.trip.getTrip_members() != null) {
                holder.passengerDetails.setVisibility(View.VISIBLE);
            }else {
                holder.passengerDetails.setVisibility(View.GONE);
            }

            // Only shared trips (is_share "1") show the seat count; other trips hide the seats
            // block.
            if (tripHistory.trip.getIs_share().equalsIgnoreCase("1")) {
                holder.tvSeats.setText(String.format("%s", tripHistory.trip.getSeats()));
                holder.layoutSeats.setVisibility(View.VISIBLE);
            }else {
                holder.layoutSeats.setVisibility(View.GONE);
            }

            if (tripHistory.user.hasProfileImagePath())
            {
                holder.thumbNail.setImageURI("https://images.example/ver5.1/webservices/images/originals/"+tripHistory.user.getUProfileImagePath());
            }
            else
            {
                holder.thumbNail.setImageResource(R.drawable.user);
            }

            holder.tvName.setText(tripHistory.user.getU_name());

            // Pickup notes, when present, are appended below the pickup address after a blank
            // line, behind a localized label.
            if (tripHistory.trip.getPickup_notes() != null) {
                holder.tvPickAddress.setText(String.format("%s\n\n%s %s", tripHistory.trip.getTrip_from_loc(), Localizer.getLocalizerString("k_1_s8_special_notes"), tripHistory.trip.getPickup_notes()));
            }else {
                holder.tvPickAddress.setText(tripHistory.trip.getTrip_from_loc());
            }
            holder.tvDropAddress.setText(tripHistory.trip.getTrip_to_loc());

            // The loop has no break, so if several categories share the trip's id the last match
            // wins; no match leaves null, which hides both pay mode and fare below.
            CategoryActors categoryActors = null;
            for (CategoryActors category : controller.getCategoryResponseList()) {
                if (category.getCategory_id().equalsIgnoreCase(tripHistory.trip.getCategory_id())) {
                    categoryActors = category;
                }
            }
            // Pay mode shows only when it is non-blank and the matched category's show_paymode is
            // "1"; every other case hides it.
            if (tripHistory.trip.getTrip_pay_mode() != null && !tripHistory.trip.getTrip_pay_mode().trim().isEmpty()) {
                if (categoryActors != null && categoryActors.getShow_paymode().equalsIgnoreCase("1")) {
                    holder.trip_pay_mode.setVisibility(View.VISIBLE);
                    holder.trip_pay_mode.setText(String.format("%s %s", Localizer.getLocalizerString("k_1_s8_pay_via"), tripHistory.trip.getTrip_pay_mode()));
                }else {
                    holder.trip_pay_mode.setVisibility(View.GONE);
                }
            } else {
                holder.trip_pay_mode.setVisibility(View.GONE);
            }
            // The fare shows only when the amount parses above zero and the category's show_fare
            // is "1"; the text shown uses getTrip_pay_amount with the currency unit, not the value
            // tested.
            if (tripHistory.trip.getTrip_pay_amountZero() != null && Double.parseDouble(tripHistory.trip.getTrip_pay_amountZero()) > 0.0) {
                if (categoryActors != null && categoryActors.getShow_fare().equalsIgnoreCase("1")) {
                    holder.trip_pay_amount.setVisibility(View.VISIBLE);
                    holder.trip_pay_amount.setText(String.format("%s %s", Localizer.getLocalizerString("k_1_s8_est"), controller.formatAmountWithCurrencyUnit(tripHistory.trip.getTrip_pay_amount())));
                }else {
                    holder.trip_pay_amount.setVisibility(View.GONE);
                }
            }else {
                holder.trip_pay_amount.setVisibility(View.GONE);
            }

            String date;
            // An outstation round trip (is_oneway "0") with an end date shows a start-to-end
            // range; anything else shows only the start. Any exception in the checks, such as a
            // null trip type, falls back to the start-only text.
            try {
                // If oneway for outstation trip will be null.
                if (tripHistory.trip.getTrip_type().equalsIgnoreCase("outstation") && tripHistory.trip.getIs_oneway().equalsIgnoreCase("0") && tripHistory.trip.getTrip_end_date() != null)
                    // For outStation round trip
                    date = String.format("@%s \n%s %s", Utils.convertServerDateToAppLocalDate(tripHistory.trip.getTrip_date()), Localizer.getLocalizerString("to"), Utils.convertServerDateToAppLocalDate(tripHistory.trip.getTrip_end_date()));
                else
                    date = String.format("@%s", Utils.convertServerDateToAppLocalDate(tripHistory.trip.getTrip_date()));

            } catch (Exception e) {

                date = String.format("@%s", Utils.convertServerDateToAppLocalDate(tripHistory.trip.getTrip_date()));
            }
            holder.dateTrip.setText(date);

            // Minutes until the trip starts, clamped to 0 once the time has passed.
            long difference = minutesUntil(Utils.stringToDate(tripHistory.trip.getTrip_date()));
            // Within an hour, including overdue trips, the arrive button replaces the countdown.
            if(difference<=60)
            {
                holder.requestAcceptButton.setText(Localizer.getLocalizerString("k_98_s4_arrive"));
                holder.requestAcceptButton.setVisibility(View.VISIBLE);
                holder.countDouwnTextView.setVisibility(View.GONE);

            }
            else
            {
                holder.requestAcceptButton.setVisibility(View.GONE);
                holder.countDouwnTextView.setVisibility(View.VISIBLE);
                // 1440 minutes or more shows the date only. Less shows hours and minutes: 90
                // minutes formats as 1 and "30", while 2000 minutes shows the date.
                if( difference>= TimeUnit.DAYS.toMinutes(1))
                {
                    holder.countDouwnTextView.setText(Utils.convertServerDateToAppLocalDateOnly(tripHistory.trip.getTrip_date()));
                }
                else

                    holder.countDouwnTextView.setText(formatHoursAndMinutes((int)difference));
            }



            // The listener captures the bind-time position, so the check below guards against the
            // list having been cleared or replaced since this row was bound.
            holder.requestAcceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {


                    controller.stopNotificationSound();
                    if(position!=-1 && position<tripHistories.size() && tripHistories.size()>0) {
                        TripModel value = tripHistories.get(position);
                        mCallback.onAcceptAssignedTrip(value, requestFragment);
                    }
                }
            });

            // The trip rides in the view's tag, so a recycled row's listener acts on the trip
            // bound last rather than an earlier one.
            holder.request_reject.setTag(tripHistory);
            holder.request_reject.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v.getTag() instanceof TripModel)
                    {
                        TripModel tripModel = (TripModel) v.getTag();

                        // Cancel only goes through when is_delivery is non-null and not "1"; taps
                        // on delivery trips, or on trips with no delivery flag, do nothing.
                        if (tripModel.trip.getIs_delivery()!=null && !tripModel.trip.getIs_delivery().equals("1"))
                        {
                            controller.stopNotificationSound();
                            mCallback.onCancelAssignedTrip(tripModel, requestFragment);
                        }
                    }
                }
            });

            holder.pickupAddressMap.setTag(tripHistory);
            holder.pickupAddressMap.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v.getTag() instanceof TripModel)
                    {
                        TripModel tripRequest = (TripModel) v.getTag();

                        // With no drop location, the map gets the pickup point only; otherwise it
                        // gets pickup and drop, with the final flag true.
                        if(tripRequest.trip.getTrip_to_locNull()==null) {

                            mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"), tripRequest.trip.getTrip_id(),
                                    new LatLng(Double.parseDouble(tripRequest.trip.getTrip_scheduled_pick_lat()), Double.parseDouble(tripRequest.trip.getTrip_scheduled_pick_lng())), true);
                        }
                        else {

                            mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"), tripRequest.trip.getTrip_id(),
                                    new LatLng(Double.parseDouble(tripRequest.trip.getTrip_scheduled_pick_lat()), Double.parseDouble(tripRequest.trip.getTrip_scheduled_pick_lng())),
                                    new LatLng(Double.parseDouble(tripRequest.trip.getTrip_scheduled_drop_lat()), Double.parseDouble(tripRequest.trip.getTrip_scheduled_drop_lng())), true);
                        }
                    }
                }
            });

            holder.dropAddressView.setTag(tripHistory);
            holder.dropAddressView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (v.getTag() instanceof TripModel)
                    {
                        TripModel tripRequest = (TripModel) v.getTag();

                        // The drop-map button falls back to the pickup-only view, under the pickup
                        // title, when the trip has no drop location; with one, it passes both
                        // points with the final flag false.
                        if(tripRequest.trip.getTrip_to_locNull()==null) {

                             mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"), tripRequest.trip.getTrip_id(),
                                    new LatLng(Double.parseDouble(tripRequest.trip.getTrip_scheduled_pick_lat()), Double.parseDouble(tripRequest.trip.getTrip_scheduled_pick_lng())), true);
                        }
                        else {

                            mCallback.viewOnMap(Localizer.getLocalizerString("k_13_s11_drop_off_details"), tripRequest.trip.getTrip_id(),
                                    new LatLng(Double.parseDouble(tripRequest.trip.getTrip_scheduled_pick_lat()),
                                    Double.parseDouble(tripRequest.trip.getTrip_scheduled_pick_lng())),
                                    new LatLng(Double.parseDouble(tripRequest.trip.getTrip_scheduled_drop_lat()),
                                    Double.parseDouble(tripRequest.trip.getTrip_scheduled_drop_lng())), false);
                        }

                    }
                }
            });

            holder.passengerDetails.setOnClickListener(v -> {
                if (tripHistory != null && tripHistory.trip != null) {
                    // Recurring trips hand off to a passengers page; every other trip opens an
                    // in-place dialog built from the customer-details JSON.
                    if (tripHistory.trip.getTrip_type().equalsIgnoreCase("recurring")) {
                        mCallback.showPassengersPage(tripHistory);
                    }else {
                        Dialog dialog = new Dialog(activity);
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.someone_else_dialog);

                        TextView mDialogTitle = dialog.findViewById(R.id.passengerTitle);
                        mDialogTitle.setText(Localizer.getLocalizerString("k_s3_passenger_details"));

                        BTextView passengerName = dialog.findViewById(R.id.passengerName);
                        BTextView passengerMobile = dialog.findViewById(R.id.passengerMobile);

                        String passengerDetails = tripHistory.trip.getTrip_customer_details();

                        try {
                            // A null detail string becomes the text "null", which JSONObject
                            // rejects; the JSONException is caught and the name and phone fields
                            // stay empty.
                            JSONObject passJson = new JSONObject("" + passengerDetails);
                            if (passJson.has("p_name")) {
                                passengerName.setText(passJson.getString("p_name"));
                            }

                            if (passJson.has("p_phone")) {
                                passengerMobile.setText(passJson.getString("p_phone"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        BTextView mPassengerName = dialog.findViewById(R.id.passengerNameTv);
                        mPassengerName.setText(Localizer.getLocalizerString("k_s3_passenger_name"));

                        BTextView mPassengerPhone = dialog.findViewById(R.id.passengerMobileTv);
                        mPassengerPhone.setText(Localizer.getLocalizerString("k_s3_passenger_phone"));

                        ImageView closeButton = dialog.findViewById(R.id.close_button);
                        closeButton.setOnClickListener(v1 -> dialog.dismiss());

                        ImageView callButton = dialog.findViewById(R.id.ivCall);
                        callButton.setOnClickListener(v12 -> {
                            // Calls with whatever name and number the dialog is showing, so an
                            // unparsed detail string yields empty values.
                            mCallback.onCallPassenger(passengerMobile.getText().toString(), passengerName.getText().toString());
                        });

                        dialog.show();
                    }
                }
            });

            holder.callMe.setTag(tripHistory);
            holder.callMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() instanceof TripModel) {
                        TripModel asssignedTrip = (TripModel) v.getTag();

                        mCallback.onCallRider(asssignedTrip);
                    }
                }
            });

            // The drop-address section and its divider are shown only when Utils.isDropAvailable
            // accepts the trip.
            if(Utils.isDropAvailable(tripHistory))
            {
                holder.lin.setVisibility(View.VISIBLE);
                holder.destinationLayoutT.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.lin.setVisibility(View.GONE);
                holder.destinationLayoutT.setVisibility(View.GONE);
            }


            holder.tvTripHistoryServiceName.setText(tripHistory.trip.getCat_name());

            // Service name format by case: outstation adds single or round trip, rental adds the
            // package name, a non-shared trip shows its type, and a shared trip uses the pool
            // label; each is followed by the category name.
            if(tripHistory.trip.getTrip_type().equalsIgnoreCase("outstation"))
            {

                    holder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tripHistory.trip.getTrip_type()),
                            tripHistory.trip.getIs_oneway().equalsIgnoreCase("1") ? Localizer.getLocalizerString("k_1_s40_sngl_trp") : Localizer.getLocalizerString("k_1_s40_rnd_trp"), tripHistory.trip.getCat_name()));
            }else if (tripHistory.trip.getTrip_type().equalsIgnoreCase("rental"))
            {
                holder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tripHistory.trip.getTrip_type()), tripHistory.trip.getPkg_cat_name(), tripHistory.trip.getCat_name()));
            }
            else if (!tripHistory.trip.getIs_share().equalsIgnoreCase("1"))
            {
                holder.tvTripHistoryServiceName.setText(String.format("%s - %s", Utils.getTextForTripType(tripHistory.trip.getTrip_type()), tripHistory.trip.getCat_name()));
            }else {
                holder.tvTripHistoryServiceName.setText(String.format("%s - %s", Localizer.getLocalizerString("k_r25_s3_pool_rqst"), tripHistory.trip.getCat_name()));
            }
        }
        // Runs for every row, even one whose item was null, so the static labels are always
        // localized.
        setLocalizeData(holder);
        return view;
    }

    private void setLocalizeData(MyViewHolder holder) {
        holder.msa_tv_pickup.setText(Localizer.getLocalizerString("k_1_s11_pickup_n_loc"));
        holder.msa_tv_drop.setText(Localizer.getLocalizerString("k_11_s8_search_drop_location"));
        holder.callMe.setText(Localizer.getLocalizerString("s_2_s10_call_me"));
        holder.passengerDetails.setText(Localizer.getLocalizerString("k_s3_passenger_details"));
    }

    public void clear()
    {
        this.tripHistories.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns whole minutes until startDate, truncated, e.g. 90.5 minutes gives 90.
     */
    public long  minutesUntil(Date startDate)
    {
        // Negative or zero means the start time has passed; clamping to 0 makes overdue trips fall
        // into getView's arrive branch.
        long difference =startDate.getTime() - new Date().getTime();

        if(difference<=0)
        {
            return 0;
        }
        long differenceMinutes = ((difference/1000)/60);

        return differenceMinutes;

    }

    /**
     * True while the loaded count is a whole number of full pages (10, 20, ...); a short page ends
     * paging.
     */
    public boolean getHasMore() {
        // With a page size of 10, 20 loaded trips gives true and 15 gives false because 15 % 10 is
        // 5; an empty list gives false.
        double count = this.getCount();
        double limit = this.getLimit();
        return count > 0 && count % limit == 0;
    }

    /**
     * Replaces the trips when append is false and adds to them when true. clear and addAll change
     * the list object passed to the constructor, so the caller's list changes as well.
     */
    public void setTripList(ArrayList<TripModel> list, boolean append)
    {
        if (!append)
        {
            tripHistories.clear();
        }

        tripHistories.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Looks up every child view once per inflated row; the name and both addresses get the shared
     * typeface here rather than on each bind.
     */
    private class MyViewHolder
    {

        TextView callMe;
        TextView tvName;
        TextView tvPickAddress;
        TextView tvDropAddress;
        TextView requestAcceptButton;
        SimpleDraweeView thumbNail;
        ImageView pickupAddressMap;
        ImageView dropAddressView;
        TextView dateTrip;
        ImageView request_reject;
        TextView countDouwnTextView;
        TextView msa_tv_pickup;
        TextView msa_tv_drop;
        TextView trip_pay_mode, trip_pay_amount, passengerDetails;
        View lin;
        View destinationLayoutT;
        TextView tvTripHistoryServiceName;
        TextView tvSeats;
        View layoutSeats;

        private MyViewHolder(View view)
        {

            callMe=view.findViewById(R.id.callMe);
            tvName =view.findViewById(R.id.name);
            tvName.setTypeface(typeface);

            msa_tv_drop =view.findViewById(R.id.msa_tv_drop);
            msa_tv_pickup =view.findViewById(R.id.msa_tv_pickup);

            tvPickAddress = view.findViewById(R.id.pick_address);
            tvPickAddress.setTypeface(typeface);

            tvDropAddress = view.findViewById(R.id.drop_address);
            tvDropAddress.setTypeface(typeface);

            requestAcceptButton=view.findViewById(R.id.request_accept);
            thumbNail = view.findViewById(R.id.icon);
            pickupAddressMap=view.findViewById(R.id.pickupAddressMap);

            dropAddressView=view.findViewById(R.id.dropAddressMap);

            dateTrip=view.findViewById(R.id.date_trip);
            request_reject=view.findViewById(R.id.request_reject);
            countDouwnTextView=view.findViewById(R.id.countDownTime);
            trip_pay_mode =  view.findViewById(R.id.trip_pay_mode);
            trip_pay_amount =  view.findViewById(R.id.trip_pay_amount);
            passengerDetails = view.findViewById(R.id.passenger_details);
            lin =  view.findViewById(R.id.lin);
            destinationLayoutT =  view.findViewById(R.id.destinationLayoutT);
            tvTripHistoryServiceName =  view.findViewById(R.id.tvTripHistoryServiceName);
            tvSeats = view.findViewById(R.id.tvSeats);
            layoutSeats = view.findViewById(R.id.layoutSeats);

        }
    }
}
