/*
 * Keeps app-wide watch over connectivity, location providers and a background notification loop,
 * from an Application subclass that receives the lifecycle callbacks of every activity. The most
 * recently resumed or paused activity is kept in a field, and that activity is what the error
 * dialogs, the splash restart and the notifications are built from. When an activity resumes, the
 * connection is checked. If activateSDK has registered the receivers, connectivity and
 * location-provider broadcasts re-run the same checks and show or dismiss full-screen dialogs.
 * setForeground(false) while a trip is running starts a Timer that re-posts one notification, and
 * setForeground(true) stops it again.
 */
package com.zalnero;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Timer;
import java.util.TimerTask;

public class MyHelper extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set from outside through setSplashHold. When it is true, the next online check made while
     * the splash activity is current restarts that splash activity once, and then the flag is
     * cleared.
     */
    private static boolean isSplashHold = false;
    public static void setSplashHold(boolean bIsSplashHold){
        isSplashHold = bIsSplashHold;
    }

    /**
     * Static, so it is shared across instances. It is written by setForeground and by the resume
     * and pause callbacks, and showNotifications reads it to refuse to start while the app is in
     * front.
     */
    private static boolean isAppForeground = false;

    private static boolean isActive = false;
    /**
     * The last non-null activity passed to setActivityContext. Every dialog, notification and
     * restart in this class needs it, so nothing is shown before the first activity has resumed or
     * paused.
     */
    private Activity activity;

    private Dialog networkDialog = null, locationDialog = null;
    /**
     * Tracks whether each dialog is up. The hide methods reset these only when a dialog object
     * exists, and the create methods set them only after show() succeeds.
     */
    private boolean isNetworkDialogOpen = false, isLocationDialogOpen = false;

    private NotificationChannel channel;

    /**
     * The fixed channel id used both for the Android O+ channel and for the NotificationCompat
     * builder, so the two must stay equal.
     */
    private String channelId = "user_channelid_001";

    private boolean isTripRunning=false;
    private Timer timer;

    //Notification
    private NotificationManager mNotificationManager;
    private NotificationManagerCompat managerCompat;

    private boolean isNotificationRunning = false;

    /**
     * Runs on every connectivity broadcast once addNetworkNotifier has registered it. It re-checks
     * with the receiving context rather than the stored activity.
     */
    private BroadcastReceiver networkBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            checkNetworkConnection(context);
        }
    };

    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Filters on the action as well, so only provider-change broadcasts trigger the
            // location check.
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equalsIgnoreCase(intent.getAction())) {
                checkLocation(context);
            }
        }
    };

    /**
     * Shows the offline dialog or removes it, according to the current connection, and may restart
     * the splash screen once the connection comes back.
     */
    private void checkNetworkConnection(Context context) {
        if (isOnline(context)) {
            hideNetworkDialog();
            if (isSplashHold) {
                // The match is on the class's simple name, ignoring case, so only an activity
                // whose simple name is SplashScreenActivity is restarted. The flag is cleared
                // first, so a later broadcast does not restart it again.
                if (activity != null && activity.getClass().getSimpleName().equalsIgnoreCase("SplashScreenActivity")) {
                    isSplashHold = false;
                    triggerRebirth(activity);
                    Log.e("Restart-> ", "Activity Restart");
                }
            }
            Log.d("Network-> ", "Online Connect Internet ");
        } else {
            // Dismissing first resets isNetworkDialogOpen whenever a dialog exists. The open check
            // below then passes, and each offline event replaces the dialog with a fresh one built
            // on the current activity.
            hideNetworkDialog();
            if (!isNetworkDialogOpen) {
                createNetworkErrorDialog("Slow or no internet connection. Please check your internet settings");
            }
            Log.d("Network-> ", "Connectivity Failure !!! ");
        }
    }

    /**
     * Dismisses the network dialog if one was ever created. Any exception from dismiss is logged
     * and swallowed, so callers such as onActivityPaused never fail here.
     */
    protected void hideNetworkDialog() {
        try {
            if (networkDialog != null) {
                networkDialog.dismiss();
                isNetworkDialogOpen = false;
            }
        } catch (final Exception e) {
            Log.e("Location-> ", "Location Failure !!! checkLocation: " + e.getMessage(), e);
        }

    }

    private void hideLocationDialog() {
        try {
            if (locationDialog != null) {
                locationDialog.dismiss();
                isLocationDialogOpen = false;
            }
        } catch (final Exception e) {
            Log.e("Network-> ", "Connectivity Failure !!! checkNetworkConnection: " + e.getMessage(), e);
        }

    }

    /**
     * The dialog appears only when both the GPS and the network provider are off. If either one is
     * on, the dialog is hidden. A null LocationManager counts as both being off.
     */
    private void checkLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        if (lm != null) {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        if (!gpsEnabled && !networkEnabled) {
            showLocationDialog();
            Log.e("Location-> ", "Location Disable ");
        } else {
            hideLocationDialog();
            Log.e("Location-> ", "Location Enable ");
        }
    }


    public void showLocationDialog() {

        // Hiding first resets the open flag, so a new location dialog is always created in place
        // of the old one.
        hideLocationDialog();
        if (!isLocationDialogOpen) {
            createLocationServiceErrorDialog("To re-enable, please go to Settings and turn on Location Service for this app.");
        }

    }

    /**
     * Reads the static ConfigApp.isNoti flag, which gates whether setForeground may start
     * notifications.
     */
    public boolean isNotificationService() {
        return ConfigApp.isNoti;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Registers this object for the callbacks of every activity, which is how the activity
        // field and the foreground flag get updated.
        registerActivityLifecycleCallbacks(this);
    }

    /**
     * Must be called, directly or through activateSDK, before connectivity changes are observed.
     * Without it, the network check runs only when an activity resumes.
     */
    public void addNetworkNotifier() {
        if (networkBroadcastReceiver != null) {
            registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void addLocationNotifier() {
        if (mGpsSwitchStateReceiver != null) {
            registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }
    }


    /**
     * Going to the background with a trip running and notifications enabled starts the repeating
     * notification timer. Coming back to the foreground cancels it, but only if it was marked as
     * running.
     */
    public void setForeground(boolean isForeground) {
        isAppForeground = isForeground;
        // ConfigApp.myHelperInterface is dereferenced here with no null check, so it has to be set
        // before the app is sent to the background.
        if (!isForeground && ConfigApp.myHelperInterface.isTripRunning()) {
            if (isNotificationService()) {
                showNotifications();
                isNotificationRunning = true;
            }
        } else {
            if (isAppForeground) {
                if (isNotificationRunning) {
                    cancelNotification();
                    isNotificationRunning = false;
                }
            }
        }
    }


    /**
     * Returns true only when an active network exists and reports itself connected. A missing
     * ConnectivityManager, no active network, or a NullPointerException all give false.
     */
    public boolean isOnline(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = null;
            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();
            }
            return netInfo != null && netInfo.isConnected();
        } catch (final NullPointerException e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Null arguments are ignored, so the field always keeps the last real activity.
     */
    public void setActivityContext(Activity cont) {
        if (cont != null) {
            this.activity = cont;
        }
    }

    /**
     * Builds the offline dialog on the stored activity and does nothing when there is none. Any
     * failure, such as a view id missing from my_helper_layout, is caught, and the open flag is
     * left false.
     */
    private void createNetworkErrorDialog(String msg) {

        try {

            if (activity != null) {
                // The full-screen device-default light theme without an action bar makes the
                // dialog cover the whole activity.
                networkDialog = new Dialog(this.activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
                networkDialog.setCancelable(false);
                networkDialog.setContentView(R.layout.my_helper_layout);

                // Swallow the back key so the dialog stays up
                networkDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                });

                TextView okButton = networkDialog.findViewById(R.id.dialogButtonOK);
                final TextView textInfo = networkDialog.findViewById(R.id.textIn);
                final ImageView imageView = networkDialog.findViewById(R.id.image);
                imageView.setImageResource(R.drawable.no_internet_found);
                textInfo.setText(msg);

                final TextView dialogText = networkDialog.findViewById(R.id.text);
                final ImageView dialogLogo = networkDialog.findViewById(R.id.imageLogo);

                dialogLogo.setImageResource(ConfigApp.appIcon);

                okButton.setText("Check Setting");
                dialogText.setText("Ooops!");

                // If a font asset is missing, only the typefaces are skipped, and the dialog still
                // shows with default fonts.
                try {
                    Typeface custom_font_bold = Typeface.createFromAsset(getAssets(), "Karla-Bold.ttf");
                    Typeface custom_font_regular = Typeface.createFromAsset(getAssets(), "Karla-Regular.ttf");
                    textInfo.setTypeface(custom_font_regular);
                    dialogText.setTypeface(custom_font_bold);
                    okButton.setTypeface(custom_font_regular);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the system network operator settings from the stored activity, so
                        // the user can turn the connection back on.
                        Intent intent = new Intent(android.provider.Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
                        activity.startActivity(intent);
                    }
                });

                networkDialog.setCanceledOnTouchOutside(true);
                networkDialog.show();
                // The flag is set only after show() returns, so a show that throws leaves it
                // false.
                isNetworkDialogOpen = true;


            }
        } catch (Exception e) {
            e.printStackTrace();
            isNetworkDialogOpen = false;
        }
    }

    /**
     * Mirrors createNetworkErrorDialog, but with the location image, and its button opens the
     * location source settings. A failure here leaves isLocationDialogOpen unchanged.
     */
    private void createLocationServiceErrorDialog(String msg) {

        try {

            if (activity != null) {
                locationDialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
                locationDialog.setCancelable(false);
                locationDialog.setContentView(R.layout.my_helper_layout);

                // Swallow the back key so the dialog stays up
                locationDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        }
                        return false;
                    }
                });

                TextView okButton = locationDialog.findViewById(R.id.dialogButtonOK);
                final TextView textInfo = locationDialog.findViewById(R.id.textIn);
                final ImageView imageView = locationDialog.findViewById(R.id.image);
                imageView.setImageResource(R.drawable.location_service);
                textInfo.setText(msg);

                final TextView dialogText = locationDialog.findViewById(R.id.text);
                final ImageView dialogLogo = locationDialog.findViewById(R.id.imageLogo);

                dialogLogo.setImageResource(ConfigApp.appIcon);

                okButton.setText("Check Setting");
                dialogText.setText("Ooops!");

                try {
                    Typeface custom_font_bold = Typeface.createFromAsset(getAssets(), "Karla-Bold.ttf");
                    Typeface custom_font_regular = Typeface.createFromAsset(getAssets(), "Karla-Regular.ttf");
                    textInfo.setTypeface(custom_font_regular);
                    dialogText.setTypeface(custom_font_bold);
                    okButton.setTypeface(custom_font_regular);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                okButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(viewIntent);
                    }
                });

                locationDialog.setCanceledOnTouchOutside(true);
                locationDialog.show();
                isLocationDialogOpen = true;


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the configured splash activity and then finishes the given one, so the back stack
     * does not keep the stale screen. Exceptions are printed and ignored.
     */
    private void triggerRebirth(Activity activity) {
        if (activity != null) {
            try {
                Intent intent = new Intent(activity, ConfigApp.activitySplash);
                activity.startActivity(intent);
                activity.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the Timer's thread, not the main thread. It builds and posts the trip notification
     * from the stored activity and returns early when no helper interface is set.
     */
    private void showNotification() {
        if (ConfigApp.myHelperInterface == null) {
            return;
        }
        Bitmap bitmap = null;
        // An appIcon of 0 means no resource, so the decode is skipped and no large icon is set.
        if (ConfigApp.appIcon != 0) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), ConfigApp.appIcon);
        }

        isTripRunning = ConfigApp.myHelperInterface.isTripRunning();
        Log.i("Notification", "NotifyBuilderStart");
        // Channels exist only from Android O. Registering the same id again on every tick does not
        // create a second channel.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel and register it with the notification manager.
            channel = new NotificationChannel(channelId, "Noti", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(activity, channelId)
                .setSmallIcon(ConfigApp.smallIcon)
                .setContentTitle(ConfigApp.titles)
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentText(ConfigApp.massage)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // On Lollipop and later, the configured small icon is kept. On older versions the full app
        // icon is used as the small icon too.
        if (bitmap != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(ConfigApp.smallIcon);
                builder.setLargeIcon(bitmap);

            } else {
                builder.setSmallIcon(ConfigApp.appIcon);
                builder.setLargeIcon(bitmap);
            }
        }

        Intent intent = new Intent(activity, ConfigApp.mainAcivity);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras, and tapping the notification opens the configured main activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);


        managerCompat = NotificationManagerCompat.from(activity);
        // Id 122 is constant, so each tick replaces the earlier notification instead of adding
        // another one.
        managerCompat.notify(122, builder.build());
        Log.i("Notification", "Created");

    }

    /**
     * Does nothing unless a trip is running and the app is in the background. Otherwise it
     * schedules a fresh Timer that posts at 3 s and then every 10 s, for example at 3 s, 13 s and
     * 23 s after the call.
     */
    private void showNotifications() {
        if (!ConfigApp.myHelperInterface.isTripRunning() || isAppForeground) {
            return;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                showNotification();
                Log.i("Timer", "Running ");
            }
        }, 3000, 10000);


    }


    private void cancelNotification() {
        // Nothing was posted yet if managerCompat is still null. In that case the running flag is
        // left unchanged, and a timer that has not posted yet is still cancelled.
        if (!isNotificationRunning || managerCompat == null) {
            if (managerCompat != null) {
                isNotificationRunning = false;
            } else if (isNotificationRunning) {
                timer.cancel();
            }
            return;
        }

        // Both the repeating task and every notification of this app posted through the compat
        // manager are removed.
        timer.cancel();
        managerCompat.cancelAll();
        Log.i("Notification", "Canceled");
    }


    /**
     * A public stop for the timer and the notifications. A null timer or manager only produces a
     * printed exception, and in that case cancelAll is skipped if the timer was the null one.
     */
    public void notiCancel(){
        try {
            timer.cancel();
            managerCompat.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only the GPS provider, unlike isLocationEnabled, which accepts either provider.
     */
    public boolean isEnableLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.e("AppForeground", "Created");
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Every resume re-runs the network check against the new activity. An offline device
        // therefore gets its dialog on each screen even when no receiver is registered.
        setActivityContext(activity);
        isAppForeground = true;
        checkNetworkConnection(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        setActivityContext(activity);
        isAppForeground = false;
        // Dismissing both dialogs on pause keeps them from being left attached to an activity that
        // is leaving the screen.
        hideNetworkDialog();
        hideLocationDialog();

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * 1 registers the network receiver, 2 the location receiver, and 3 both of them. Any other id
     * registers nothing.
     */
    public void activateSDK(int sdkID) {
        if (sdkID == 1) {
            addNetworkNotifier();
        } else if (sdkID == 2) {
            addLocationNotifier();
        } else if (sdkID == 3) {
            addNetworkNotifier();
            addLocationNotifier();
        }
    }

    /**
     * Returns true when GPS or the network provider is on. A missing LocationManager gives false.
     */
    public boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        if (locationManager != null){
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }

        return gpsEnabled || networkEnabled;
    }
}
