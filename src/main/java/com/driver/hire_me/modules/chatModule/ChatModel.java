package com.driver.hire_me.modules.chatModule;

/**
 * One chat message as stored under Chats/<trip_id>/<key> (read by the database from the fields
 * that have a getter), plus what ChatActivity works out for the list: the shown time, the text to
 * show and the view type (0 own message, 1 the other party's).
 */
public class ChatModel {

    private String text;
    private String from;
    /**
     * Zero when the stored message has no timeStamp.
     */
    private long timeStamp;
    private boolean is_read;
    private boolean is_user;
    private String user_name;

    private String time;
    private String message;
    /**
     * Defaults to 0, the own-message layout, until setViewType is called.
     */
    private int viewType;

    /**
     * The database builds messages through this no-argument constructor, so it must stay public.
     */
    public ChatModel() {
    }

    public String getText() {
        return text;
    }

    public String getFrom() {
        return from;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isIs_read() {
        return is_read;
    }

    public boolean isIs_user() {
        return is_user;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
}
