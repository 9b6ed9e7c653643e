package com.driver.hire_me.utils;

/**
 * Location request timing constants; the seconds and per-second values are private and unused
 * here.
 */
public class GData {
    /*
     * Interval and fastest time in milliseconds for requesting locations
     *
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 5000;
    private static final int UPDATE_INTERVAL_IN_SECONDS = 5;
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = 1000;
    private static final int FAST_CEILING_IN_SECONDS = 1;
    private static final int MILLISECONDS_PER_SECOND = 1000;
}
