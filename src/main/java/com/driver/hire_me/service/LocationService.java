/*
 * Foreground service that streams high-accuracy fused location fixes, sends them to the driver
 * profile endpoint with throttling, broadcasts each one locally, and adds up the distance
 * travelled while the trip status is "begin". onCreate checks permissions, starts the foreground
 * notification, restores or clears the saved distance, starts a 30-second repeat timer and
 * schedules a single access check after five minutes. onStartCommand checks location settings and
 * registers the update callback. Every fix runs through updateUI: isCanMakeApiCall throttles the
 * server update, getUpdatedDistance extends the total, and sendLocationBroadcast publishes the
 * result. The static distance field and the recorded_distance preference hold the running total
 * together.
 */
package com.driver.hire_me.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.SplashScreenActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.CloudResponse;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.model.mapHelper.track_route.TrackRouteSaveData;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.RepeatTimerManager;
import com.driver.hire_me.utils.Utils;
import com.driver.hire_me.webservice.ServerApiCall;
import com.driver.hire_me.webservice.model.AppData;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LocationService extends Service implements ILocationConstants {
    private static final String TAG = LocationService.class.getSimpleName();
    /**
     * Latest fix, written by the last-known-location lookup and by every update callback, and read
     * by updateUI, the broadcast and the distance logic.
     */
    private Location mCurrentLocation;

    private Controller controller;

    private LocationCallback locationCallback;
    private LocationRequest mLocationRequest;
    private FusedLocationProviderClient fusedLocationClient;

    private NotificationManager mNotificationManager;

    /**
     * Anchor of the last counted distance leg; the 0,0 coordinates set in onCreate mean no anchor
     * yet to getUpdatedDistance.
     */
    private Location oldLocation;

    /**
     * Wall-clock milliseconds of the last allowed profile update; 0 means none has been allowed
     * yet.
     */
    private long updatedTime = 0;

    /**
     * Running trip total in metres, summed from Location.distanceTo and mirrored to the
     * recorded_distance preference; being public static, it is shared across instances.
     */
    public static float distance;
    /**
     * Fix from the last allowed profile update, used as the baseline for the 30 m movement test.
     */
    private Location preLocation;
    /**
     * Makes the first timer tick skip its checks.
     */
    private boolean isFirstTime = true;

    public LocationService() {
    }

    private final float[] mRotationMatrix = new float[16];

    /**
     * Returns true only for accept, arrive or begin, ignoring case; null and any other status give
     * false.
     */
    private boolean isTripRunning(String trip_status) {
        if (trip_status == null) {
            return false;
        } else if (trip_status.equalsIgnoreCase("accept") ||
                trip_status.equalsIgnoreCase("arrive") ||
                trip_status.equalsIgnoreCase("begin")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each tick after the first runs only while no activity is visible. With no logged driver it
     * calls stopSelf but still finishes the tick. If power save or power optimisation is on during
     * a running trip, it posts a reminder that opens the splash screen.
     */
    public final RepeatTimerManager requestRepeatTimerManager = new RepeatTimerManager(new RepeatTimerManager.RepeatTimerManagerCallBack() {
        @Override
        public void onRepeatPerfrom() {
            try {
                if (!isFirstTime) {
                        if (!Controller.isActivityVisible()) {
                            if (controller.getLoggedDriver() == null) {
                                stopSelf();
                            }

                            boolean powerSaver = controller.isPowerSaveModeEnabled();
                            boolean powerOptimation = controller.isPowerOptimized();
                            if (powerSaver || powerOptimation) {
                                TripModel tripModel = AppData.getInstance(LocationService.this).getTripModel();
                                if (tripModel != null && tripModel.trip != null &&
                                        isTripRunning(tripModel.trip.getTrip_status())) {
                                    NotificationCompat.Builder notifBuilder = getNotificationBuilder(LocationService.this, "Please bring your app in foreground to make sure to get accurate location data", getString(R.string.app_name));
                                    Intent resultIntent = new Intent(LocationService.this, SplashScreenActivity.class);
                                    resultIntent.putExtra("reLoadData", false);
                                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    // FLAG_CANCEL_CURRENT replaces any earlier pending intent for
                                    // request code 0, so only the latest reminder's intent stays
                                    // live.
                                    PendingIntent pendingIntent = PendingIntent.getActivity(LocationService.this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                                    notifBuilder.setContentIntent(pendingIntent);
                                    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        CharSequence name = getString(R.string.app_name);
                                        NotificationChannel mNotificationChannel = new NotificationChannel("Notifier", name, NotificationManager.IMPORTANCE_HIGH);
                                        mNotificationManager.createNotificationChannel(mNotificationChannel);
                                    }
                                    // The fixed tag "Notifier" and ID 493 make each tick replace
                                    // the same reminder instead of stacking new ones.
                                    int notificationId = 493;
                                    mNotificationManager.notify("Notifier", notificationId, notifBuilder.build());
                                }
                            }
                        }

                }
                    // Cleared on every tick, so only the very first tick skips the checks above.
                    isFirstTime = false;
                } catch (Exception e) {
                    Log.e(TAG, "onRepeatPerfrom: " + e.getMessage(), e);
                }
                // Rescheduling sits outside the try, so a tick that throws still queues the next
                // one for as long as the timer runs.
                if (requestRepeatTimerManager.isRunning())
                    requestRepeatTimerManager.setTimerForRepeat();

            }

            @Override
            public void onStopRepeatPerfrom () {

            }
        }, 30000);

        /**
         * Builds the reminder on the "Notifier" channel with the launcher icon, big-text style,
         * red lights, the default sound, auto-cancel and high priority; callers add the content
         * intent and post it.
         */
        private NotificationCompat.Builder getNotificationBuilder (Context context, String infoMsg, String
        title){
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mNotifyBuilder;
            mNotifyBuilder = new NotificationCompat.Builder(context, "Notifier");
            mNotifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            mNotifyBuilder.setContentTitle(title);
            mNotifyBuilder.setLargeIcon(icon);
            mNotifyBuilder.setContentText(infoMsg);
            mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(infoMsg));
            mNotifyBuilder.setLights(Color.RED, 3000, 3000);
            mNotifyBuilder.setSound(defaultSoundUri);
            mNotifyBuilder.setAutoCancel(true);
            mNotifyBuilder.setPriority(Notification.PRIORITY_HIGH);
            Notification notification = mNotifyBuilder.build();
            notification.flags = Notification.DEFAULT_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            return mNotifyBuilder;
        }

        @Override
        public void onCreate () {
            // The provider receiver is registered before the permission check, so it exists on
            // both exit paths, and onDestroy unregisters it.
            super.onCreate();
            controller = Controller.getInstance();
            // Clears the controller-wide in-flight flag checked by updateDriverProfileApi, so the
            // first fix can send.
            controller.isUpdaingLocation = false;
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            registerReceiver(providerChangeReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
            if (!Utils.hasAllLocationPermissions(this)) {
                stopSelf();
                return;
            }
            // Foreground mode starts only after the permission check passes.
            startForegroundNotification();
            oldLocation = new Location("Point A");
            boolean isRecordingStart = PreferencesUtils.getBoolean(this, R.string.is_recording_start, false);

            // A recording in progress resumes from the saved total. The int cast drops the
            // fraction, so 1234.7 becomes 1234.0. Otherwise both the field and the preference
            // reset to zero.
            if (isRecordingStart) {
                distance = (int) PreferencesUtils.getFloat(this, R.string.recorded_distance);
            } else {
                PreferencesUtils.setFloat(getApplicationContext(), R.string.recorded_distance, 0);
                distance = 0;
            }
            // The first tick only clears isFirstTime, so the foreground reminder can appear from
            // the second tick on.
            requestRepeatTimerManager.startRepeatCall();
            // Schedules one check, not a repeating one.
            runLocationAccessCheck();
        }

        private void runLocationAccessCheck () {
            // The Handler binds to the looper of the thread running onCreate, and the check runs
            // once after 300000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkLocationAccess();
                }
            }, 5 * 60 * 1000);
        }

        private void checkLocationAccess () {
            // Without a logged driver nothing happens. Otherwise the driver goes offline only when
            // no activity is visible and either location is off or a location permission is
            // missing.
            if (controller.getLoggedDriver() == null) {
                return;
            }
            if (!Controller.isActivityVisible() && (!controller.isLocationEnabled(this) || !Utils.hasAllLocationPermissions(this))) {
                updateDriverOffline();
            }
        }

        /**
         * Blocks overlapping offline requests; it is cleared when any response arrives, success or
         * failure.
         */
        private boolean isUpdating = false;

        private void updateDriverOffline () {
            if (isUpdating) {
                return;
            }
            Map<String, String> params = new HashMap<>();
            params.put("d_is_available", "0");
            isUpdating = true;
            // Sends d_is_available=0 through the call that adds the API key and driver ID and
            // shows no alert.
            ServerApiCall.callWithApiKeyAndDriverIdWithNoAlert(this, params,
                    "https://backend.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {
                        @Override
                        public void onUpdateDeviceTokenOnServer(Object object, boolean isResponseSuccess, VolleyError error) {
                            if (isResponseSuccess) {
                                String response = "" + object.toString();
                                CloudResponse cloudResponse = new ErrorJsonParsing().getCloudResponse("" + response);
                                // A true status marks the cached driver unavailable and stops the
                                // service. A false status only shows the server error, and a
                                // transport failure changes nothing except clearing isUpdating.
                                if (cloudResponse.isStatus()) {
                                    Driver driver = controller.getLoggedDriver();
                                    if (driver != null) {
                                        driver.setD_is_available("0");
                                        controller.setLoggedDriver(driver);
                                        stopSelf();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), cloudResponse.getError(), Toast.LENGTH_LONG).show();
                                }
                            }
                            isUpdating = false;
                        }
                    });

        }

        @Override
        public int onStartCommand (Intent intent, int flags, int startId){
            // Each start command rebuilds the request and re-registers updates. START_NOT_STICKY
            // means the system does not recreate the service after killing it.
            try {
                buildGoogleApiClient();
            } catch (Exception e) {
                Log.e(TAG, "onStartCommand: " + e.getMessage(), e);
            }
            return START_NOT_STICKY;
        }

        private void startForegroundNotification () {
            // Both branches use channel "location_id" and notification ID 364. On O and later a
            // minimum-importance channel is created, and on Q and later the location foreground
            // type is declared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String CHANNEL_ID = "location_id";
                Notification.Builder notific = new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(Localizer.getLocalizerString("k_78_s4_trip_star"))
                        .setAutoCancel(true);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
                notificationManager.createNotificationChannel(channel);
                Notification notification = notific.build();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(364, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(364, notification);
                }
            } else {
                // Before O there are no channels, so minimum priority on the builder sets the
                // notification's prominence.
                final String CHANNEL_ID = "location_id";
                Notification notific = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(Localizer.getLocalizerString("k_78_s4_trip_star"))
                        .setPriority(Notification.PRIORITY_MIN)
                        .setAutoCancel(true)
                        .build();
                startForeground(364, notific);
            }
        }

        @Override
        public IBinder onBind (Intent intent){
            throw new UnsupportedOperationException("Not yet implemented");
        }

        /**
         * Each start command builds a fresh request; a second start removes the earlier callback
         * before it registers another, so stopLocationUpdates removes the only one.
         */
        private synchronized void buildGoogleApiClient () {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());
            // Updates are registered only from the settings check's success listener. On failure
            // nothing is registered, and a resolvable failure is only logged.
            createLocationRequest();
            result.addOnSuccessListener((response) -> {
                // The cached last location fills mCurrentLocation only when no fix has arrived
                // yet. Because this lookup is asynchronous, it may land after the first live
                // update.
                if (mCurrentLocation == null && Utils.hasLocationPermission(this)) {
                    fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            mCurrentLocation = location;
                            updateUI(false);
                        }
                    });
                }
                startLocationUpdates();
            });
            result.addOnFailureListener(ex -> {
                if (ex instanceof ResolvableApiException) {
                    Log.e(TAG, "onFailure: " + ex.getMessage(), ex);
                }
            });
        }

        private void createLocationRequest () {
            // Asks for updates about every 4 s, accepts them as often as every 2 s, and prefers
            // high accuracy.
            mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(4000);
            mLocationRequest.setFastestInterval(2000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        private void startLocationUpdates () {
            try {
                if (!Utils.hasAllLocationPermissions(this)) {
                    return;
                }
                // Removes the earlier callback before creating a new one.
                stopLocationUpdates();
                locationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult (LocationResult locationResult){
                        if (locationResult == null) {
                            return;
                        }
                        for (Location location : locationResult.getLocations()) {
                            if (location != null) {
                                Log.d(TAG, "onLocationResult: " + location);
                                Log.d(TAG, "onLocationResult: distance: " + distance);
                                TripModel tripModel = AppData.getInstance(LocationService.this).getTripModel();
                                mCurrentLocation = location;
                                updateUI(false);
                                // Outside a begun trip, each fix zeroes the total and moves the
                                // anchor to the fix. Once the status becomes "begin", the first
                                // leg is measured from the last pre-trip fix, not from 0,0.
                                if (!(tripModel != null && tripModel.tripStatus != null &&
                                        tripModel.tripStatus.equalsIgnoreCase("begin"))) {
                                    PreferencesUtils.setFloat(getApplicationContext(), R.string.recorded_distance, 0);
                                    distance = 0;
                                    oldLocation = new Location(mCurrentLocation);
                                }
                            }
                        }
                    }
                };

                fusedLocationClient.requestLocationUpdates(mLocationRequest, locationCallback, null);
            } catch (Exception e) {

            }
        }

        /**
         * Every call shown passes false, so the throttled server update and the distance step
         * always run.
         */
        private void updateUI ( final boolean isFromBearing){
            if (mCurrentLocation != null) {
                if (controller == null) {
                    controller = (Controller) getApplicationContext();
                }
                StringBuilder mLocationText = new StringBuilder();
                if (!isFromBearing) {
                    if (isCanMakeApiCall(mCurrentLocation)) {
                        updateDriverProfileApi(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), mCurrentLocation.getBearing(), mCurrentLocation);
                        // preLocation advances whenever the throttle allows a call, even if
                        // updateDriverProfileApi then skips because a request is still in flight.
                        preLocation = mCurrentLocation;
                    }

                    TripModel tripModel = AppData.getInstance(this).getTripModel();
                    if (tripModel != null && tripModel.tripStatus != null &&
                            tripModel.tripStatus.equalsIgnoreCase("begin")) {
                        // The text carries the distance only during a begun trip; otherwise the
                        // broadcast sends an empty string.
                        mLocationText.append(getUpdatedDistance());
                    }
                }
                sendLocationBroadcast(mLocationText.toString(), isFromBearing);
            } else {
                Toast.makeText(LocationService.this, Localizer.getLocalizerString("k_79_s4_unble_find_loc"), Toast.LENGTH_SHORT).show();
            }
        }

        private void sendLocationBroadcast (String locationText,boolean isFromBearing){
            // Sent on every call. Coordinates and bearing travel as strings and are also stored in
            // the controller's preferences, so both stay current even when the text is empty.
            Intent in = new Intent();
            in.setAction(LOCATION_ACTION);
            in.putExtra(LOCATION_DATA, locationText);
            if (mCurrentLocation != null) {
                in.putExtra("isFromBearing", isFromBearing);
                in.putExtra("c_lat", mCurrentLocation.getLatitude() + "");
                in.putExtra("c_lng", mCurrentLocation.getLongitude() + "");
                in.putExtra("c_bearing", mCurrentLocation.getBearing() + "");
                controller.pref.setlocation(Double.toString(mCurrentLocation.getLatitude()), Double.toString(mCurrentLocation.getLongitude()), Double.toString(mCurrentLocation.getBearing()));
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(in);
        }

        private void stopLocationUpdates () {
            if (fusedLocationClient != null) {
                if (locationCallback != null) {
                    fusedLocationClient.removeLocationUpdates(locationCallback);
                }
            }
        }

        private void updateDriverProfileApi ( final double lat, final double lon, final double bearing, final
        Location mMyCurrentLocation){
            // Skips sending while an earlier request is in flight or no driver is logged in. A
            // success copies the sent values onto the cached driver, and the flag clears after any
            // response.
            if (controller.isUpdaingLocation == false && controller != null && controller.getLoggedDriver() != null) {
                controller.isUpdaingLocation = true;
                Map<String, String> params = new HashMap<>();
                params.put("d_lat", Double.toString(lat));
                params.put("d_lng", Double.toString(lon));
                params.put("d_degree", Double.toString(bearing));

                ServerApiCall.callWithApiKeyAndDriverIdWithNoAlert(this, params, "https://backend.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {
                    @Override
                    public void onUpdateDeviceTokenOnServer(Object object, boolean isResponseSuccess, VolleyError error) {
                        if (isResponseSuccess) {
                            if(controller.getLoggedDriver()!=null){
                                controller.getLoggedDriver().setD_lat(Double.toString(lat));
                                controller.getLoggedDriver().setD_lng(Double.toString(lon));
                                controller.getLoggedDriver().setD_degree(Double.toString(bearing));
                            }
                        }
                        controller.isUpdaingLocation = false;
                    }
                });
            }
        }

        @Override
        public void onDestroy () {
            // Stops the timer, clears the in-flight flag, removes updates and unregisters the
            // receiver. Any exception is swallowed so super.onDestroy still runs.
            try {
                requestRepeatTimerManager.stopRepeatCall();
                controller.isUpdaingLocation = false;
                stopLocationUpdates();
                unregisterReceiver(providerChangeReceiver);
            } catch (Exception e) {

            }
            super.onDestroy();
        }

        private boolean isCanMakeApiCall (Location CurrentLocation){
            // The first fix always passes. Later fixes pass if accuracy is under 20 m and they lie
            // over 30 m from preLocation, or else if over 60 whole seconds have gone by. For
            // example, a fix 45 m away at 25 m accuracy fails at 40 s and passes at 61 s; at 60.9
            // s integer division gives 60, which fails.
            if (preLocation == null) {
                updatedTime = Calendar.getInstance().getTimeInMillis();
                return true;
            } else if (CurrentLocation.getAccuracy() < 20 && preLocation.distanceTo(CurrentLocation) > 30) {
                updatedTime = Calendar.getInstance().getTimeInMillis();
                return true;
            } else {
                long diff = (Calendar.getInstance().getTimeInMillis() - updatedTime) / 1000;
                if (updatedTime == 0 || diff > 60) {
                    updatedTime = Calendar.getInstance().getTimeInMillis();
                    return true;
                } else {
                    return false;
                }
            }
        }

        private final BroadcastReceiver providerChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reacts only to provider-change broadcasts and re-runs the offline check.
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equalsIgnoreCase(intent.getAction())) {
                    Log.d(TAG, "PROVIDERS_CHANGED_ACTION: locationAccessReceiver");
                    checkLocationAccess();
                }
            }
        };

        private float getUpdatedDistance () {
            // During a begun trip, a fix worse than 20 m accuracy adds nothing and leaves the
            // anchor alone. With a 0,0 anchor, the first accurate fix only sets the anchor and
            // records a route point.
            TripModel tripModel = AppData.getInstance(this).getTripModel();
            if (tripModel != null && tripModel.tripStatus != null &&
                    tripModel.tripStatus.equalsIgnoreCase("begin")) {
                if (mCurrentLocation.getAccuracy() > 20) {
                    return Float.parseFloat(controller.formatDistanceValue(distance));
                } else if (oldLocation.getLatitude() == 0 && oldLocation.getLongitude() == 0) {
                    oldLocation.setLatitude(mCurrentLocation.getLatitude());
                    oldLocation.setLongitude(mCurrentLocation.getLongitude());
                    addTrackRoutePoint(mCurrentLocation);
                    return Float.parseFloat(controller.formatDistanceValue(distance));
                } else {
                    // Legs of 20 m or less leave the anchor in place, so slow movement adds up
                    // until it passes 20 m. For example, with anchor A, a fix 12 m away adds
                    // nothing, and a later fix 25 m from A adds 25.
                    float tempDist = mCurrentLocation.distanceTo(oldLocation);
                    Log.e("tempDistance", "" + tempDist);
                    if (tempDist > 20) {
                        // The new total is saved right away, so a restarted service can resume it
                        // through the recording flag in onCreate.
                        distance += tempDist;
                        Log.d(TAG, "getUpdatedDistance: distance += tempDistance" + distance);
                        PreferencesUtils.setFloat(getApplicationContext(), R.string.recorded_distance, distance);
                        oldLocation.setLatitude(mCurrentLocation.getLatitude());
                        oldLocation.setLongitude(mCurrentLocation.getLongitude());
                        addTrackRoutePoint(mCurrentLocation);
                    }
                    // The value is rounded through the controller's distance formatter and parsed
                    // back to a float, so it carries that formatter's precision.
                    return Float.parseFloat(controller.formatDistanceValue(distance));
                }
            } else {
                // Outside a begun trip, the total and the preference reset and 0 is returned.
                distance = 0;
                PreferencesUtils.setFloat(getApplicationContext(), R.string.recorded_distance, 0);
                return distance;
            }
        }

        private void addTrackRoutePoint (Location mCurrentLocation){
            // Appends the point and then saves the whole track, so each counted leg is stored as
            // soon as it is added.
            TrackRouteSaveData.getInstance(getApplicationContext()).addLatLongD(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()));
            TrackRouteSaveData.getInstance(getApplicationContext()).saveData();
        }
    }
