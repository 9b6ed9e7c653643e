/*
 * Takes a one-off device location when the object is constructed. The constructor calls
 * requestLocation. That method checks the network and GPS providers through LocationManager and
 * registers this object for updates. It then reads the provider's last known fix into location,
 * latitude and longitude, and removes the updates straight away. The listener callbacks are empty,
 * so the stored values change only during construction, and the getters read that snapshot. It
 * extends Service, but onBind returns null and the object is built directly with a Context.
 */
package com.driver.hire_me.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class GPSTracker extends Service implements LocationListener {
    private static final String TAG = GPSTracker.class.getSimpleName();
    private final Context mContext;
    // true once a location provider is enabled
    private boolean canGetLocation = false;
    /**
     * Last known fix taken at construction; null if no enabled provider had one or the lookup
     * failed.
     */
    private Location location;
    /**
     * Cached coordinates; they stay 0.0 until a fix is found.
     */
    private double latitude;
    private double longitude;

    // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

    // Declaring a Location Manager
    private LocationManager locationManager;

    public GPSTracker(Context context) {
        this.mContext = context;
        requestLocation();
    }

    /**
     * Copies the latitude from location when one exists, otherwise returns the cached value, which
     * is 0.0 if no fix was ever found.
     */
    public double getLatitude() {
        if (location != null) {
            latitude = location.getLatitude();
        }
        return latitude;
    }


    /**
     * Same pattern as getLatitude, for longitude.
     */
    public double getLongitude() {
        if (location != null) {
            longitude = location.getLongitude();
        }
        return longitude;
    }

    private void requestLocation() {
        try {
            locationManager = (LocationManager) mContext
                    .getSystemService(LOCATION_SERVICE);
            // getting GPS status
            boolean isGPSEnabled = false;
            if (locationManager != null) {
                isGPSEnabled = locationManager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER);
            }

            // getting network status
            boolean isNetworkEnabled = false;
            if (locationManager != null) {
                isNetworkEnabled = locationManager
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }

            // canGetLocation becomes true as soon as either provider is enabled, even if
            // permission is missing or no fix is returned.
            if (isGPSEnabled || isNetworkEnabled) {
                this.canGetLocation = true;
                if (isNetworkEnabled) {

                    // Without permission the whole method returns here, so the GPS branch below is
                    // skipped as well.
                    if (!Utils.hasLocationPermission(mContext)) {
                        return;
                    } else {

                        if (locationManager != null) {

                            // Updates are registered and then removed by stopUsingGPS a few lines
                            // later, so the value comes only from getLastKnownLocation.
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            Log.d("Network", "Network");

                            location = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                            stopUsingGPS();
                        }
                    }
                }
                // get location using GPS Services
                if (isGPSEnabled) {
                    // GPS is asked only when the network provider gave no fix, so a network fix
                    // takes precedence.
                    if (location == null) {

                        if (locationManager != null) {
                            locationManager.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    MIN_TIME_BW_UPDATES,
                                    MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
                            Log.d("GPS Enabled", "GPS Enabled");
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                            }
                            stopUsingGPS();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure in the provider calls is logged and not rethrown, leaving location as it
            // was at that point.
            Log.e(TAG, "requestLocation: " + e.getMessage(), e);
        }
    }

    public Location getLocation() {
        return location;
    }


    public boolean canGetLocation() {
        return this.canGetLocation;
    }

    /**
     * Function to stop the GPS
     */
    public void stopUsingGPS() {
        // Called after each provider lookup and open to callers; a failure is logged rather than
        // thrown.
        try {
            if (locationManager != null) {
                locationManager.removeUpdates(GPSTracker.this);
            }
        } catch (Exception e) {
            Log.e(TAG, "stopUsingGPS: " + e.getMessage(), e);
        }
    }

    /**
     * Left empty, so updates delivered while registered never change the stored location.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
