package com.driver.hire_me.model.mapHelper.distance_martix;

/** A Distance Matrix distance: its value in metres. */
public class Distance {

    /**
     * It is an Integer, so it stays null when the reply has no "value"; check before unboxing.
     */
    private Integer value;

    public Integer getValue() {
        return value;
    }
}
