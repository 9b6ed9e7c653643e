/*
 * Follows an incoming voice call push from MyFirebaseMessagingService to
 * IncomingCallNotificationService and back out when the caller hangs up. The push service only
 * starts the call service with an intent; the test picks that intent from the application's
 * started services and runs the service with it by hand. The ring and the cancel both go to the
 * same ServiceController, so the cancel reaches the instance that posted the notification.
 */
package com.driver.hire_me.modules.voipModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.driver.hire_me.TestSupport;
import com.driver.hire_me.service.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallNotificationServiceTest {

    @Test
    public void callRingsUntilTheCallerHangsUp() {
        TestSupport.launch();
        Application app = RuntimeEnvironment.getApplication();
        // All notifications are cleared first so the count of one below sees only this call.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // Built directly so onMessageReceived can be called without a real push.
        MyFirebaseMessagingService push = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        push.onMessageReceived(new RemoteMessage.Builder("driver@fcm.googleapis.com")
                .addData("twi_message_type", "twilio.voice.call").addData("twi_call_sid", "CA42")
                .addData("twi_from", "client:Rita Rider").addData("twi_to", "client:driver-1").build());
        shadowOf(Looper.getMainLooper()).idle();
        // The call push yields a service start, not a notification; the notification appears only
        // once the call service handles ACTION_INCOMING_CALL.
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_INCOMING_CALL", ring.getAction());
        ServiceController<IncomingCallNotificationService> calls =
                Robolectric.buildService(IncomingCallNotificationService.class, ring).create().startCommand(0, 1);

        // The notification id travels in the intent's INCOMING_CALL_NOTIFICATION_ID extra; 0 is
        // used if it is missing.
        int id = ring.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
        Notification shown = notifications.getNotification(id);
        assertNotNull(shown);
        assertEquals(1, notifications.size());
        assertEquals("Incoming call", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("client:Rita Rider", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.CATEGORY_CALL, shown.category);
        // The ringtone is set on the notification's channel, so it is read from there.
        NotificationChannel channel = ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(shown.getChannelId());
        assertEquals(Settings.System.DEFAULT_RINGTONE_URI, channel.getSound());

        push.onMessageReceived(new RemoteMessage.Builder("driver@fcm.googleapis.com")
                .addData("twi_message_type", "twilio.voice.cancel").addData("twi_call_sid", "CA42")
                .addData("twi_from", "client:Rita Rider").addData("twi_to", "client:driver-1").build());
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel for the same call sid arrives as ACTION_CANCEL_CALL.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_CANCEL_CALL", cancel.getAction());
        // Start id 2 on the same controller must remove the notification and make the service stop
        // itself.
        calls.withIntent(cancel).startCommand(0, 2);

        assertEquals(0, notifications.size());
        assertTrue(shadowOf(calls.get()).isStoppedBySelf());
    }
}
