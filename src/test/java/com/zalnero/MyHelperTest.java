/*
 * Fakes system state under Robolectric and checks how the app reacts. A lost connection shows a
 * dialog whose OK button opens the network operator settings, and the dialog closes once the app
 * is back online. The launcher, held while offline, relaunches itself when the connection returns.
 * Turning both location providers off shows the location dialog. A screen that stops while trip
 * ids are stored posts notification 122 after a delay, and the notification goes when the screen
 * returns. Each change is followed by the matching broadcast and by idling the main looper, so
 * receivers and posted work run before the assertions.
 */
package com.zalnero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.StandInServer;

/** MyHelper's watch over the connection, location and a running trip, through the app's Controller. */
@RunWith(RobolectricTestRunner.class)
public class MyHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the active network to a connected Wi-Fi network or to none, then sends the connectivity
     * broadcast by hand and idles the main looper so receivers have run when this returns.
     */
    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void aLostConnectionShowsTheDialogWhoseButtonOpensTheNetworkSettings() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        setOnline(false);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        // The settings intent is read from this activity's shadow, so the OK button starts the
        // settings screen from the activity in front.
        assertEquals(Settings.ACTION_NETWORK_OPERATOR_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        setOnline(true);
        // Reconnecting closes the dialog that was shown, without any click.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theLauncherHeldOfflineStartsAgainWhenTheConnectionReturns() {
        TestSupport.freshBackend();
        // StandInServer is stopped and the connection dropped before the launcher is built, so it
        // starts offline.
        StandInServer.stop();
        setOnline(false);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Idles through 1.5 s of wall-clock time; no started activity after that shows the
        // launcher waits instead of moving on.
        long end = System.currentTimeMillis() + 1500;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(app).getNextStartedActivity());

        StandInServer.start();
        setOnline(true);

        // With the server back and the connection restored, the launcher starts a fresh
        // SplashScreenActivity and finishes itself.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void switchedOffLocationShowsTheLocationDialog() {
        Robolectric.buildActivity(Activity.class).setup();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are turned off, so the dialog is expected when GPS and network location
        // are disabled together.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // The providers-changed broadcast is sent by hand and the looper idled, so the receiver
        // runs before the dialog is checked.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("To re-enable, please go to Settings and turn on Location Service for this app.",
                ((TextView) dialog.findViewById(R.id.textIn)).getText().toString());
    }

    @Test
    public void goingToTheBackgroundDuringATripShowsTheTripNotificationUntilTheReturn() {
        ActivityController<Activity> screen = screenDuringATrip();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        screen.pause().stop();
        // The notification comes after a delay, so the test idles until exactly one exists rather
        // than checking at once.
        TestSupport.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("Ongoing", shadowOf(nm).getNotification(122).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        screen.start().resume();
        // Returning to the foreground has removed the notification by the time resume returns.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Clears the stored trip ids so no trip is running for whatever follows.
        TestSupport.controller().pref.setTripIds("");
    }

    @Test
    public void aReturnBeforeTheFirstTripNotificationPostsNone() {
        ActivityController<Activity> screen = screenDuringATrip();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Back within the three seconds before the first post.
        screen.pause().stop();
        screen.start().resume();
        // 4000 ms outlasts the delay before the first post by a second, so a post still pending
        // would have appeared.
        long end = System.currentTimeMillis() + 4000;
        TestSupport.idleUntil(() -> System.currentTimeMillis() > end);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        TestSupport.controller().pref.setTripIds("");
    }

    /** A screen in front while trip 42 runs, after the launcher has loaded the translations. */
    private ActivityController<Activity> screenDuringATrip() {
        TestSupport.freshBackend();   // the launcher loads the translations after the Application has started
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        TestSupport.nextStarted();
        splash.pause().stop().destroy();
        // A stored trip id, here 42, marks a trip as running; each test resets it to an empty
        // string when done.
        TestSupport.controller().pref.setTripIds("42");
        return Robolectric.buildActivity(Activity.class).setup();
    }
}
