package com.driver.hire_me.model.mapHelper.distance_martix;

/** One origin-destination pair of a Distance Matrix reply: its status and distance. */
public class Element {

    private String status;
    /**
     * Null when the reply has no "distance" key, which the Distance Matrix API leaves out for
     * elements that are not "OK".
     */
    private Distance distance;

    /** "OK", "NOT_FOUND", ... */
    public String getStatus() {
        return status;
    }

    public Distance getDistance() {
        return distance;
    }
}
