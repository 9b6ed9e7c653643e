package com.driver.hire_me.app;

import com.zalnero.MyHelper;

/**
 * The Application: holds the preferences, the logged-in driver and what the launcher loads from
 * the backend, and hands it to every screen through getInstance().
 */
public class Controller extends MyHelper {

    private static Controller instance;
    public Pref pref;

    public static Controller getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        pref = new Pref(this);
    }
}
