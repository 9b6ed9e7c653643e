package com.driver.hire_me.app;

public class Config {
    public static final String TOPIC_GLOBAL = "global";

    // id to handle the notification in the notification tray
    public static final int NOTIFICATION_ID = 100;
    /**
     * Separate id from NOTIFICATION_ID, so a big-image notification gets its own tray entry.
     */
    public static final int NOTIFICATION_ID_BIG_IMAGE = 101;

}
