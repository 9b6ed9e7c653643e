/*
 * Turns Firebase push messages for a driver app into system notifications, in-app broadcasts,
 * sounds and activity launches. onMessageReceived first offers every data payload to the Voice
 * SDK, which hands call invites and cancelled invites to IncomingCallNotificationService. Other
 * payloads are routed by their trip_status, type and is_share entries and by the trip id stored in
 * preferences. A paid_cancel is shown at once, and wallet_notif refreshes the driver profile. A
 * logged-in driver's trip messages pass a chain of checks and then go either to background
 * notifications and sounds or, while an activity is visible, to generateNotification. Anything
 * else gets a plain notification. The static notification manager and channel are shared with
 * Timer tasks that later cancel notification id 0, 1 or 143 and delete the channel, and onNewToken
 * stores the new token, sends it to the server and subscribes to a topic.
 */
package com.driver.hire_me.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.driver.hire_me.BuildConfig;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.FareSummaryActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.activities.TripDetailsActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.Config;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.modules.chatModule.ChatActivity;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.modules.voipModule.IncomingCallNotificationService;
import com.driver.hire_me.webservice.ServerApiCall;
import com.driver.hire_me.webservice.model.AppData;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.CancelledCallInvite;
import com.twilio.voice.MessageListener;
import com.twilio.voice.Voice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * Every builder and channel in this class uses this one id. On Android O and later a
     * notification posted to a channel that does not exist is not shown, and the timers below
     * delete this channel, so each branch recreates the channel before it calls notify.
     */
    private static final String channelId = "channelid_001";
    /**
     * Static, so every message and every pending timer shares one manager and channel reference. A
     * later message replaces mChannel and stops the timer that an earlier message started.
     */
    private static NotificationManager mNotificationManager;
    /**
     * The channel object most recently created by any branch. The timer tasks read only its id,
     * which is always channelId, so the instance they see does not matter. Below Android O it is
     * never assigned, and it is read only behind the same version check.
     */
    private static NotificationChannel mChannel;
    /**
     * The timer started by the most recent background trip message, kept statically so that the
     * next such message can reach it.
     */
    private static Timer alertTimer;
    /**
     * The application object, cast from getApplicationContext on the non-call path of
     * onMessageReceived. controlCancelTripRequest reads this field and so depends on that
     * assignment having already happened.
     */
    private Controller controller;
    /**
     * One counter per service instance, used by the one timer started from onMessageReceived that
     * is still running.
     */
    private int count;

    /**
     * Handles data messages only. Voice messages are consumed first, and the rest fall through a
     * chain of early returns keyed on trip_status, type, is_share, login state, the stored trip id
     * and activity visibility. Each outcome ends in one of four places: a notification, a
     * broadcast, a sound, or a timer that later clears what was posted.
     */
    @Override
    public void onMessageReceived(final RemoteMessage message) {
        Log.d(TAG, "onMessageReceived: " + message.getNotification());
        Log.e(TAG, "RemoteMessage : " + message.getData());

        // A message with an empty data map is logged and otherwise ignored, even if it carries a
        // notification part.
        if (message.getData().size() > 0) {
            // Voice.handleMessage returns true when the data is a Voice SDK message. Its listener
            // then receives the invite or the cancellation, and this method returns without
            // reading any trip fields.
            if (Voice.handleMessage(this, message.getData(), new MessageListener() {
                @Override
                public void onCallInvite(CallInvite callInvite) {
                    // Casting the millisecond clock to int keeps only the low 32 bits, so the id
                    // can be negative. Two invites in the same millisecond would get the same id.
                    int notificationId = (int) System.currentTimeMillis();
                    handleInvite(callInvite, notificationId);
                }

                @Override
                public void onCancelledCallInvite(CancelledCallInvite cancelledCallInvite,
                                                  CallException callException) {
                    handleCanceledCallInvite(cancelledCallInvite);
                }
            })) {
                return;
            }

            // Set here, before any helper that reads the field, so that controlCancelTripRequest
            // and the timer tasks see a non-null controller.
            controller = (Controller) getApplicationContext();

            final Map<String, String> data = message.getData();
            // The price entry becomes the body text of every notification and the message extra of
            // every broadcast on this path. It is null when the key is absent.
            final String msg = data.get("price");
            final String tripStatus = data.get("trip_status");
            // Defaulting to "0" keeps the later isShare.equalsIgnoreCase calls from throwing when
            // the key is missing.
            String isShare = data.get("is_share");
            if (isShare == null) {
                isShare = "0";
            }
            final String tripId = data.get("trip_id");

            // Stays null when there is no type key. The check at the logged-in branch treats null
            // like any value other than notif, so such messages take the trip path.
            String notificationType = null;
            if (data.containsKey("type")) {
                notificationType = data.get("type");
            }


            // The stored trip id counts as the running job. A null or blank value means no job,
            // which is how isJobRunning is set below.
            final String prefTripId = controller.pref.geTripIds();
            Log.d(TAG, "onMessageReceived: " + prefTripId);
            final Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // paid_cancel is handled before the login and job checks, so it posts its
            // notification, id 1003, even when no driver is logged in. No timer cancels that id.
            if (tripStatus != null && tripStatus.equalsIgnoreCase("paid_cancel")) {
                String title = getString(R.string.app_name);
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                inboxStyle.addLine(msg);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this, channelId);
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                mBuilder.setLargeIcon(largeIcon);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(msg);
                // Asks for a red LED that stays on for 3000 ms and off for 3000 ms. Only devices
                // that honour LED settings show it.
                mBuilder.setLights(0xFFFF0000, 3000, 3000);
                mBuilder.setSound(defaultSound);
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(Notification.PRIORITY_HIGH);

                Notification notification = mBuilder.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;


                // A tap opens TripDetailsActivity with isFromRiderCancel set to true and the trip
                // id of this message.
                Intent resultIntent = new Intent(this, TripDetailsActivity.class);
                resultIntent.putExtra("isFromRiderCancel", true);
                resultIntent.putExtra("tripId", tripId);
                // While no activity is visible, FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing
                // TripDetailsActivity in the task forward instead of stacking a second one.
                if (!Controller.isActivityVisible()) {
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(SlideMainActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                }

                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 and
                // an equal intent, so a tap always carries the extras of the newest message.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                0,
                                resultIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT
                        );
                mBuilder.setContentIntent(resultPendingIntent);

                mNotificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                // The timers may have deleted the channel. Creating it again with the same id
                // restores it, and when it still exists the call only refreshes its name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(mChannel);
                }

                mNotificationManager.notify(1003, mBuilder.build());
                return;
            }


            // Example: a stored id of "  " trims to an empty string, so isJobRunning becomes
            // false, just as it does for null.
            boolean isJobRunning = true;
            if (prefTripId == null || prefTripId.trim().equalsIgnoreCase("")) {
                isJobRunning = false;
            }

            // A wallet message for a logged-in driver posts nothing. It reloads the profile from
            // the server and then returns, so none of the trip handling below runs for it.
            if (controller.getLoggedDriver() != null && notificationType != null && notificationType.equalsIgnoreCase("wallet_notif")) {
                controller.getDriverProfile((s, isSuccess, error) -> {
                    if (isSuccess) {
                        // On success the first parsed driver replaces the logged driver. An empty
                        // list leaves the current driver as it is.
                        List<Driver> tempList = Driver.parseResponseModelList(s.toString(), Driver.class);
                        if (tempList.size() > 0) {
                            controller.setLoggedDriver(tempList.get(0));
                        }
                    }
                    // The broadcast goes out whether or not the profile call succeeded, so a
                    // listener receives it either way.
                    Controller.getInstance().sendBroadcast(new Intent("wallet_notif_receiver"));
                });
                return;
            }
            // Trip messages need a logged-in driver and a type other than notif. Every other
            // message goes to the final else, which posts a plain notification with id 143.
            if (controller.getLoggedDriver() != null && (notificationType == null || !notificationType.equalsIgnoreCase("notif"))) {
                // The builder has big-text style and the app name as title. Each branch below adds
                // its own content intent before posting.
                NotificationCompat.Builder notificationBuilder = getNotificationBuilder(this, msg, getString(R.string.app_name));

                // A chat message posts notification id 0 that opens ChatActivity for the trip.
                // With no visible activity the method stops there. With a visible activity it
                // continues as status chat: with no job it ends at the no-job filter, and with the
                // matching job it reaches generateNotification, which only broadcasts.
                if (tripId != null && tripStatus != null && tripStatus.equals("chat")) {
                    Intent resultIntent = new Intent(this, ChatActivity.class);
                    resultIntent.putExtra("trip_id", tripId);
                    final TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                    stackBuilder.addParentStack(SlideMainActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    resultIntent.setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(
                                    this,
                                    0,
                                    resultIntent,
                                    PendingIntent.FLAG_CANCEL_CURRENT
                            );
                    notificationBuilder.setContentIntent(resultPendingIntent);

                    mNotificationManager =
                            (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                        mNotificationManager.createNotificationChannel(mChannel);
                    }

                    // Only this branch and the missed branch test the manager for null before
                    // posting.
                    if (mNotificationManager != null) {
                        mNotificationManager.notify(0, notificationBuilder.build());
                    }

                    // Clears the background flag that the request branches set to true.
                    controller.isFromBackground = false;
                    if (!Controller.isActivityVisible()) {
                        return;
                    }
                }

                Intent intent;
                TaskStackBuilder stackBuilder;
                PendingIntent pendingIntent;
                // A shared-ride request during a running job, or a message without trip_status, skips these checks
                if (tripStatus != null && (!isJobRunning || !tripStatus.equalsIgnoreCase("request") || !isShare.equalsIgnoreCase("1"))) {
                    // With no job running, a cancel stops any alert sound, posts notification 0
                    // that opens SlideMainActivity and ends here.
                    if (!isJobRunning && tripStatus.equalsIgnoreCase("cancel")) {
                        controlCancelTripRequest(tripStatus, notificationType, msg, tripId, notificationBuilder);
                        return;
                    }

                    // Inside this block a running job together with status request implies that
                    // is_share is not 1, so only non-shared requests during a job are dropped
                    // here.
                    if (isJobRunning && tripStatus.equalsIgnoreCase("request")) {
                        return;
                    }

                    // While a job runs, a message about a different trip is dropped. If it is a
                    // cancel, a trip_cancel_receiver broadcast goes out first. A null tripId skips
                    // this check.
                    if (isJobRunning && tripId != null && !tripId.equals(prefTripId)) {
                        if (tripStatus.equalsIgnoreCase("cancel")) {
                            Intent notificationIntent = new Intent("trip_cancel_receiver");
                            sendBroadcast(notificationIntent);
                        }
                        return;
                    }
                    // With no job, a Cash message posts notification 0 that opens
                    // SlideMainActivity. If an activity is visible it also broadcasts
                    // DISPLAY_MESSAGE_ACTION with the status, message and trip id.
                    if (!isJobRunning && tripStatus.equalsIgnoreCase("Cash")) {
                        intent = new Intent(this, SlideMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        notificationBuilder.setContentIntent(pendingIntent);

                        mNotificationManager =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                            mNotificationManager.createNotificationChannel(mChannel);
                        }
                        mNotificationManager.notify(0, notificationBuilder.build());
                        if (Controller.isActivityVisible()) {
                            Intent notificationIntent = new Intent();
                            notificationIntent.setAction(Config.DISPLAY_MESSAGE_ACTION);

                            notificationIntent.putExtra("trip_status", tripStatus);
                            notificationIntent.putExtra("message", msg);
                            notificationIntent.putExtra("trip_id", tripId);
                            // setPackage limits delivery of the broadcast to receivers inside this
                            // app.
                            notificationIntent.setPackage(getPackageName());
                            this.sendBroadcast(notificationIntent);
                        }
                        return;
                    }
                    // With no job only request continues. Every message that gets past this block
                    // is a request with no job, a message for the running trip or with no trip id,
                    // or a shared request during a job.
                    if (!isJobRunning && !tripStatus.equalsIgnoreCase("request")) {
                        return;
                    }
                }
                // A null status can only get here by skipping the block above, and it ends here
                // without any notification.
                if (tripStatus == null) {
                    return;
                }
                // With no activity visible, each branch posts notification id 0 and then starts
                // the timer below. With an activity visible, the message goes to
                // generateNotification instead.
                if (!Controller.isActivityVisible()) {
                    // Cash with no job already returned above, so here it arrives only while a job
                    // runs. Both statuses open FareSummaryActivity.
                    if (tripStatus.equalsIgnoreCase("Cash") || tripStatus.equalsIgnoreCase("accept_payment_promo")) {

                        intent = new Intent(this, FareSummaryActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addParentStack(SlideMainActivity.class);
                        stackBuilder.addNextIntent(intent);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        notificationBuilder.setContentIntent(pendingIntent);

                        mNotificationManager =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                            mNotificationManager.createNotificationChannel(mChannel);
                        }
                        mNotificationManager.notify(0, notificationBuilder.build());
                    } else if (tripStatus.equalsIgnoreCase("request")) {

                        // The saved trip_response JSON describes the driver's current trip, and
                        // Gson turns it into a TripModel when one is stored.
                        String saveTripResponse = Controller.getInstance().pref.getString("trip_response");

                        TripModel tripModel = null;
                        if (saveTripResponse != null) {
                            Log.e("saveTripResponse", "" + saveTripResponse);

                            tripModel = new Gson().fromJson(saveTripResponse, TripModel.class);
                        }
                        // && binds tighter than ||, so this means no saved model, or a saved trip
                        // that is shared. Example: a saved trip with is_share "0" posts nothing
                        // and plays no sound, but the timer below still starts.
                        if (tripModel == null || tripModel.trip != null && tripModel.trip.getIs_share().equalsIgnoreCase("1")) {
                            intent = new Intent(this, SlideMainActivity.class);
                            stackBuilder = TaskStackBuilder.create(this);
                            stackBuilder.addParentStack(SlideMainActivity.class);
                            stackBuilder.addNextIntent(intent);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                            notificationBuilder.setContentIntent(pendingIntent);

                            mNotificationManager =
                                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                                mNotificationManager.createNotificationChannel(mChannel);
                            }
                            mNotificationManager.notify(0, notificationBuilder.build());

                            // Marks that the alert came in while in the background and plays the
                            // trip_request sound.
                            controller.isFromBackground = true;
                            controller.playNotificationSound(R.raw.trip_request);
                        }
                    } else if (tripStatus.equals("missed")) {
                        intent = new Intent(this, SlideMainActivity.class);
                        stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addParentStack(SlideMainActivity.class);
                        stackBuilder.addNextIntent(intent);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        notificationBuilder.setContentIntent(pendingIntent);

                        mNotificationManager =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                            mNotificationManager.createNotificationChannel(mChannel);
                        }

                        if (mNotificationManager != null) {
                            mNotificationManager.notify(0, notificationBuilder.build());
                        }
                        controller.isFromBackground = false;
                        controller.stopNotificationSound();
                    } else {
                        intent = new Intent(this, SlideMainActivity.class);
                        stackBuilder = TaskStackBuilder.create(this);
                        stackBuilder.addParentStack(SlideMainActivity.class);
                        stackBuilder.addNextIntent(intent);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        notificationBuilder.setContentIntent(pendingIntent);
                        mNotificationManager =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                            mNotificationManager.createNotificationChannel(mChannel);
                        }
                        // Besides parsing the saved trip, this branch stores it in AppData so that
                        // other screens read the same model.
                        String saveTripResponse = Controller.getInstance().pref.getString("trip_response");
                        TripModel tripModel = null;
                        if (saveTripResponse != null) {
                            Log.e("saveTripResponse", "" + saveTripResponse);
                            tripModel = new Gson().fromJson(saveTripResponse, TripModel.class);
                            AppData.getInstance(Controller.getInstance()).setTripModel(tripModel);
                        }
                        if (tripStatus.equalsIgnoreCase("request")) {
                            if (tripModel == null || tripModel.trip != null && tripModel.trip.getIs_share().equalsIgnoreCase("1")) {
                                mNotificationManager.notify(0, notificationBuilder.build());
                                if (tripStatus.equalsIgnoreCase("request")) {
                                    controller.isFromBackground = true;
                                    controller.playNotificationSound(R.raw.trip_request);
                                }
                            }
                        } else {
                            // Every status other than request posts notification 0 here, before
                            // hide_alert or the voice check are looked at.
                            mNotificationManager.notify(0, notificationBuilder.build());
                            // hide_alert stops the alert sound and shows the message on screen
                            // only for the stored trip. It returns before the timer below, so its
                            // notification 0 stays until it is dismissed or replaced.
                            if (tripStatus.equalsIgnoreCase("hide_alert")) {
                                controller.stopNotificationSound();
                                if (controller != null) {
                                    if (tripId != null && tripId.equalsIgnoreCase(controller.pref.geTripIds())) {
                                        controller.displayMessageOnScreen(this, msg, tripStatus, tripId);
                                    }
                                }
                                return;
                            } else if (tripStatus.equalsIgnoreCase("request")) {
                                controller.isFromBackground = true;
                                controller.playNotificationSound(R.raw.trip_request);
                            }
                            // Plays the trip_cancelled sound for cancel and paid_cancel, and does
                            // nothing for any other status.
                            playVoice(tripStatus);
                        }
                    }

                } else {
                    // The foreground path returns right away, so the alert timer below is only
                    // started for background messages.
                    generateNotification(this, msg, tripStatus, tripId, controller);
                    return;
                }

                // The timer below first runs after 35 s and then once a second, adding 1 to count
                // each run. Starting at 7, count reaches 35 on the 28th run, about 62 s after the
                // message. The flag is then cleared and the timer stops. Each message resets
                // count and stops the timer of an earlier message, so the window starts again.
                count = 7;
                controller.setIsNotificationCome(true);
                // The timer is static, so a message handled by another instance of this service
                // also stops it.
                if (alertTimer != null) {
                    alertTimer.cancel();
                }
                // The task cancels its own timer through this local reference, which stays correct
                // after alertTimer moves on to a newer timer.
                final Timer timer = new Timer();
                alertTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        count += 1;
                        try {
                            // Every run cancels notification 0 and deletes the channel, so the
                            // notification posted above disappears on the first run, 35 s after
                            // the message, while the flag stays set until the count limit is
                            // reached.
                            if (mNotificationManager != null) {
                                mNotificationManager.cancel(0);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    mNotificationManager.deleteNotificationChannel(mChannel.getId());
                                }
                            }
                            if (count < 35) {
                                controller.setIsNotificationCome(true);
                            } else {
                                controller.setIsNotificationCome(false);
                                if (mNotificationManager != null) {
                                    mNotificationManager.cancel(0);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        mNotificationManager.deleteNotificationChannel(mChannel.getId());
                                    }
                                }
                                timer.cancel();
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 35 * 1000, 1000);

                // The on-screen message is shown after the timer is armed, with the same status,
                // text and trip id.
                controller.displayMessageOnScreen(this, msg, tripStatus, tripId);
            } else {
                // Reached for type notif or when no driver is logged in. It posts a plain
                // notification with id 143 that a timer removes after 10 s.
                String title = getString(R.string.app_name);
                Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this, channelId);
                mBuilder.setSmallIcon(R.mipmap.ic_launcher);
                mBuilder.setLargeIcon(largeIcon);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(msg);
                mBuilder.setLights(0xFFFF0000, 3000, 3000);
                mBuilder.setSound(defaultSound);
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(Notification.PRIORITY_HIGH);

                Notification notification = mBuilder.build();
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

                Intent mainactivityIntent = new Intent(this, SlideMainActivity.class);
                // Flags 0 reuse any existing pending intent that matches this request code and
                // intent.
                PendingIntent resultPendingIntent =
                        PendingIntent.getActivity(
                                this,
                                0,
                                mainactivityIntent,
                                0
                        );

                // With no logged-in driver a tap opens PhoneAuthActivity instead of
                // SlideMainActivity. The different components make the two pending intents
                // distinct even though both use request code 0.
                if (controller.getLoggedDriver() == null) {
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, PhoneAuthActivity.class), 0);
                    mBuilder.setContentIntent(pendingIntent);
                } else {
                    mBuilder.setContentIntent(resultPendingIntent);
                }

                mNotificationManager =
                        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(mChannel);
                }

                mNotificationManager.notify(143, mBuilder.build());

                // The first run comes after 10 s. It cancels id 143, stops its own timer and
                // deletes the channel, so the one-second period never brings a second run.
                final Timer timer = new Timer();

                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        mNotificationManager.cancel(143);
                        timer.cancel();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mNotificationManager.deleteNotificationChannel(mChannel.getId());
                        }
                    }
                }, 10 * 1000, 1000);
            }
        }

    }


    /**
     * Builds the shared look of trip notifications: app icon, title, big-text message, LED,
     * default sound, auto-cancel and high priority. It sets no content intent, so each caller must
     * add one before posting.
     */
    private NotificationCompat.Builder getNotificationBuilder(Context context, String msg, String title) {
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        mBuilder.setContentTitle(title);
        mBuilder.setLargeIcon(largeIcon);
        mBuilder.setContentText(msg);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
        mBuilder.setLights(0xFFFF0000, 3000, 3000);
        mBuilder.setSound(defaultSound);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_HIGH);

        Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        return mBuilder;
    }


    /**
     * Handles a cancel that arrives with no running job. It stops the alert sound, posts the
     * caller's builder as notification 0 opening SlideMainActivity, and clears the background
     * flag. It reads the controller field, so onMessageReceived must have set it first.
     */
    private void controlCancelTripRequest(String tripStatus, String notificationType, String msg, String tripId, NotificationCompat.Builder notificationBuilder) {
        controller.stopNotificationSound();
        Intent intent = new Intent(this, SlideMainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SlideMainActivity.class);
        stackBuilder.addNextIntent(intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Unlike the other branches, this one names the channel after its id rather than the
            // app name. Creating a channel that already exists updates its visible name to
            // whichever name was used last.
            mChannel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        if (mNotificationManager != null)
            mNotificationManager.notify(0, notificationBuilder.build());
        controller.isFromBackground = false;
    }

    /**
     * Handles trip messages while an activity is visible. It loads the saved trip into AppData,
     * picks behaviour by status, usually broadcasts DISPLAY_MESSAGE_ACTION and posts notification
     * id 1, and always ends by arming a 10 s timer that removes id 1.
     */
    private void generateNotification(Context context, String msg, String tripStatus, String tripId, Controller controller) {
        Log.e("tripGenrateNotification", tripId + ',' + controller.pref.geTripIds() + tripStatus);
        String title = context.getString(R.string.app_name);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder;
        Notification notification;
        Intent resultIntent;

        // A stored trip_response is parsed and pushed into AppData before the status is looked at,
        // so every branch below sees the refreshed model.
        String saveTripResponse = Controller.getInstance().pref.getString("trip_response");

        TripModel tripModel = null;
        if (saveTripResponse != null) {
            Log.e("saveTripResponse", "" + saveTripResponse);

            tripModel = new Gson().fromJson(saveTripResponse, TripModel.class);
            AppData.getInstance(Controller.getInstance()).setTripModel(tripModel);
        }

        Log.d(TAG, "generateNotification: " + AppData.getInstance(Controller.getInstance()).getTripModel());

        mBuilder = new NotificationCompat.Builder(context, channelId);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        mBuilder.setContentTitle(title);
        mBuilder.setLargeIcon(largeIcon);
        mBuilder.setContentText(msg);
        mBuilder.setLights(0xFFFF0000, 3000, 3000);
        mBuilder.setSound(defaultSound);
        mBuilder.setAutoCancel(true);
        // PRIORITY_HIGH applies from Jelly Bean onward. On Android O and later the channel's
        // IMPORTANCE_HIGH takes over its role.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        notification = mBuilder.build();

        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;

        // A request alerts only when there is no saved trip or the saved trip is shared, by the
        // same rule as the background path. Otherwise nothing is posted, although the timer still
        // runs.
        if (tripStatus.equalsIgnoreCase("request")) {
            if (tripModel == null || tripModel.trip != null && tripModel.trip.getIs_share().equalsIgnoreCase("1")) {
                resultIntent = new Intent(context, SlideMainActivity.class);
                resultIntent.putExtra("trip_status", tripStatus);
                resultIntent.putExtra("message", msg);
                resultIntent.putExtra("trip_id", tripId);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
                mBuilder.setContentIntent(pendingIntent);

                Intent broadcastIntent = new Intent();

                String packageName = context.getPackageName();
                // The component is built from the package name plus
                // ".activities.SlideMainActivity", so it resolves only when the application id
                // matches the Java package of that activity.
                broadcastIntent.setComponent(new ComponentName(packageName, packageName + ".activities.SlideMainActivity"));

                broadcastIntent.putExtra("message", msg);
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                // SINGLE_TOP delivers the intent to an instance already on top instead of creating
                // another one.
                broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);


                controller.isFromBackground = false;
                controller.playNotificationSound(R.raw.trip_request);
                // The sound starts before the activity launches and the broadcasts go out.
                context.startActivity(broadcastIntent);

                Intent notificationIntent = new Intent();
                notificationIntent.setAction(Config.DISPLAY_MESSAGE_ACTION);
                notificationIntent.putExtra("trip_status", tripStatus);
                notificationIntent.putExtra("message", msg);
                notificationIntent.putExtra("trip_id", tripId);
                notificationIntent.setPackage(context.getPackageName());
                context.sendBroadcast(notificationIntent);

                // An extra broadcast, sent through the application object, asks listeners to
                // refresh ride-sharing views.
                Intent refreshIntent = new Intent("refreshRideSharingFragments");
                Controller.getInstance().sendBroadcast(refreshIntent);

                mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                mNotificationManager.notify(1, mBuilder.build());
            }
        } else if (tripStatus.equalsIgnoreCase("chat")) {
            controller.isFromBackground = false;
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Config.DISPLAY_MESSAGE_ACTION);
            notificationIntent.putExtra("trip_status", tripStatus);
            notificationIntent.putExtra("message", msg);
            notificationIntent.putExtra("trip_id", tripId);
            notificationIntent.setPackage(context.getPackageName());
            context.sendBroadcast(notificationIntent);
        } else if (tripStatus.equalsIgnoreCase("missed")) {
            resultIntent = new Intent(context, SlideMainActivity.class);
            resultIntent.putExtra("trip_status", tripStatus);
            resultIntent.putExtra("trip_id", tripId);
            resultIntent.putExtra("message", msg);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
            mBuilder.setContentIntent(pendingIntent);

            controller.isFromBackground = false;
            controller.stopNotificationSound();
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Config.DISPLAY_MESSAGE_ACTION);
            notificationIntent.putExtra("message", msg);
            notificationIntent.putExtra("trip_status", tripStatus);
            notificationIntent.putExtra("trip_id", tripId);
            notificationIntent.setPackage(context.getPackageName());
            context.sendBroadcast(notificationIntent);

            mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            if (mNotificationManager != null)
                mNotificationManager.notify(1, mBuilder.build());

        } else if (tripStatus.equalsIgnoreCase("Cash") || tripStatus.equalsIgnoreCase("accept_payment_promo") || tripStatus.equalsIgnoreCase("completed") || tripStatus.equalsIgnoreCase("Paid")) {

            resultIntent = new Intent(context, FareSummaryActivity.class);
            resultIntent.putExtra("trip_status", tripStatus);
            resultIntent.putExtra("message", msg);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            resultIntent.putExtra("trip_id", tripId);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
            mBuilder.setContentIntent(pendingIntent);

            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Config.DISPLAY_MESSAGE_ACTION);
            notificationIntent.putExtra("message", msg);
            notificationIntent.putExtra("trip_status", tripStatus);
            notificationIntent.putExtra("trip_id", tripId);
            notificationIntent.setPackage(context.getPackageName());
            context.sendBroadcast(notificationIntent);

            mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            mNotificationManager.notify(1, mBuilder.build());

        } else if (tripStatus.equalsIgnoreCase("promopay")) {
            resultIntent = new Intent(context, FareSummaryActivity.class);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            resultIntent.putExtra("trip_status", tripStatus);
            resultIntent.putExtra("trip_id", tripId);
            resultIntent.putExtra("message", msg);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
            mBuilder.setContentIntent(pendingIntent);

            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Config.DISPLAY_MESSAGE_ACTION);
            notificationIntent.putExtra("message", msg);
            notificationIntent.putExtra("trip_status", tripStatus);
            notificationIntent.putExtra("trip_id", tripId);
            notificationIntent.setPackage(context.getPackageName());
            context.sendBroadcast(notificationIntent);

            mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            mNotificationManager.notify(1, mBuilder.build());

        } else if (tripStatus.equalsIgnoreCase("hide_alert")) {
            Log.e("tripId", "" + tripId);

            // hide_alert acts only for the stored trip. It stops the sound, broadcasts and posts
            // id 1. For any other trip id it does nothing but log.
            if (tripId != null && controller.pref.geTripIds().equals(tripId)) {
                Log.e("prefTripId", "" + controller.pref.geTripIds());
                resultIntent = new Intent(context, SlideMainActivity.class);
                resultIntent.putExtra("trip_status", tripStatus);
                resultIntent.putExtra("trip_id", tripId);
                resultIntent.putExtra("message", msg);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
                mBuilder.setContentIntent(pendingIntent);

                controller.isFromBackground = false;
                controller.stopNotificationSound();
                Intent notificationIntent = new Intent();
                notificationIntent.setAction(Config.DISPLAY_MESSAGE_ACTION);
                notificationIntent.putExtra("message", msg);
                notificationIntent.putExtra("trip_status", tripStatus);
                notificationIntent.putExtra("trip_id", tripId);
                notificationIntent.setPackage(context.getPackageName());
                context.sendBroadcast(notificationIntent);

                mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mChannel = new NotificationChannel(channelId, Controller.getInstance().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                mNotificationManager.notify(1, mBuilder.build());
            }
        } else {
            String prefTripId = controller.pref.geTripIds();
            Log.d(TAG, "generateNotification: " + prefTripId);

            resultIntent = new Intent(context, SlideMainActivity.class);
            resultIntent.putExtra("trip_status", tripStatus);
            resultIntent.putExtra("message", msg);
            resultIntent.putExtra("trip_id", tripId);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
            mBuilder.setContentIntent(pendingIntent);

            // cancel and paid_cancel also stop the sound and send a local broadcast
            // "some_custom_id" carrying the status, on top of the app-wide broadcast below.
            if (tripStatus.equalsIgnoreCase("cancel") || tripStatus.equalsIgnoreCase("paid_cancel")) {
                controller.isFromBackground = false;
                controller.stopNotificationSound();
                Intent intent = new Intent("some_custom_id");
                intent.putExtra("trip_status", tripStatus);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            Intent notificationIntent = new Intent();
            notificationIntent.setAction(Config.DISPLAY_MESSAGE_ACTION);
            notificationIntent.putExtra("trip_status", tripStatus);
            notificationIntent.putExtra("message", msg);
            notificationIntent.putExtra("trip_id", tripId);
            notificationIntent.setPackage(context.getPackageName());
            context.sendBroadcast(notificationIntent);

            mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mChannel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
            }
            mNotificationManager.notify(1, mBuilder.build());
        }
        // Runs once after 10 s: the task cancels its own timer first, then removes id 1 and
        // deletes the channel. It is armed for every status, including ones that posted nothing.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mNotificationManager.deleteNotificationChannel(mChannel.getId());
                    }
                }
            }
        }, 10 * 1000, 1000);
    }

    /**
     * Plays the trip_cancelled sound through the application only for cancel or paid_cancel,
     * ignoring case. A null status plays nothing.
     */
    public void playVoice(String tripStatus) {
        Log.d(TAG, "playVoice: " + tripStatus);
        if (tripStatus != null && (tripStatus.equalsIgnoreCase("cancel") || tripStatus.equalsIgnoreCase("paid_cancel"))) {
            Controller.getInstance().playNotificationSound(R.raw.trip_cancelled);
        }
    }

    /**
     * Sends the token to the server only when preferences say the driver is logged in. Otherwise
     * the token is just kept locally by storeRegIdInPref.
     */
    private void sendRegistrationToServer(final String token) {
        final Controller controller = (Controller) getApplicationContext();
        if (controller.pref.getIsLogin()) {
            driverTokenUpdateProfile(getApplicationContext(), token);
        }
    }

    /**
     * Sends the device token together with device details to the driver profile endpoint. Example:
     * Build.BRAND, PRODUCT and MODEL joined by single spaces give dev_type, and an SDK level of 33
     * becomes os_ver "33".
     */
    public static void driverTokenUpdateProfile(final Context context, final String deviceTokenid) {
        final Map<String, String> params = new HashMap<>();
        params.put("d_device_token", deviceTokenid);
        params.put("d_device_type", "Android");
        params.put("dev_type", Build.BRAND + " " + Build.PRODUCT + " " + Build.MODEL);
        params.put("os_ver", Build.VERSION.SDK_INT + "");
        // The version name of this build.
        params.put("app_ver", BuildConfig.VERSION_NAME);


        // The listener body is empty, so success and failure of the update are both ignored and
        // nothing retries it here.
        ServerApiCall.callWithApiKeyAndDriverIdWithNoAlert(context, params, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {
            @Override
            public void onUpdateDeviceTokenOnServer(Object object, boolean isError, VolleyError error) {

            }
        });
    }

    /**
     * Runs when Firebase issues a new token. storeRegIdInPref itself calls
     * sendRegistrationToServer, so the server update is requested from both places before the
     * topic subscription.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        storeRegIdInPref(token);
        sendRegistrationToServer(token);
        FirebaseMessaging.getInstance().subscribeToTopic(Config.TOPIC_GLOBAL);
        // once token is generated, subscribe to topic
    }

    private void storeRegIdInPref(String token) {
        Log.d("my tokn=====6",token);

        // The token lives under key regId in file ah_firebase.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(Config.SHARED_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        // apply writes the preference in the background, so the new value is visible in memory at
        // once but may not be on disk yet.
        editor.apply();
        sendRegistrationToServer(token);

    }

    /**
     * Hands an incoming call invite to the incoming call notification service.
     *
     * @param notificationId notificationID of the notification
     */
    private void handleInvite(CallInvite callInvite, int notificationId) {
        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_INCOMING_CALL");
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId);
        intent.putExtra("INCOMING_CALL_INVITE", callInvite);
        // The notification id and the invite are passed as extras, and the service takes the
        // decision from there on.
        startService(intent);
    }

    /*
     * Hands a cancelled call invite to the incoming call notification service.
     */
    private void handleCanceledCallInvite(CancelledCallInvite cancelledCallInvite) {
        Intent intent = new Intent(this, IncomingCallNotificationService.class);
        intent.setAction("ACTION_CANCEL_CALL");
        // The cancelled invite is sent without a notification id, and the service decides what to
        // clear.
        intent.putExtra("CANCELLED_CALL_INVITE", cancelledCallInvite);
        startService(intent);
    }

}
