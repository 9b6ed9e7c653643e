/*
 * Shows and sends the chat messages of one trip between the logged-in driver and the trip's rider.
 * onCreate reads the trip id from the intent, then getTripByID fetches the trip from the web
 * service. Only when that returns a trip does setupChatDetails bind the send button, subscribe to
 * the trip's node under "Chats" in Firebase and register the driver under "ref_TripChat" and
 * "user_details". Incoming messages are appended to chatList, which ChatListAdapter renders, and
 * the isOnResume flag kept by the lifecycle methods decides whether received messages are marked
 * read. Each sent message also triggers push requests to the rider and, when there is one, to the
 * trip's receiver.
 */
package com.driver.hire_me.modules.chatModule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.activities.BaseCompatActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.custom.CustomProgressDialog;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.model.User;
import com.driver.hire_me.utils.AppUtil;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseCompatActivity {

    RecyclerView recyclerView;
    ChatListAdapter chatListAdapter;
    private DatabaseReference mDatabase, mChatDatabase;
    private ChildEventListener chatListener;
    private Controller controller;
    /**
     * True while the screen is in the foreground; onChildAdded marks the other party's unread
     * messages as read only while this holds.
     */
    private boolean isOnResume = false;
    private User user = null;
    private Driver driverInfo = null;
    private TripModel createdTrip = null;
    /**
     * Set before the trip request and never cleared in this class, so getTripByID sends at most
     * one request per activity instance.
     */
    private boolean isGettingTrip = false;
    private String trip_id = null;
    /**
     * The driver's own Firebase id; a message whose "from" equals it is drawn as the driver's own
     * message (view type 0).
     */
    private String user_fire_id;
    private CustomProgressDialog dialog;
    private static final String TAG = "ChatActivity";
    /**
     * Shared with every ChatListAdapter built in onChildAdded; messages are appended in the order
     * Firebase delivers them.
     */
    ArrayList<ChatModel> chatList;

    ImageView recancel, sendButton;
    EditText messageArea;

    /**
     * Hides the soft keyboard through the focused view's window token, and only logs any exception
     * raised on the way.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = activity.getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(activity);
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            Log.e(TAG, "hideKeyboard: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        controller = (Controller) getApplication();
        ((TextView) findViewById(R.id.tvTitle)).setText(Localizer.getLocalizerString("k_s11_chat"));

        // A missing extra or a null value leaves trip_id null, which closes the activity just
        // below.
        if (getIntent().hasExtra("trip_id")) {
            if (getIntent().getStringExtra("trip_id") != null) {
                trip_id = getIntent().getStringExtra("trip_id");
            }
        }

        // Without a trip id or a logged-in driver there is nothing to load, so the screen closes
        // before any Firebase or network work starts; the return keeps the rest of onCreate from
        // running after finish().
        if (trip_id == null || controller.getLoggedDriver() == null) {
            finish();
            return;
        }

        mDatabase = FirebaseDatabase.getInstance().getReference();
        chatList = new ArrayList<ChatModel>();

        isOnResume = true;
        sendButton = findViewById(R.id.sendButton);
        messageArea = findViewById(R.id.messageArea);
        messageArea.setHint(Localizer.getLocalizerString("k_s11_type_message"));
        recancel = findViewById(R.id.recancel);
        recancel.setOnClickListener(v -> onBackPressed());

        // The chat is wired up only in this request's callback, so until it succeeds the send
        // button has no listener and no messages load.
        getTripByID();

    }

    /**
     * Runs once the trip is known. It returns early without a trip id, a rider or a logged-in
     * driver. It also returns before any Firebase work when the driver has no fire id, after
     * possibly hiding the send bar.
     */
    private void setupChatDetails() {
        if (createdTrip == null || createdTrip.trip == null || createdTrip.trip.getTrip_id() == null || createdTrip.user == null) {
            return;
        }
        if (controller.getLoggedDriver() == null)
            return;
        user = createdTrip.user;
        this.driverInfo = controller.getLoggedDriver();
        // A null status, or completed, cancel or expired (case-insensitive), hides the input bar,
        // so the history stays readable but nothing can be sent; the listener below is still
        // attached.
        if (createdTrip.trip.getTrip_status() == null
                || createdTrip.trip.getTrip_status().equalsIgnoreCase("completed")
                || createdTrip.trip.getTrip_status().equalsIgnoreCase("cancel")
                || createdTrip.trip.getTrip_status().equalsIgnoreCase("expired")) {
            findViewById(R.id.layoutSendChat).setVisibility(View.GONE);
        }
        if (driverInfo.getFire_id() == null) {
            return;
        }
        user_fire_id = driverInfo.getFire_id();
        // All messages of the trip are stored as pushed children of Chats/<trip id>.
        mChatDatabase = mDatabase.child("Chats").child(createdTrip.trip.getTrip_id());
        sendButton.setOnClickListener(v -> {
            String messageText = messageArea.getText().toString();
            // Empty text is not sent, but the field is cleared either way; whitespace-only text is
            // sent because nothing trims it.
            if (!messageText.equals("")) {

                Map<String, Object> map = new HashMap<>();
                map.put("text", messageText);
                map.put("id", driverInfo.getDriverId());
                // The sender flag is written under two keys, isUser and is_user, both false for
                // messages from the driver.
                map.put("isUser", false);
                map.put("is_user", false);
                map.put("is_read", false);
                map.put("user_name", driverInfo.getD_name());
                map.put("to", user.getFire_id());
                map.put("from", user_fire_id);
                // Epoch milliseconds from the device clock; onChildAdded formats this back into
                // the displayed time.
                map.put("timeStamp", Calendar.getInstance().getTimeInMillis());
                Log.e("send Data", "" + map);
                // push() creates a new chronologically ordered key, and the message appears on
                // screen only when it comes back through onChildAdded; it is not added to the list
                // locally.
                mChatDatabase.push().setValue(map);
                sendNotification(messageText);
                sendNotificationToReceiver(messageText);
            }
            messageArea.setText("");
        });
        // Firebase calls onChildAdded once for each existing message when the listener is
        // attached, and then for each new one, so this single callback both loads the history and
        // receives live messages.
        chatListener = mChatDatabase.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Log.e("sChat", "" + s);
                ChatModel chatModel = dataSnapshot.getValue(ChatModel.class);
                if (chatModel != null) {
                    chatModel.setTime(Utils.timeFormat(new Date(chatModel.getTimeStamp())));
                    // The message text is copied into the message field that the adapter shows.
                    chatModel.setMessage(chatModel.getText());
                    if (chatModel.getFrom().equals(user_fire_id)) {
                        chatModel.setViewType(0);
                    } else {
                        chatModel.setViewType(1);
                    }
                    chatList.add(chatModel);
                    // A new adapter and layout manager are installed for every added message over
                    // the same chatList, and the view scrolls to the last item; for example, after
                    // the third message it scrolls to position 2.
                    chatListAdapter = new ChatListAdapter(ChatActivity.this, chatList);
                    recyclerView = findViewById(R.id.messages_view);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(ChatActivity.this, LinearLayoutManager.VERTICAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(chatListAdapter);
                    recyclerView.scrollToPosition(chatListAdapter.getItemCount() - 1);

                    // Only the other party's messages are marked read, and only while this screen
                    // is resumed; writing is_read back to the same child fires onChildChanged,
                    // which is ignored.
                    if (!chatModel.getFrom().equals(user_fire_id)) {
                        if (isOnResume && !chatModel.isIs_read()) {
                            dataSnapshot.getRef().child("is_read").setValue(true);
                        }
                    }
                }
            }

            // Edits, removals, moves and cancellation are all ignored, so a message changed in the
            // database keeps the content first shown here.
            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        // Registers the driver for this trip's chat under ref_TripChat/<trip id>/<fire id>,
        // overwriting any earlier entry for the same driver and trip.
        Map<String, Object> map = new HashMap<>();
        map.put("device_token", driverInfo.getD_device_token());
        map.put("device_type", driverInfo.getD_device_type());
        map.put("domery_user_id", driverInfo.getDriverId());
        map.put("user_name", driverInfo.getD_name());
        map.put("time", AppUtil.getCurrentDateInGMTZeroInServerFormat());
        map.put("user_id", user_fire_id);
        map.put("is_user", true);
        map.put("profile_image", driverInfo.getD_profile_image_path());

        Log.e("send Data", "" + map);
        mDatabase.child("ref_TripChat").child(createdTrip.trip.getTrip_id()).child(user_fire_id).setValue(map);

        // Also overwrites user_details/<fire id> with the device token stored in Controller and a
        // fixed "android" device type.
        Map<String, Object> userDetails = new HashMap<>();
        userDetails.put("user_id", user_fire_id);
        userDetails.put("domery_user_id", driverInfo.getDriverId());
        userDetails.put("device_token", "" + Controller.getSaveDiceToken());
        userDetails.put("time", AppUtil.getCurrentDateInGMTZeroInServerFormat());
        userDetails.put("is_user", true);
        userDetails.put("device_type", "android");
        mDatabase.child("user_details").child(user_fire_id).setValue(userDetails);
    }

    /**
     * Reuses the existing dialog; hideProgress sets it to null, so the next call creates a fresh
     * one.
     */
    public void showProgress() {
        try {
            if (dialog == null) {
                dialog = new CustomProgressDialog(ChatActivity.this);
            }
            dialog.showDialog();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hideProgress() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Method to getTripByID based on trip_id
     */
    private void getTripByID() {
        // Blocks a second request; because isGettingTrip is never reset, every later call returns
        // here.
        if (isGettingTrip)
            return;
        if (controller.getLoggedDriver() == null)
            return;
        isGettingTrip = true;
        showProgress();
        Map<String, String> params = new HashMap<>();
        params.put("api_key", controller.getLoggedDriver().getApiKey());
        params.put("trip_id", trip_id);
        String getTripURL = "https://api.example/ver5.1/webservices/1.0.9/index.php/tripapi/gettrips?";
        WebServiceUtil.excuteRequestWithNoAlert(this, params, getTripURL, (jsonResponse, status, responseCode) -> {
            hideProgress();
            // On failure the dialog is hidden and nothing else happens, so the chat stays unbound.
            if (status) {
                ArrayList<TripModel> list = new ArrayList<>();
                try {
                    // A JSON error stops parsing but keeps the trips already parsed, so a partial
                    // list can still be used.
                    JSONObject responseJSON = new JSONObject(jsonResponse.toString());
                    JSONArray responseArray = responseJSON.getJSONArray("response");
                    for (int i = 0; i < responseArray.length(); i++) {
                        list.add(TripModel.parseJson(responseArray.getJSONObject(i).toString()));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Only the first trip in the response is used; an empty array leaves the chat
                // unbound.
                if (list.size() > 0) {
                    createdTrip = list.get(0);
                    setupChatDetails();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnResume = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnResume = false;
    }

    /**
     * Posts a push request for the rider. The device type decides whether the token goes under
     * "android" or "ios". If reading the type throws, the error is logged and the request still
     * goes out without a token.
     */
    private void sendNotification(String message) {
        if (createdTrip == null || user == null)
            return;
        Map<String, String> params = new HashMap<>();
        params.put("message", message);
        params.put("trip_id", createdTrip.trip.getTrip_id());
        params.put("trip_status", "chat");
        // Delivery trips also send the trip id as delivery_id.
        if (createdTrip.trip.getIs_delivery().equalsIgnoreCase("1")) {
            params.put("delivery_id", createdTrip.trip.getTrip_id());
        }
        try {
            if (user.getU_device_type().equalsIgnoreCase("Android"))
                params.put("android", user.getU_device_token());
            else
                params.put("ios", user.getU_device_token());
        } catch (Exception e) {
            Log.e(TAG, "sendNotification: " + e.getMessage(), e);
        }
        String url = "https://api.example/ver5.1/webservices/push/RiderAndroidIosPushNotification.php";
        // The result is ignored, so a failed push has no effect on the chat.
        WebServiceUtil.excuteRequestWithNoAlert(this, params, url, (jsonResponse, status, responseCode) -> {
        });
    }

    /**
     * Sends the same request as sendNotification, addressed to the trip's receiver. It is skipped
     * when the trip has no receiver, and a null receiver device type sends it with no token.
     */
    private void sendNotificationToReceiver(String message) {
        if (createdTrip == null || createdTrip.trip == null || createdTrip.trip.getReceiver() == null)
            return;
        Map<String, String> params = new HashMap<>();
        params.put("message", message);
        params.put("trip_id", createdTrip.trip.getTrip_id());
        params.put("trip_status", "chat");
        if (createdTrip.trip.getIs_delivery().equalsIgnoreCase("1")) {
            params.put("delivery_id", createdTrip.trip.getTrip_id());
        }
        try {
            if (createdTrip.trip.getReceiver().getU_device_type() != null) {
                if (createdTrip.trip.getReceiver().getU_device_type().equalsIgnoreCase("Android"))
                    params.put("android", createdTrip.trip.getReceiver().getU_device_token());
                else
                    params.put("ios", createdTrip.trip.getReceiver().getU_device_token());
            }
        } catch (Exception e) {
            Log.e(TAG, "sendNotification: " + e.getMessage(), e);
        }
        String url = "https://api.example/ver5.1/webservices/push/RiderAndroidIosPushNotification.php";
        WebServiceUtil.excuteRequestWithNoAlert(this, params, url, (jsonResponse, status, responseCode) -> {
        });
    }


    /**
     * Detaches the Firebase listener so no callbacks reach the destroyed activity; chatListener
     * stays null when setup never ran, for example when onCreate finished early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (chatListener != null) {
            mChatDatabase.removeEventListener(chatListener);
        }
    }

    @Override
    public void onBackPressed() {
        hideKeyboard(this);
        // When this chat is the only activity in its task, back opens SlideMainActivity rather
        // than leaving the app.
        if (isTaskRoot()) {
            startActivity(new Intent(this, SlideMainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
