/*
 * Reports whether the device's active network is connected or connecting, asking the connectivity
 * service of the context given at construction.
 */
package com.driver.hire_me.grepixutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionManager {

    private final Context context;

    public ConnectionManager(Context context) {
        this.context = context;
    }


    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline, while a network that is
        // only connecting counts as online, so a request may still fail.
        if (connectivity != null) {
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isConnectedOrConnecting();
            }
            return false;
        }
        return false;
    }

}
