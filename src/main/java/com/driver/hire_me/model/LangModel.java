package com.driver.hire_me.model;

/** One language of languageapi/getlanguages: {"code":..,"name":..,"active":..}; checked marks the chosen row. */
public class LangModel extends BaseModel {

    private String code;
    private String name;
    private String active;
    /**
     * Not one of the reply's keys; stays false until setisChecked marks this row as the picked
     * one.
     */
    private boolean isChecked;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** "1" when the language can be chosen. */
    public String getActive() {
        return active;
    }

    public boolean getisChecked() {
        return isChecked;
    }

    public void setisChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
