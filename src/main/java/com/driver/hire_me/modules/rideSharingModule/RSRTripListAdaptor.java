/*
 * Binds trip request rows for a driver, showing the passenger name and photo, pickup and drop
 * addresses, date, service label, seats, pay mode and estimated fare, along with accept, reject,
 * call and map buttons. getView inflates a row or reuses one through a view holder, then fills it
 * from the TripModel at that position. It looks up the trip's category in the controller's
 * category list to decide whether pay mode and fare may be shown. Clicks go to the
 * ClickListenerCallback: accept and reject first stop the notification sound, and the map buttons
 * parse the stored coordinates into LatLng values.
 */
package com.driver.hire_me.modules.rideSharingModule;

import android.app.Activity;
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
import com.driver.hire_me.fragments.RequestFragment;
import com.driver.hire_me.model.CategoryActors;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class RSRTripListAdaptor extends BaseAdapter {

    /**
     * Source of the category list, currency formatting and the notification sound.
     */
    private final Controller controller;
    /**
     * The caller's list itself is stored, not a copy, so changes the caller makes and clear() both
     * act on the same list.
     */
    private final ArrayList<TripModel> tripHistories;
    /**
     * Applied once per inflated row to the name and both address views.
     */
    private final Typeface typeface;
    /**
     * Receives each row action: call, accept, reject and view on map.
     */
    private final RequestFragment.ClickListenerCallback mCallback;
    /**
     * Passed along with a reject so the callback knows which fragment the request came from.
     */
    private final Fragment requestFragment;

    public RSRTripListAdaptor(Activity activity, ArrayList<TripModel> tripHistories, Typeface typeface, RequestFragment.ClickListenerCallback mCallback, Fragment fragment) {
        this.tripHistories = tripHistories;
        this.typeface = typeface;
        controller = (Controller) activity.getApplication();
        this.mCallback = mCallback;
        this.requestFragment = fragment;
    }

    @Override
    public int getCount() {
        return tripHistories.size();
    }

    @Override
    public Object getItem(int location) {
        return tripHistories.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids move when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        View view;
        // A new row gets a holder stored in its tag; a recycled row gets its holder back from that
        // tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.request_list_items, parent, false);
            holder = new MyViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
            view = convertView;
        }
        // Rows are bound only for a position inside the list; the localized labels below are set
        // in every case.
        if (position != -1 && tripHistories.size() > 0 && position <= tripHistories.size() - 1) {
            TripModel tripModel = (TripModel) getItem(position);
            if (tripModel.trip.getTrip_customer_details() != null) {
                holder.passengerDetails.setVisibility(View.VISIBLE);
            } else {
                holder.passengerDetails.setVisibility(View.GONE);
            }
            // Seat count and its layout appear only for shared trips, which have is_share equal to
            // "1".
            if (tripModel.trip.getIs_share().equalsIgnoreCase("1")) {
                holder.tvSeats.setText(String.format("%s", tripModel.trip.getSeats()));
                holder.layoutSeats.setVisibility(View.VISIBLE);
            } else {
                holder.layoutSeats.setVisibility(View.GONE);
            }

            // An image is loaded from the server only when hasProfileImagePath() returns true.
            // Otherwise the default user drawable is shown.
            if (tripModel.user.hasProfileImagePath())
                holder.thumbNail.setImageURI("https://api.example/ver5.1/webservices/images/originals/" + tripModel.user.getUProfileImagePath());
            else
                holder.thumbNail.setImageResource(R.drawable.user);
            holder.tvName.setText(tripModel.user.getU_name());

            // When there are pickup notes, they follow the pickup address after a blank line and
            // the special-notes label.
            if (tripModel.trip.getPickup_notes() != null) {
                holder.tvPickAddress.setText(String.format("%s\n\n%s %s", tripModel.trip.getTrip_from_loc(),
                        Localizer.getLocalizerString("k_1_s8_special_notes"), tripModel.trip.getPickup_notes()));
            } else {
                holder.tvPickAddress.setText(tripModel.trip.getTrip_from_loc());
            }

            CategoryActors categoryActor
                    = null;
            // The loop does not stop at the first hit, so if two categories share an id, the last
            // one wins; with no match, categoryActor stays null and both pay mode and fare are
            // hidden.
            for (CategoryActors categoryActors : controller.getCategoryResponseList()) {
                if (categoryActors.getCategory_id().equalsIgnoreCase(tripModel.trip.getCategory_id())) {
                    categoryActor = categoryActors;
                }
            }
            // Pay mode is shown only when it is non-blank, the category was found and its
            // show_paymode flag is "1".
            if (tripModel.trip.getTrip_pay_mode() != null && !tripModel.trip.getTrip_pay_mode().trim().isEmpty() && categoryActor != null && categoryActor.getShow_paymode().equalsIgnoreCase("1")) {
                holder.trip_pay_mode.setVisibility(View.VISIBLE);
                holder.trip_pay_mode.setText(String.format("%s %s", Localizer.getLocalizerString("k_1_s8_pay_via"), tripModel.trip.getTrip_pay_mode()));
            } else {
                holder.trip_pay_mode.setVisibility(View.GONE);
            }

            // Fare is shown only when the zero-aware amount parses above zero, for example "2.50",
            // and the category's show_fare flag is "1"; the displayed value is getTrip_pay_amount
            // formatted with the currency unit.
            if (tripModel.trip.getTrip_pay_amountZero() != null && Double.parseDouble(tripModel.trip.getTrip_pay_amountZero()) > 0 && categoryActor != null && categoryActor.getShow_fare().equalsIgnoreCase("1")) {
                holder.trip_pay_amount.setVisibility(View.VISIBLE);
                holder.trip_pay_amount.setText(String.format("%s %s", Localizer.getLocalizerString("k_1_s8_est"), controller.formatAmountWithCurrencyUnit(tripModel.trip.getTrip_pay_amount())));
            } else {
                holder.trip_pay_amount.setVisibility(View.GONE);
            }

            holder.requestAcceptButton.setText(Localizer.getLocalizerString("k_1_s9_accept"));
            String date;
            try {
                // A round outstation trip (is_oneway "0") with an end date shows a start-to-end
                // range over two lines; every other trip shows the start date alone.
                if (tripModel.trip.getTrip_type().equalsIgnoreCase("outstation") && tripModel.trip.getIs_oneway().equalsIgnoreCase("0")
                        && tripModel.trip.getTrip_end_date() != null) {
                    date = String.format("@%s \n%s %s",
                            Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_date()),
                            Localizer.getLocalizerString("to"),
                            Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_end_date()));
                } else {
                    date = String.format("@%s", Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_date()));
                }
            }catch (Exception e) {
                // Any exception while building the range, such as a null trip type or oneway flag,
                // falls back to the start date alone.
                date = String.format("@%s", Utils.convertServerDateToAppLocalDate(tripModel.trip.getTrip_date()));
            }
            holder.dateTrip.setText(date);
            holder.tvDropAddress.setText(tripModel.trip.getTrip_to_loc());
            // The row layout carries the trip so code outside this adapter can read it from the
            // view.
            holder.request_layout.setTag(tripModel);

            // A trip with is_delivery non-null and not "1" gets the destination block and accept
            // button; a null flag or "1" hides both and shows the delivery marker instead.
            if (tripModel.trip.getIs_delivery() != null && !tripModel.trip.getIs_delivery().equals("1")) {
                holder.destinationLayoutT.setVisibility(View.VISIBLE);
                holder.requestAcceptButton.setVisibility(View.VISIBLE);
                holder.isDeliveryView.setVisibility(View.GONE);
            } else {
                holder.destinationLayoutT.setVisibility(View.GONE);
                holder.requestAcceptButton.setVisibility(View.GONE);
                holder.isDeliveryView.setVisibility(View.VISIBLE);
            }


            // The call button reads the trip back from its own tag, so the handler always uses the
            // trip this row was last bound to.
            holder.callMe.setTag(tripModel);
            // callMe button
            holder.callMe.setOnClickListener(v -> {
                if (v.getTag() instanceof TripModel) {
                    TripModel tag = (TripModel) v.getTag();
                    mCallback.onCallRider(tag);
                }
            });

            holder.requestAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position and tripModel are captured when the view is bound. The bounds check
                    // ignores a click after the list shrinks, and the trip handed over is the
                    // captured tripModel that the row shows.
                    if (position != -1 && position < tripHistories.size()) {
                        if (tripModel.trip.getIs_delivery() != null && !tripModel.trip.getIs_delivery().equals("1")) {
                            controller.stopNotificationSound();
                            mCallback.onAcceptRSTrip(tripModel);
                        }
                    }
                }
            });

            holder.request_reject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reject uses the same bounds and delivery checks as accept, so delivery rows
                    // ignore both buttons.
                    if (position != -1 && position < tripHistories.size()) {
                        if (tripModel.trip.getIs_delivery() != null && !tripModel.trip.getIs_delivery().equals("1")) {
                            controller.stopNotificationSound();
                            mCallback.onRejectTrip(tripModel, requestFragment);
                        }
                    }
                }
            });

            holder.pickupAddressMap.setTag(tripModel);
            holder.pickupAddressMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag check skips the click when the view carries no TripModel.
                    if (v.getTag() instanceof TripModel) {
                        TripModel tag = (TripModel) v.getTag();
                        // Without a drop location, only the pickup point is passed; otherwise
                        // pickup and drop points are both passed. This button always passes true
                        // as the last argument.
                        if (tag.trip.getTrip_to_locNull() == null) {
                            mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"), tag.trip.getTrip_id(),
                                    new LatLng(Double.parseDouble(tag.trip.getTrip_scheduled_pick_lat()),
                                            Double.parseDouble(tag.trip.getTrip_scheduled_pick_lng())), true);
                        } else {
                            mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"), tag.trip.getTrip_id()
                                    , new LatLng(Double.parseDouble(tag.trip.getTrip_scheduled_pick_lat()),
                                            Double.parseDouble(tag.trip.getTrip_scheduled_pick_lng())),
                                    new LatLng(Double.parseDouble(tag.trip.getTrip_scheduled_drop_lat()),
                                            Double.parseDouble(tag.trip.getTrip_scheduled_drop_lng())), true);
                        }

                    }
                }
            });

            holder.dropAddressView.setTag(tripModel);
            holder.dropAddressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() instanceof TripModel) {
                        TripModel tag = (TripModel) v.getTag();
                        // With no drop location, this button behaves exactly like the pickup
                        // button, using the pickup title, pickup point and true.
                        if (tag.trip.getTrip_to_locNull() == null) {
                            mCallback.viewOnMap(Localizer.getLocalizerString("k_r72_s3_pikup_details"), tag.trip.getTrip_id(),
                                    new LatLng(Double.parseDouble(tag.trip.getTrip_scheduled_pick_lat()),
                                            Double.parseDouble(tag.trip.getTrip_scheduled_pick_lng())), true);
                        } else {
                            // With a drop location, the drop-off title is used and false is
                            // passed, unlike the pickup button's true.
                            mCallback.viewOnMap(Localizer.getLocalizerString("k_13_s11_drop_off_details"), tag.trip.getTrip_id()
                                    , new LatLng(Double.parseDouble(tag.trip.getTrip_scheduled_pick_lat()),
                                            Double.parseDouble(tag.trip.getTrip_scheduled_pick_lng())),
                                    new LatLng(Double.parseDouble(tag.trip.getTrip_scheduled_drop_lat()),
                                            Double.parseDouble(tag.trip.getTrip_scheduled_drop_lng())), false);
                        }

                    }
                }
            });
            // Runs after the delivery block, so this check has the final say on
            // destinationLayoutT's visibility.
            if (Utils.isDropAvailable(tripModel)) {
                holder.lin.setVisibility(View.VISIBLE);
                holder.destinationLayoutT.setVisibility(View.VISIBLE);

            } else {
                holder.lin.setVisibility(View.GONE);
                holder.destinationLayoutT.setVisibility(View.GONE);
            }

            holder.tvTripHistoryServiceName.setText(tripModel.trip.getCat_name());
            // The plain category name is replaced by a composed label. Outstation gives "type
            // (single or round trip) - category", rental gives "type (package name) - category",
            // and other shared trips use the pool-request label in place of the type.
            if (tripModel.trip.getTrip_type().equalsIgnoreCase("outstation")) {
                holder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tripModel.trip.getTrip_type()),
                        tripModel.trip.getIs_oneway().equalsIgnoreCase("1")
                                ? Localizer.getLocalizerString("k_1_s40_sngl_trp") :
                                Localizer.getLocalizerString("k_1_s40_rnd_trp"), tripModel.trip.getCat_name()));
            } else if (tripModel.trip.getTrip_type().equalsIgnoreCase("rental")) {
                holder.tvTripHistoryServiceName.setText(String.format("%s (%s) - %s", Utils.getTextForTripType(tripModel.trip.getTrip_type())
                        , tripModel.trip.getPkg_cat_name(), tripModel.trip.getCat_name()));
            } else {
                if (!tripModel.trip.getIs_share().equalsIgnoreCase("1")) {
                    holder.tvTripHistoryServiceName.setText(String.format("%s - %s", Utils.getTextForTripType(tripModel.trip.getTrip_type()), tripModel.trip.getCat_name()));
                } else {
                    holder.tvTripHistoryServiceName.setText(String.format("%s - %s", Localizer.getLocalizerString("k_r25_s3_pool_rqst"), tripModel.trip.getCat_name()));
                }
            }
        }
        // Static labels are set on each bind, so a recycled row always shows the current localized
        // strings.
        setLocalizeData(holder);
        return view;
    }

    private void setLocalizeData(MyViewHolder holder) {
        holder.msa_tv_pickup.setText(Localizer.getLocalizerString("k_1_s11_pickup_n_loc"));
        holder.msa_tv_drop.setText(Localizer.getLocalizerString("k_11_s8_search_drop_location"));
        holder.callMe.setText(Localizer.getLocalizerString("s_2_s10_call_me"));
    }

    /**
     * Empties the caller's list as well, because it is held by reference, and then redraws the
     * list.
     */
    public void clear() {
        tripHistories.clear();
        notifyDataSetChanged();
    }

    /**
     * Looks up each row's child views once when the row is inflated, so getView does not search
     * the layout on every bind.
     */
    private class MyViewHolder {
        TextView tvName, dateTrip, tvPickAddress, tvDropAddress, requestAcceptButton, trip_pay_amount, passengerDetails, tvSeats, tvTripHistoryServiceName, isDeliveryView;
        SimpleDraweeView thumbNail;
        ImageView pickupAddressMap, dropAddressView, request_reject;
        TextView trip_pay_mode;
        RelativeLayout request_layout;
        LinearLayout destinationLayoutT;
        final TextView callMe;
        final TextView msa_tv_drop, msa_tv_pickup;
        View lin, layoutSeats;

        MyViewHolder(View view) {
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
            tvSeats = view.findViewById(R.id.tvSeats);
            layoutSeats = view.findViewById(R.id.layoutSeats);
            lin = view.findViewById(R.id.lin);
            tvTripHistoryServiceName = view.findViewById(R.id.tvTripHistoryServiceName);
        }
    }

}
