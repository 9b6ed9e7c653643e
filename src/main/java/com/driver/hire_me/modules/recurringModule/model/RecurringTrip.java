/*
 * Holds one recurring trip's fields as strings, with getters and setters that pass values through
 * unchanged; only getNo_of_days rewrites what it returns.
 */
package com.driver.hire_me.modules.recurringModule.model;

import com.driver.hire_me.model.BaseModel;

public class RecurringTrip extends BaseModel {

    private  String recurring_trip_id;
    private  String no_of_days;
    private  String user_id;
    private  String trip_time;
    private  String start_date;
    private  String end_date;

    public String getRecurring_trip_id() {
        return recurring_trip_id;
    }

    public void setRecurring_trip_id(String recurring_trip_id) {
        this.recurring_trip_id = recurring_trip_id;
    }

    public String getNo_of_days() {
        // Null, empty, and the literal text "null" in any letter case all come back as null.
        // Callers then test for a single absent value, not three.
        if (no_of_days != null && !no_of_days.isEmpty() && !no_of_days.equalsIgnoreCase("null"))
            return no_of_days;
        else return null;
    }

    public void setNo_of_days(String no_of_days) {
        this.no_of_days = no_of_days;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getTrip_time() {
        return trip_time;
    }

    public void setTrip_time(String trip_time) {
        this.trip_time = trip_time;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }
}
