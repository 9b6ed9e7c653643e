/*
 * Shows a list of Trip records as delivery rows in a RecyclerView, one row per list entry.
 * onCreateViewHolder inflates a row and its ViewHolder caches the child views. onBindViewHolder
 * then fills them from the trip at that position: it picks the pickup text, the first delivery
 * image and a localized status label, and re-applies the fixed localized captions. The list is
 * held by reference, so a caller that changes it must notify the adapter. Tapping the view-image
 * text opens ViewImageActivity with the image address stored in that text's tag.
 */
package com.driver.hire_me.modules.deliveryModule.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.model.Trip;
import com.driver.hire_me.modules.deliveryModule.ViewImageActivity;
import com.driver.hire_me.utils.Localizer;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class DeliveryAdapter extends RecyclerView.Adapter<DeliveryAdapter.ViewHolder> {
    /**
     * Prefix joined to each image's relative path to build the full address that is loaded and
     * also passed to the viewer.
     */
    private static final String BASE_URL_IMAGE = "https://images.example/ver5.1/webservices/images/originals/";
    /**
     * Kept as given, not copied; getItemCount and binding read it directly.
     */
    private final List<Trip> deliveries;
    /**
     * Used to start the image viewer; it may not be an Activity, hence the new-task flag on that
     * Intent.
     */
    Context context;

    public DeliveryAdapter(List<Trip> deliveries, Context context) {
        this.deliveries = deliveries;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.delivery_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null entry skips all binding, so the holder's views stay as they were.
        Trip delivery = deliveries.get(position);
        if (delivery != null) {
            holder.paidBy.setText(delivery.getPaidBy());
            // Empty notes show "---" in place of a blank field.
            holder.description.setText(delivery.getDeliveryNotes().isEmpty() ? "---" : delivery.getDeliveryNotes());
            // Formatting of the amount, including the currency unit, is left to the application
            // Controller singleton.
            holder.amount.setText(Controller.getInstance().formatAmountWithCurrencyUnit(delivery.getTrip_pay_amount()));

            // Without a receiver the name view is not updated.
            if (delivery.getReceiver() != null) {
                holder.receiverName.setText(delivery.getReceiver().getU_name());
            }
            holder.dropLocation.setText(delivery.getTrip_to_loc());

            // The actual pickup address is used when it is non-null, not the literal text "null"
            // and not blank; otherwise the planned from-location is used. Pickup notes, when
            // present, are put in front: notes "Gate 2" and address "Main St" give "Gate 2, Main
            // St".
            if (delivery.getActual_from_loc() != null && !delivery.getActual_from_loc().equals("null") && delivery.getActual_from_loc().trim().length() != 0) {
                if (delivery.getPickup_notes() != null) {
                    holder.pickupLocation.setText(String.format("%s, %s", delivery.getPickup_notes(), delivery.getActual_from_loc()));

                } else {
                    holder.pickupLocation.setText(delivery.getActual_from_loc());
                }
            } else {
                if (delivery.getPickup_notes() != null) {
                    holder.pickupLocation.setText(String.format("%s, %s", delivery.getPickup_notes(), delivery.getTrip_from_loc()));

                } else {
                    holder.pickupLocation.setText(delivery.getTrip_from_loc());

                }
            }

            // Only the first image is shown, and the image view and the tag get the same full
            // address. With no images the section and its divider are hidden and the tag is
            // cleared. This must happen on every bind, since a recycled holder may still carry a
            // previous row's tag.
            if (delivery.getImage() != null && delivery.getImage().size() > 0) {
                holder.lineDelivery.setVisibility(View.VISIBLE);
                holder.layoutDeliveryImage.setVisibility(View.VISIBLE);
                holder.ivDeliveryImage.setImageURI(BASE_URL_IMAGE + delivery.getImage().get(0).getImgPath());
                holder.tvViewImage.setTag(BASE_URL_IMAGE + delivery.getImage().get(0).getImgPath());
            } else {
                holder.layoutDeliveryImage.setVisibility(View.GONE);
                holder.lineDelivery.setVisibility(View.GONE);
                holder.tvViewImage.setTag(null);
            }
            // The listener reads the tag at click time, so a cleared tag makes the tap do nothing.
            holder.tvViewImage.setOnClickListener(view -> {
                if (view.getTag() != null) {
                    Intent intent = new Intent(context, ViewImageActivity.class);
                    intent.putExtra("img_url", (String) view.getTag());
                    // Starting an activity from a context that is not an Activity requires a new
                    // task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });
            // Checks run in order and the first match picks the label: paid and completed; then
            // paid_cancel, or completed but not paid; then either cancel status; then request;
            // anything else reads as in progress. All comparisons ignore case. A completed trip
            // whose pay status is null fails the first four tests and so shows in progress.
            if (delivery.getTrip_pay_status() != null && delivery.getTrip_pay_status().equalsIgnoreCase("Paid") && delivery.getTrip_status().equalsIgnoreCase("completed")) {
                holder.deliveryStatus.setText(Localizer.getLocalizerString("k_com_18_completed"));
            } else if (delivery.getTrip_status().equalsIgnoreCase("paid_cancel") || (delivery.getTrip_pay_status() != null && !delivery.getTrip_pay_status().equalsIgnoreCase("Paid") && delivery.getTrip_status().equalsIgnoreCase("completed"))) {
                holder.deliveryStatus.setText(Localizer.getLocalizerString("k_con_21_trip_payment_awaited"));
            } else if (delivery.getTrip_status().equalsIgnoreCase("cancel") || delivery.getTrip_status().equalsIgnoreCase("p_cancel_pickup")) {
                holder.deliveryStatus.setText(Localizer.getLocalizerString("k_r8_s10_cancelled"));
            } else if (delivery.getTrip_status().equalsIgnoreCase("request")) {
                holder.deliveryStatus.setText(Localizer.getLocalizerString("k_con_21_request"));
            } else {
                holder.deliveryStatus.setText(Localizer.getLocalizerString("k_com_18_in_prgrs"));
            }
            // Captions are set again from the Localizer on every bind, so they follow the current
            // localization.
            setLocalized(holder);
        }
    }

    /**
     * Sets the fixed field captions of one row; none of them depend on the trip.
     */
    private void setLocalized(ViewHolder holder) {
        holder.tvStatusLabel.setText(Localizer.getLocalizerString("k_com_s_18_dlvry_status"));
        holder.tvPaidByLabel.setText(Localizer.getLocalizerString("k_14_s8_pyd_by"));
        holder.tvPriceLabel.setText(Localizer.getLocalizerString("k_3_s5_amount"));
        holder.tvDescriptionLabel.setText(Localizer.getLocalizerString("k_3_s5_desc"));
        holder.tvReceiverNameLabel.setText(Localizer.getLocalizerString("k_r12_s9_receiver_name"));
        holder.msa_tv_pickup.setText(Localizer.getLocalizerString("k_1_s11_pickup_n_loc"));
        holder.msa_tv_drop.setText(Localizer.getLocalizerString("k_11_s8_search_drop_location"));
        holder.tvViewImage.setText(Localizer.getLocalizerString("k_97_s4_view_img"));
    }

    @Override
    public int getItemCount() {
        return deliveries.size();
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so an id follows the slot in the list, not the
        // trip.
        return position;
    }

    /**
     * Looks up every child view once when a row is inflated, so binding avoids repeated
     * findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvStatusLabel;
        private final TextView tvPaidByLabel;
        private final TextView tvPriceLabel;
        private final TextView tvDescriptionLabel;
        private final TextView tvReceiverNameLabel;
        private final TextView deliveryStatus;
        private final View lineDelivery;
        private final TextView msa_tv_pickup;
        private final TextView msa_tv_drop;
        private final TextView paidBy;
        private final TextView receiverName;
        private final TextView amount;
        private final TextView dropLocation;
        private final TextView pickupLocation;
        private final TextView description;
        private final SimpleDraweeView ivDeliveryImage;
        private final LinearLayout layoutDeliveryImage;
        private final TextView tvViewImage;

        public ViewHolder(View itemView) {
            super(itemView);
            tvStatusLabel = itemView.findViewById(R.id.tvStatusLabel);
            tvPaidByLabel = itemView.findViewById(R.id.tvPaidByLabel);
            tvPriceLabel = itemView.findViewById(R.id.tvPriceLabel);
            tvDescriptionLabel = itemView.findViewById(R.id.tvDescriptionLabel);
            tvReceiverNameLabel = itemView.findViewById(R.id.tvReceiverNameLabel);
            deliveryStatus = itemView.findViewById(R.id.deliveryStatus);
            lineDelivery = itemView.findViewById(R.id.lineDelivery);
            msa_tv_pickup = itemView.findViewById(R.id.msa_tv_pickup);
            msa_tv_drop = itemView.findViewById(R.id.msa_tv_drop);
            paidBy = itemView.findViewById(R.id.paid_by);
            receiverName = itemView.findViewById(R.id.receiver_name);
            amount = itemView.findViewById(R.id.price_Delivery);
            dropLocation = itemView.findViewById(R.id.drop_location);
            pickupLocation = itemView.findViewById(R.id.pickup_location);
            description = itemView.findViewById(R.id.description_Delicvcery);
            ivDeliveryImage = itemView.findViewById(R.id.ivDeliveryImage);
            layoutDeliveryImage = itemView.findViewById(R.id.layoutDeliveryImage);
            tvViewImage = itemView.findViewById(R.id.tvViewImage);
        }
    }
}
