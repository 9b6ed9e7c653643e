/*
 * Holds one passenger's details, which nothing in this class can change, plus a selected flag that
 * other code can set and read.
 */
package com.driver.hire_me.modules.recurringModule.model;

import com.driver.hire_me.model.BaseModel;

/**
 * One passenger of a trip, as the server sends it in a trip's trip_members JSON array.
 */
public class Passenger extends BaseModel {

    private String id;
    private String name;
    private String surname;
    private String gender;
    private String date_birth;
    private String special_requirement;
    /**
     * Starts false and changes only through setSelected; it is the only field with a setter.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getGender() {
        return gender;
    }

    public String getDate_birth() {
        return date_birth;
    }

    public String getSpecial_requirement() {
        return special_requirement;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
