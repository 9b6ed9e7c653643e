/*
 * Renders referrals for a ListView-style BaseAdapter using the same row layout and status rules as
 * the RecyclerView adapter. getView inflates a row only when none is given to reuse, stores its
 * view holder in the view's tag, and recovers the holder from the tag on later calls. The list is
 * kept by reference: clear and addReferrals change it in place and then notify the list view to
 * redraw. A RecyclerView.ViewHolder subclass is reused here only to hold the row's view lookups.
 */
package com.driver.hire_me.modules.referralModule;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;

import java.util.ArrayList;
import java.util.List;

class ReferralAdapterList extends BaseAdapter {

    /**
     * The caller's ArrayList itself, so clear and addReferrals also change the list the caller
     * holds.
     */
    private final List<Referral> referrals;
    private final Activity activity;
    private final Controller controller;
    Dialog dialog;
    boolean isLoading = false;

    public ReferralAdapterList(Activity activity, ArrayList<Referral> referralArrayList) {
        this.referrals = referralArrayList;
        this.activity = activity;
        // The activity's Application must be a Controller, or this cast throws.
        this.controller = (Controller) activity.getApplication();
    }

    @Override
    public int getCount() {
        return referrals.size();
    }

    @Override
    public Referral getItem(int position) {
        return referrals.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyViewHolder holder;
        // A reused row must have been created by this adapter, because its tag is cast straight to
        // MyViewHolder.
        if (convertView == null) {
            final View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.referral_list_item, parent, false);
            holder = new MyViewHolder(itemView);
            convertView = itemView;
            convertView.setTag(holder);
        } else {
            holder = (MyViewHolder) convertView.getTag();
        }

        // An out-of-range position returns the row without rebinding it.
        if (position == -1 || position >= referrals.size()) {
            return convertView;
        }
        final Referral referral = referrals.get(position);
        // Status must be non-null here as well, because equalsIgnoreCase is called on it directly.
        if (referral.getStatus().equalsIgnoreCase("Completed")) {
            holder.tvStatus.setBackgroundResource(R.drawable.rounded_corner_completed);
            holder.tvStatus.setText(Localizer.getLocalizerString("k_9_s4_completed"));
            if (referral.getRewardType().equalsIgnoreCase("d_comm")) {
                // Five space-separated parts: the description, the "from" word, the converted
                // start date, the "to" word and the converted end date.
                holder.tvStatusText.setText(String.format("%s %s %s %s %s", referral.getRewardDesc(),
                        Localizer.getLocalizerString("k_9_s4_from"),
                        Utils.convertServerDateOnlyToAppLocalDateOnly(referral.getStDt()),
                        Localizer.getLocalizerString("k_9_s4_to"),
                        Utils.convertServerDateOnlyToAppLocalDateOnly(referral.getEtDt())));
            } else if (referral.getRewardType().equalsIgnoreCase("u_cash") ||
                    referral.getRewardType().equalsIgnoreCase("d_cash")) {
                // Cash rewards show only the description. Other reward types clear the line so
                // text from a reused row does not linger.
                holder.tvStatusText.setText(String.format("%s", referral.getRewardDesc()));
            } else {
                holder.tvStatusText.setText("");
            }
        } else if (referral.getStatus().equalsIgnoreCase("joined")) {
            holder.tvStatus.setBackgroundResource(R.drawable.rounded_corner_joined);
            holder.tvStatus.setText(Localizer.getLocalizerString("k_9_s4_joined"));
            holder.tvStatusText.setText(Localizer.getLocalizerString("k_9_s4_joined_msg"));
        } else {
            // Any other status is shown raw on a white background.
            holder.tvStatus.setBackgroundResource(R.color.white);
            holder.tvStatus.setText(referral.getStatus());
            holder.tvStatusText.setText("");
        }
        holder.tvType.setText(referral.getToType());

        // With neither a driver nor a user, the row shows no name in the plain color.
        holder.tvName.setText("");
        holder.tvType.setTextColor(holder.typeColor);
        if (referral.getDriver() != null) {
            holder.tvName.setText(String.format("%s", referral.getDriver().getD_fname()));
            holder.tvType.setTextColor(Color.BLUE);
        }
        // The user is checked after the driver, so when both are present the user's name and green
        // color are the ones that remain.
        if (referral.getUser() != null) {
            holder.tvName.setText(String.format("%s", referral.getUser().getU_fname()));
            holder.tvType.setTextColor(Color.GREEN);
        }
        holder.tvDate.setText(Utils.convertServerDateOnlyToAppLocalDateOnly(referral.getCreated()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return convertView;
    }

    /**
     * The id is just the position, so it does not follow an item across clear or addReferrals.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Empties the shared list in place and redraws the now-empty list.
     */
    public void clear() {
        referrals.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the end of the existing list, keeping earlier rows, and redraws.
     */
    public void addReferrals(ArrayList<Referral> referrals) {
        this.referrals.addAll(referrals);
        notifyDataSetChanged();
    }

    /**
     * typeColor is captured from the freshly inflated layout, before any binding recolors tvType.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvType, tvStatus, tvDate, tvStatusText;
        final ColorStateList typeColor;

        public MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvType = view.findViewById(R.id.tvType);
            tvStatus = view.findViewById(R.id.tvStatus);
            tvDate = view.findViewById(R.id.tvDate);
            tvStatusText = view.findViewById(R.id.tvStatusText);
            typeColor = tvType.getTextColors();
        }
    }

}
