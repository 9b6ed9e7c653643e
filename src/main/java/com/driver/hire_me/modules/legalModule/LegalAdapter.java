/*
 * Binds a list of LegalOption entries to rows that show each title. Every row stores its option as
 * the view tag and shares one click listener supplied by the caller, so the listener learns which
 * option was tapped from the tag alone.
 */
package com.driver.hire_me.modules.legalModule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;

import java.util.ArrayList;

public class LegalAdapter extends RecyclerView.Adapter<LegalAdapter.MyViewHolder> {
    Context context;
    /**
     * Held by reference; setLegalOptions swaps it for another list.
     */
    private ArrayList<LegalOption> legalOptions;
    private final View.OnClickListener legalClickListener;

    public LegalAdapter(ArrayList<LegalOption> legalOptions, Context context, View.OnClickListener onClickListener) {
        this.legalOptions = legalOptions;
        this.context = context;
        this.legalClickListener = onClickListener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.legal_options_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        LegalOption legalOption = legalOptions.get(position);
        holder.title.setText(legalOption.getTitle());
        // The tag is set on every bind because holders are reused across positions.
        holder.itemView.setTag(legalOption);
        holder.itemView.setOnClickListener(legalClickListener);
    }

    @Override
    public int getItemCount() {
        return legalOptions.size();
    }

    /**
     * Replaces the list and redraws every row, since notifyDataSetChanged carries no finer change
     * detail.
     */
    public void setLegalOptions(ArrayList<LegalOption> legalOptions) {
        this.legalOptions = legalOptions;
        notifyDataSetChanged();
    }

    /**
     * Caches the title and icon views of one row.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView icon;

        public MyViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            icon = view.findViewById(R.id.icon);
        }
    }
}
