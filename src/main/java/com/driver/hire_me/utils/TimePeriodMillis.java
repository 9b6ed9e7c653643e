package com.driver.hire_me.utils;

/**
 * Splits a duration into days, hours, minutes, seconds and millis.
 */
public class TimePeriodMillis {
    // Members
    private int theMillisecs = 0;
    private int theSeconds = 0;
    private int theMinutes = 0;
    private int theHours = 0;
    private int theDays = 0;

    /**
     * Example: 90061001 ms gives 1 day, 1 h, 1 min, 1 s, 1 ms. Negative input gives negative
     * parts.
     */
    public TimePeriodMillis(long millisecs) {
        // Local Helper Variables
        long locH = millisecs;
        long locO1 = 0;
        long locO2 = 0;
        long locO3 = 0;
        long locO4 = 0;

        // Convert
        locO1 = locH / 1000;
        locO2 = locO1 / 60;
        locO3 = locO2 / 60;
        locO4 = locO3 / 24;

        // Extract
        this.theMillisecs = (int) (locH % 1000);
        this.theSeconds = (int) (locO1 % 60);
        this.theMinutes = (int) (locO2 % 60);
        this.theHours = (int) (locO3 % 24);
        // Days are not capped; the cast to int truncates only for very large inputs.
        this.theDays = (int) locO4;
    }

    public int getMillisecs() {
        return theMillisecs;
    }

    public int getSeconds() {
        return theSeconds;
    }

    public int getMinutes() {
        return theMinutes;
    }

    public int getHours() {
        return theHours;
    }

    public int getDays() {
        return theDays;
    }
}
