/*
 * Drives MyFirebaseMessagingService.onMessageReceived with data messages and checks three kinds of
 * output: notifications read through the shadow NotificationManager, global broadcasts recorded by
 * the shadow application, and local broadcasts on some_custom_id gathered into local. push clears
 * all three before each message and idles the main looper afterwards, so each assertion sees only
 * what that one message caused. posted, opens, broadcasts, displayed and nothingHappened turn
 * those outputs into checks. inFront moves one activity between resumed and paused to set
 * Controller.isActivityVisible, and the controller's trip ids decide whether a trip counts as
 * running.
 */
package com.driver.hire_me.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.FareSummaryActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.activities.TripDetailsActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.modules.chatModule.ChatActivity;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import standin.Store;

/** Each branch of the push service's dispatch on price, trip_status, trip_id, is_share and type. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * Action of the in-app broadcast that carries trip_status, message and trip_id.
     */
    private static final String DISPLAY = "com.driver.hire_me.DISPLAY_MESSAGE";

    private Application app;
    private ShadowNotificationManager notifications;
    private MyFirebaseMessagingService service;
    /**
     * Filled by the receiver registered in setUp and emptied by push.
     */
    private final List<Intent> local = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Built once per test and reused for every push, so controller state such as
        // isFromBackground carries over between messages.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Gathers only intents with action some_custom_id sent through LocalBroadcastManager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent);
            }
        }, new IntentFilter("some_custom_id"));
    }

    /** Hands the service a data message as the push would bring it (keys and values in turn). */
    private void push(String... data) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Clearing before each message, not after, leaves its effects in place for the assertions
        // that follow.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(app).clearNextStartedActivities();
        local.clear();
        RemoteMessage.Builder message = new RemoteMessage.Builder("driver@fcm.googleapis.com");
        // Arguments alternate key and value: push("price", "Hi") adds the one entry price=Hi; an
        // odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(message.build());
        // Idling lets work the service posts to the main thread run before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The notification posted under this id, with its text, on a loud channel with the notification sound. */
    private Notification posted(int id, String text) {
        Notification n = notifications.getNotification(id);
        assertNotNull("no notification " + id, n);
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        NotificationChannel channel = ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId());
        // Beyond presence and text, every checked notification must sit on an IMPORTANCE_HIGH
        // channel with the default notification sound.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel.getSound());
        return n;
    }

    /** The screen that a tap on the notification opens. */
    private Intent opens(int id, String text, Class<?> screen) {
        // The saved intent of the PendingIntent is what a tap would start; its component names the
        // screen.
        Intent tap = shadowOf(posted(id, text).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        return tap;
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> out = new ArrayList<>();
        // Only broadcasts sent through the application are seen here; local ones land in local
        // instead.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    /** The one in-app DISPLAY_MESSAGE broadcast, with its status, text and trip. */
    private void displayed(String status, String message, String tripId) {
        List<Intent> sent = broadcasts(DISPLAY);
        // Exactly one per message, since push cleared the earlier broadcasts.
        assertEquals(1, sent.size());
        assertEquals(status, sent.get(0).getStringExtra("trip_status"));
        assertEquals(message, sent.get(0).getStringExtra("message"));
        assertEquals(tripId, sent.get(0).getStringExtra("trip_id"));
    }

    private void nothingHappened() {
        // No notification, no broadcast and no started activity.
        assertEquals(0, notifications.size());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private Driver logIn() {
        return TestSupport.logIn("1", "5550100", "secret123");
    }

    /** A screen of the app in front (resumed) or gone to the background (paused). */
    private ActivityController<Activity> screen;

    private void inFront(boolean front) {
        // Built once and shared by later calls; setup leaves it resumed.
        if (screen == null) {
            screen = Robolectric.buildActivity(Activity.class).setup();
        }
        if (front) {
            screen.resume();
        } else {
            screen.pause();
        }
        // Confirms the visibility flag follows the lifecycle, since the in-front and background
        // tests depend on it.
        assertEquals(front, Controller.isActivityVisible());
    }

    @Test
    public void riderCancelAfterPaymentAndPlainNotices() {
        // With no logged-in driver.
        TestSupport.controller().setLoggedDriver(null);

        push("trip_status", "paid_cancel", "trip_id", "12", "price", "The rider cancelled");
        // paid_cancel goes under id 1003 and opens trip details with isFromRiderCancel and the
        // trip id.
        Intent tap = opens(1003, "The rider cancelled", TripDetailsActivity.class);
        assertTrue(tap.getBooleanExtra("isFromRiderCancel", false));
        assertEquals("12", tap.getStringExtra("tripId"));

        push("price", "Welcome to the app");
        // A plain notice with no driver logged in opens phone sign-in; after logIn the same kind
        // opens the main screen.
        opens(143, "Welcome to the app", PhoneAuthActivity.class);

        logIn();
        push("type", "notif", "price", "A new offer");
        opens(143, "A new offer", SlideMainActivity.class);
    }

    @Test
    public void tripMessagesInTheBackground() {
        logIn();
        Controller controller = TestSupport.controller();
        // In the background every trip notice in this test uses id 0.
        inFront(false);

        // No running job: a request rings and opens the main screen; a cancel ends it there.
        push("trip_status", "request", "trip_id", "7", "price", "New trip request");
        opens(0, "New trip request", SlideMainActivity.class);
        // The request sets isFromBackground; the cancel for the same trip clears it.
        assertTrue(controller.isFromBackground);
        push("trip_status", "cancel", "trip_id", "7", "price", "Request cancelled");
        opens(0, "Request cancelled", SlideMainActivity.class);
        assertFalse(controller.isFromBackground);
        push("trip_status", "Cash", "trip_id", "7", "price", "Cash received");
        opens(0, "Cash received", SlideMainActivity.class);
        // Cash with no running trip only notifies and sends no DISPLAY_MESSAGE.
        assertTrue(broadcasts(DISPLAY).isEmpty());
        push("trip_status", "accept", "trip_id", "7", "price", "Accepted");
        // accept produces no notification, broadcast or screen.
        nothingHappened();

        // A chat message opens the chat of its trip.
        push("trip_status", "chat", "trip_id", "7", "price", "Where are you?");
        assertEquals("7", opens(0, "Where are you?", ChatActivity.class).getStringExtra("trip_id"));

        // Trip 7 running: its messages alert and reach the screens; other trips' do not.
        controller.pref.setTripIds("7");
        push("trip_status", "request", "trip_id", "8", "price", "Another request");
        nothingHappened();
        push("trip_status", "cancel", "trip_id", "8", "price", "Other trip cancelled");
        assertEquals(0, notifications.size());
        // A cancel for another trip posts nothing but sends one trip_cancel_receiver broadcast.
        assertEquals(1, broadcasts("trip_cancel_receiver").size());
        push("trip_status", "Cash", "trip_id", "7", "price", "Paid in cash");
        // Cash for the running trip opens the fare summary instead of the main screen.
        opens(0, "Paid in cash", FareSummaryActivity.class);
        push("trip_status", "missed", "trip_id", "7", "price", "Missed");
        opens(0, "Missed", SlideMainActivity.class);
        push("trip_status", "arrive", "trip_id", "7", "price", "Rider is waiting");
        opens(0, "Rider is waiting", SlideMainActivity.class);
        // arrive also reaches open screens through DISPLAY_MESSAGE.
        displayed("arrive", "Rider is waiting", "7");
        push("trip_status", "hide_alert", "trip_id", "7", "price", "Taken by another driver");
        opens(0, "Taken by another driver", SlideMainActivity.class);
        displayed("hide_alert", "Taken by another driver", "7");

        // A message without a trip status goes no further.
        push("trip_id", "7", "price", "No status");
        // Without trip_status nothing happens, even for the running trip.
        nothingHappened();
    }

    @Test
    public void tripMessagesInFront() {
        logIn();
        Controller controller = TestSupport.controller();
        // In front, requests and most status notices go under id 1 instead of 0.
        inFront(true);

        // No running job: a request opens the main screen with the message and refreshes the lists.
        push("trip_status", "request", "trip_id", "7", "price", "New trip request");
        opens(1, "New trip request", SlideMainActivity.class);
        // Besides the notification, a request in front starts the main screen directly with the
        // message.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SlideMainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("New trip request", started.getStringExtra("message"));
        displayed("request", "New trip request", "7");
        // One refreshRideSharingFragments broadcast per request.
        assertEquals(1, broadcasts("refreshRideSharingFragments").size());
        push("trip_status", "Cash", "trip_id", "7", "price", "Cash received");
        // Cash with no running trip still uses id 0 in front.
        opens(0, "Cash received", SlideMainActivity.class);
        displayed("Cash", "Cash received", "7");

        // Trip 7 running.
        controller.pref.setTripIds("7");
        push("trip_status", "chat", "trip_id", "7", "price", "Hello");
        // chat uses id 0 even in front.
        opens(0, "Hello", ChatActivity.class);
        displayed("chat", "Hello", "7");
        // A shared request for another trip is shown although trip 7 runs, and it refreshes the
        // lists; in the background a request for another trip was dropped.
        push("trip_status", "request", "trip_id", "9", "is_share", "1", "price", "Shared ride request");
        opens(1, "Shared ride request", SlideMainActivity.class);
        assertEquals(1, broadcasts("refreshRideSharingFragments").size());
        push("trip_status", "completed", "trip_id", "7", "price", "Trip completed");
        // The tap intent for completed carries its trip_status.
        assertEquals("completed", opens(1, "Trip completed", FareSummaryActivity.class).getStringExtra("trip_status"));
        displayed("completed", "Trip completed", "7");
        push("trip_status", "promopay", "trip_id", "7", "price", "Paid with promo");
        opens(1, "Paid with promo", FareSummaryActivity.class);
        push("trip_status", "missed", "trip_id", "7", "price", "Missed");
        opens(1, "Missed", SlideMainActivity.class);
        displayed("missed", "Missed", "7");
        push("trip_status", "hide_alert", "trip_id", "7", "price", "Taken");
        opens(1, "Taken", SlideMainActivity.class);
        push("trip_status", "begin", "trip_id", "7", "price", "Trip started");
        opens(1, "Trip started", SlideMainActivity.class);
        displayed("begin", "Trip started", "7");
        // Nothing went out locally before the cancel.
        assertTrue(local.isEmpty());
        push("trip_status", "cancel", "trip_id", "7", "price", "Rider cancelled");
        opens(1, "Rider cancelled", SlideMainActivity.class);
        displayed("cancel", "Rider cancelled", "7");
        // Only the cancel for the running trip also goes out on some_custom_id.
        assertEquals(1, local.size());
        assertEquals("cancel", local.get(0).getStringExtra("trip_status"));
    }

    @Test
    public void aNewerRequestAlertOutlivesTheEarlierRequestsTimer() throws InterruptedException {
        logIn();
        inFront(false);

        // 35 s after the first request its timer would clear the alert; a newer request's alert stays.
        push("trip_status", "request", "trip_id", "7", "price", "New trip request");
        // Both alerts use id 0; waiting 5 s then 32 s takes the clock to 37 s, past the first
        // request's 35 s mark but only 32 s into the second's, so the newer alert must remain.
        Thread.sleep(5_000);
        push("trip_status", "request", "trip_id", "8", "price", "Another request");
        Thread.sleep(32_000);
        Notification alert = notifications.getNotification(0);
        assertNotNull("the newer alert was cleared", alert);
        assertEquals("Another request", alert.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void walletMessageAndNewToken() {
        Driver driver = logIn();
        Store store = StandInServer.start().store();

        push("type", "wallet_notif", "price", "Wallet credited");
        // wallet_notif only broadcasts on wallet_notif_receiver and posts no notification; the
        // broadcast may come late, hence the wait.
        TestSupport.idleUntil(() -> !broadcasts("wallet_notif_receiver").isEmpty());
        assertEquals(0, notifications.size());

        // On a device FirebaseInitProvider does this at start; Robolectric installs no providers.
        FirebaseApp.initializeApp(app);
        // The token is saved under regId in the ah_firebase preferences at once, then sent on to
        // the backend, where it becomes the driver's d_device_token.
        service.onNewToken("token-42");
        assertEquals("token-42", app.getSharedPreferences("ah_firebase", 0).getString("regId", null));
        TestSupport.idleUntil(() -> "token-42".equals(store.row("drivers", driver.getDriverId()).get("d_device_token")));
    }
}
