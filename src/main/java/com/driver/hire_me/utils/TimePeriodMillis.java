/*
 * Splits a duration in milliseconds into days, hours, minutes, seconds and milliseconds. The parts
 * are computed once in the constructor and read through getters.
 */
package com.driver.hire_me.utils;

public class TimePeriodMillis {
    // Members
    private int theMillisecs = 0;
    private int theSeconds = 0;
    private int theMinutes = 0;
    private int theHours = 0;
    private int theDays = 0;

    /**
     * Each unit is the total divided down and then reduced modulo its base, and days are not
     * capped. Example: 90061001 ms gives 1 day, 1 h, 1 min, 1 s and 1 ms. A negative input gives
     * negative parts, because Java remainders keep the sign of the dividend.
     */
    public TimePeriodMillis(long millisecs) {
        // Local Helper Variables
        long totalMillis = millisecs;
        long totalSeconds = 0;
        long totalMinutes = 0;
        long totalHours = 0;
        long totalDays = 0;

        // Convert
        totalSeconds = totalMillis / 1000;
        totalMinutes = totalSeconds / 60;
        totalHours = totalMinutes / 60;
        totalDays = totalHours / 24;

        // Extract
        this.theMillisecs = (int) (totalMillis % 1000);
        this.theSeconds = (int) (totalSeconds % 60);
        this.theMinutes = (int) (totalMinutes % 60);
        this.theHours = (int) (totalHours % 24);
        this.theDays = (int) totalDays;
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
