/*
 * Runs a chat between the signed-in driver and a rider on one trip through ChatActivity. Alongside
 * it, the test listens on the Firebase Database path Chats/<trip id> with its own
 * ChildEventListener. Added and changed messages are collected in two lists. These are compared
 * with the bubbles the screen shows, the pushes the backend Store records, and what the screen
 * still holds after it is destroyed.
 */
package com.driver.hire_me.modules.chatModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.model.Driver;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Filled by the Firebase callbacks on the main thread, so they are read only after the main
     * looper has been idled.
     */
    private final List<ChatModel> added = new ArrayList<>();
    private final List<ChatModel> changed = new ArrayList<>();

    @Test
    public void driverAndRiderChatAboutTheTrip() {
        Driver driver = TestSupport.logIn("1", "5550100", "secret123");
        // This fire id is what the screen writes as the sender of the driver's messages, and the
        // rider's answer addresses it in its "to" field.
        driver.setFire_id("driver-fire-1");
        TestSupport.controller().setLoggedDriver(driver);
        Store store = StandInServer.start().store();
        // The trip id returned by the Store names the Firebase path and is handed to the screen as
        // the trip_id extra.
        String tripId = store.addTrip(Map.of("driver_id", driver.getDriverId(), "trip_status", "accept"));
        DatabaseReference messages = FirebaseDatabase.getInstance().getReference().child("Chats").child(tripId);
        // Registered before the screen starts so that every message under the trip is seen here,
        // whatever the screen's own listeners do.
        messages.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot snapshot, String previous) {
                added.add(snapshot.getValue(ChatModel.class));
            }

            @Override
            public void onChildChanged(DataSnapshot snapshot, String previous) {
                changed.add(snapshot.getValue(ChatModel.class));
            }

            @Override
            public void onChildRemoved(DataSnapshot snapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot snapshot, String previous) {
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("trip_id", tripId)).setup();
        ChatActivity chat = screen.get();
        View send = chat.findViewById(R.id.sendButton);
        EditText messageArea = chat.findViewById(R.id.messageArea);
        // Waits until the send button has a click listener; a tap before that would not reach the
        // screen's send code.
        TestSupport.idleUntil(() -> shadowOf(send).getOnClickListener() != null);
        assertEquals("Chat", ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());

        // An empty message is not sent.
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty message area produces no write under the trip.
        assertTrue(added.isEmpty());

        // A message is stored under the trip, shown as the driver's own and pushed to the rider.
        messageArea.setText("I am outside");
        send.performClick();
        // Waiting until exactly one push reaches the Store also gives the Firebase write time to
        // reach the test's listener.
        TestSupport.idleUntil(() -> store.pushes().size() == 1);
        // The message area is cleared after a send.
        assertEquals("", messageArea.getText().toString());
        assertEquals(1, added.size());
        assertEquals("I am outside", added.get(0).getText());
        assertEquals("driver-fire-1", added.get(0).getFrom());
        // is_user false marks the message as the driver's, and its bubble is labelled "Me
        // (Driver)".
        assertFalse(added.get(0).isIs_user());
        Map<String, String> sentPush = store.pushes().get(0);
        assertEquals("I am outside", sentPush.get("message"));
        assertEquals(tripId, sentPush.get("trip_id"));
        assertEquals("chat", sentPush.get("trip_status"));
        assertEquals("standin-rider-token-1", sentPush.get("android"));
        assertBubble(chat, 0, "I am outside", "Me (Driver)");

        // The rider's answer is shown and marked read.
        Map<String, Object> answer = new HashMap<>();
        answer.put("text", "Coming down");
        answer.put("from", "rider-1");
        answer.put("to", "driver-fire-1");
        answer.put("is_user", true);
        answer.put("is_read", false);
        answer.put("user_name", "Rita Rider");
        answer.put("timeStamp", System.currentTimeMillis());
        // The answer is written straight to Firebase as the rider's app would write it, with
        // is_read false.
        messages.push().setValue(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, added.size());
        // The one change is the rider's message being marked read with is_read true; the driver's
        // own message gets no change.
        assertEquals(1, changed.size());
        assertEquals("Coming down", changed.get(0).getText());
        assertTrue(changed.get(0).isIs_read());
        assertBubble(chat, 1, "Coming down", "Rita Rider (Rider)");
        // A received rider message sends no push, so the count stays at the one from the driver's
        // message.
        assertEquals(1, store.pushes().size());

        // Once the screen is closed, later messages no longer reach it.
        screen.pause().stop().destroy();
        answer.put("text", "Here now");
        messages.push().setValue(answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, added.size());
        assertEquals(2, ((RecyclerView) chat.findViewById(R.id.messages_view)).getAdapter().getItemCount());
    }

    private static void assertBubble(ChatActivity chat, int position, String text, String sender) {
        RecyclerView list = chat.findViewById(R.id.messages_view);
        // A RecyclerView creates item views only during layout, so it is measured and laid out at
        // 1080x1920 before findViewByPosition can return a bubble.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View bubble = list.getLayoutManager().findViewByPosition(position);
        assertEquals(text, ((TextView) bubble.findViewById(R.id.message_body)).getText().toString());
        assertEquals(sender, ((TextView) bubble.findViewById(R.id.user_name)).getText().toString());
    }
}
