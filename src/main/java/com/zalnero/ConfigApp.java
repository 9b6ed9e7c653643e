package com.zalnero;

import android.app.Activity;

/**
 * What the app tells MyHelper: its icons, the texts of the trip notification, the screens that
 * MyHelper restarts or reopens, and whether a trip is running.
 */
public class ConfigApp {

    public interface MyHelperInterface {
        boolean isTripRunning();
    }

    /**
     * Every field is static and unset by default: isNoti is false and the rest are zero or null.
     * The app has to fill them before MyHelper reads them.
     */
    public static boolean isNoti;
    public static MyHelperInterface myHelperInterface;
    public static int appIcon;
    public static int smallIcon;
    public static String titles;
    public static String massage;
    public static Class<? extends Activity> activitySplash;
    public static Class<? extends Activity> mainAcivity;
}
