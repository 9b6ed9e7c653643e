/*
 * Runs as a started service that handles two intent actions: one posts a ringing-call notification
 * for a call invite, and the other removes the notification for a cancelled invite. A map from
 * call sid to notification id ties the two together, so a cancel finds the notification that the
 * invite posted. After each command the service stops itself if no call is still tracked. Any
 * other action, or a missing invite extra, changes nothing and leads straight to that stop check.
 */
package com.driver.hire_me.modules.voipModule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.driver.hire_me.R;
import com.driver.hire_me.utils.Localizer;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the incoming-call notification for a call invite that MyFirebaseMessagingService hands
 * over, and removes it when the caller hangs up. The service keeps running while a call rings.
 */
public class IncomingCallNotificationService extends Service {
    private static final String TAG = IncomingCallNotificationService.class.getSimpleName();
    /**
     * Fixed channel id. From Android O on, createNotificationChannel with an id that already
     * exists does not create a second channel.
     */
    private static final String channelId = "channelid_call";

    /** The notification shown for each ringing call, by call id, so a cancel removes the right one. */
    private final Map<String, Integer> notificationIds = new HashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated like an unknown action.
        String action = intent == null ? null : intent.getAction();
        Log.d(TAG, "onStartCommand: " + action);
        if ("ACTION_INCOMING_CALL".equals(action)) {
            CallInvite callInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
            // The id falls back to 0 when the sender omitted it. Two invites that share an id
            // replace each other's notification.
            int notificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
            if (callInvite != null) {
                showIncomingCall(callInvite, notificationId);
            }
        } else if ("ACTION_CANCEL_CALL".equals(action)) {
            CancelledCallInvite cancelledCallInvite = intent.getParcelableExtra("CANCELLED_CALL_INVITE");
            if (cancelledCallInvite != null) {
                clearIncomingCall(cancelledCallInvite.getCallSid());
            }
        }
        // The service stops only when no ringing call is tracked. stopSelf(startId) is ignored if
        // a newer start command has already arrived.
        if (notificationIds.isEmpty()) {
            stopSelf(startId);
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    private void showIncomingCall(CallInvite callInvite, int notificationId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Notification channels exist only from API 26 (Android O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From O on the channel's sound is the one played: the ringtone.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(ringtone, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(Localizer.getLocalizerString("k_s11_incoming_call"));
        builder.setContentText(callInvite.getFrom());
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Before O the sound is taken from the notification itself.
        builder.setSound(ringtone);
        // An ongoing notification cannot be swiped away, so it stays until clearIncomingCall
        // cancels it.
        builder.setOngoing(true);
        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);
        // The entry is recorded after notify, so a cancel that arrives later can find this
        // notification.
        notificationIds.put(callInvite.getCallSid(), notificationId);
    }

    private void clearIncomingCall(String callSid) {
        // For a sid that was never shown, or was already cleared, remove returns null and nothing
        // is cancelled.
        Integer notificationId = notificationIds.remove(callSid);
        if (notificationId != null) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is driven only by start intents.
        return null;
    }
}
