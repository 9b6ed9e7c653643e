/*
 * Binds NotificationResponse items into rows of the notification layout, showing the title, the
 * message and a formatted creation time. Tapping a row whose url is non-empty opens
 * NotificationDetails with that item attached as a serializable extra. Rows without a url ignore
 * taps. NotificationActivity swaps in fresh data through setNotificationResponse.
 */
package com.driver.hire_me.modules.notificationsModule;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.utils.Utils;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.MyViewHolder> {

    Context context;
    /**
     * Holds the list that was passed in, by reference, until setNotificationResponse replaces it.
     */
    private ArrayList<NotificationResponse> notificationResponses;
    NotificationActivity notificationActivity;

    public NotificationAdapter( ArrayList<NotificationResponse> notificationResponses,Context context,NotificationActivity notificationActivity) {
        this.notificationResponses = notificationResponses;
        this.context = context;
        this.notificationActivity = notificationActivity;
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView heading,desc,createdTime;
        public MyViewHolder(View v) {
            super(v);
            heading = v.findViewById(R.id.heading);
            desc = v.findViewById(R.id.desc);

            createdTime  = v.findViewById(R.id.createdTime);
        }
    }


    @Override
    public NotificationAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notification, parent, false);
        return new NotificationAdapter.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(NotificationAdapter.MyViewHolder holder, final int position) {
        holder.heading.setText(notificationResponses.get(position).getTitle());
        holder.desc.setText(notificationResponses.get(position).getMessage());

        // The + "" turns whatever getTimeForNotification returns into a String for setText.
        holder.createdTime.setText(Utils.getTimeForNotification(notificationResponses.get(position).getCreated())+"");
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null or empty url means there is nothing to open, so the tap does nothing.
                if(notificationResponses.get(position).getUrl()!= null && !notificationResponses.get(position).getUrl().equalsIgnoreCase("")){
                    Intent intent = new Intent(context, NotificationDetails.class);
                    intent.putExtra("notificationResponse",notificationResponses.get(position));
                    // Required because this context is the application context supplied by
                    // NotificationActivity, and starting an activity from a non-activity context
                    // needs a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return notificationResponses.size();
    }


    public void setNotificationResponse(ArrayList<NotificationResponse> notificationResponse ){
        this.notificationResponses = notificationResponse;
        // Redraws every row, since the whole list may differ from the previous one.
        notifyDataSetChanged();
    }
}
