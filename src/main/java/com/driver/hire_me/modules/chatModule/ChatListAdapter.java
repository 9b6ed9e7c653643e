/*
 * Renders ChatModel messages in a RecyclerView, picking a right-aligned or left-aligned row layout
 * from each message's view type. It keeps the list it is given, so appends that ChatActivity makes
 * to that list show up once an adapter over it is rebound. Each row shows the time, the message
 * text and a sender label.
 */
package com.driver.hire_me.modules.chatModule;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.utils.Localizer;

import java.util.ArrayList;

public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {
    private final Activity activity;
    private final ArrayList<ChatModel> chatModels;

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView time;
        TextView message;
        TextView username;

        ViewHolder(View v) {
            super(v);
            time = v.findViewById(R.id.time);
            message = v.findViewById(R.id.message_body);
            username = v.findViewById(R.id.user_name);
        }
    }

    public ChatListAdapter(Activity activity, ArrayList<ChatModel> chatModels) {
        this.activity = activity;
        this.chatModels = chatModels;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // view type 0 is the own message (right side), 1 is the other party (left side)
        int layoutId = viewType == 0 ? R.layout.chat_item_right : viewType == 1 ? R.layout.chat_item_left : -1;
        View vi = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(vi);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatModel chatModel = chatModels.get(position);

        holder.time.setText(chatModel.getTime());

        holder.message.setText(chatModel.getMessage());

        // Own messages are labelled with the localized word for "me", and others with the sender's
        // user_name. A role in parentheses follows in both cases: rider when isIs_user() is true,
        // driver otherwise, for example "name (driver)".
        holder.username.setText((chatModel.getViewType() == 0) ? Localizer.getLocalizerString("k_s11_me") + " (" + (chatModel.isIs_user() ? Localizer.getLocalizerString("k_s5_rider") : Localizer.getLocalizerString("k_r1_s8_driver")) + ")" : chatModel.getUser_name() + " (" + (chatModel.isIs_user() ? Localizer.getLocalizerString("k_s5_rider") : Localizer.getLocalizerString("k_r1_s8_driver")) + ")");
    }

    /**
     * The view type stored in each ChatModel drives the layout choice in onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return chatModels.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return chatModels.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
