/*
 * Binds a list of referrals to RecyclerView rows showing a status badge, a status line, the target
 * type, a name and the created date. "Completed" rows describe the reward according to its type,
 * "joined" rows show a joined message, and any other status is shown raw on white. Every branch
 * sets both status views, so recycled rows never keep text or backgrounds from an earlier item.
 * setReferrals swaps in a new list and rebinds all rows.
 */
package com.driver.hire_me.modules.referralModule;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;

import java.util.ArrayList;

public class ReferralAdapter extends RecyclerView.Adapter<ReferralAdapter.MyViewHolder> {

    /**
     * Stored as passed, not copied; it is read by position on every bind.
     */
    private ArrayList<Referral> referrals;
    Context context;

    public ReferralAdapter(ArrayList<Referral> referrals, Context context) {
        this.referrals = referrals;
        this.context = context;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.referral_list_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // An out-of-range position leaves the row as it was and skips binding.
        if (position == -1 || position >= referrals.size()) {
            return;
        }
        final Referral referral = referrals.get(position);
        // getStatus is called without a null check, so every referral must carry a status.
        if (referral.getStatus().equalsIgnoreCase("Completed")) {
            holder.tvStatus.setBackgroundResource(R.drawable.rounded_corner_completed);
            holder.tvStatus.setText(Localizer.getLocalizerString("k_9_s4_completed"));
            if (referral.getRewardType().equalsIgnoreCase("d_comm")) {
                // Joins five parts with spaces: the description, the localized "from" word, the
                // start date, the localized "to" word and the end date, with both dates converted
                // by Utils.
                holder.tvStatusText.setText(String.format("%s %s %s %s %s", referral.getRewardDesc(),
                        Localizer.getLocalizerString("k_9_s4_from"),
                        Utils.convertServerDateOnlyToAppLocalDateOnly(referral.getStDt()),
                        Localizer.getLocalizerString("k_9_s4_to"),
                        Utils.convertServerDateOnlyToAppLocalDateOnly(referral.getEtDt())));
            } else if (referral.getRewardType().equalsIgnoreCase("u_cash") ||
                    referral.getRewardType().equalsIgnoreCase("d_cash")) {
                // Cash rewards of either kind show only the description. Any other reward type
                // clears the line so a recycled row keeps no old text.
                holder.tvStatusText.setText(String.format("%s", referral.getRewardDesc()));
            } else {
                holder.tvStatusText.setText("");
            }
        } else if (referral.getStatus().equalsIgnoreCase("joined")) {
            holder.tvStatus.setBackgroundResource(R.drawable.rounded_corner_joined);
            holder.tvStatus.setText(Localizer.getLocalizerString("k_9_s4_joined"));
            holder.tvStatusText.setText(Localizer.getLocalizerString("k_9_s4_joined_msg"));
        } else {
            // An unknown status is shown as the server sent it, on a white background.
            holder.tvStatus.setBackgroundResource(R.color.white);
            holder.tvStatus.setText(referral.getStatus());
            holder.tvStatusText.setText("");
        }
        holder.tvType.setText(referral.getToType());

        // If both a driver and a user are present, the user is applied last, so its name and green
        // color win; with neither, the row shows no name in the plain color.
        holder.tvName.setText("");
        holder.tvType.setTextColor(holder.typeColor);
        if (referral.getDriver() != null) {
            holder.tvName.setText(String.format("%s", referral.getDriver().getD_fname()));
            holder.tvType.setTextColor(Color.BLUE);
        }
        if (referral.getUser() != null) {
            holder.tvName.setText(String.format("%s", referral.getUser().getU_fname()));
            holder.tvType.setTextColor(Color.GREEN);
        }
        // The created date goes through the same server-to-local date conversion as the reward
        // dates.
        holder.tvDate.setText(Utils.convertServerDateOnlyToAppLocalDateOnly(referral.getCreated()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

    @Override
    public int getItemCount() {
        return referrals.size();
    }

    /**
     * Replaces the list reference and tells the RecyclerView that every row must be rebound.
     */
    public void setReferrals(ArrayList<Referral> referrals) {
        this.referrals = referrals;
        this.notifyDataSetChanged();
    }

    /**
     * typeColor is read right after inflation, before any bind recolors tvType. That lets each
     * bind restore the layout's original color.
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
