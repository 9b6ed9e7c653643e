/*
 * Checks the notifications screen against rows put in the backend store. Two rows are for driver 1
 * and one is for driver 2, so the logged-in driver must see exactly two, newest first. A row with
 * an empty url opens nothing. A row with a url starts NotificationDetails, whose WebView loads
 * that url. Helpers build a row with fixed admin-to-driver fields, read a TextView's text and pair
 * varargs into a map.
 */
package com.driver.hire_me.modules.notificationsModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.modules.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /**
     * Used both as the url stored on a notification and as the address the WebView must load, so
     * one value serves both sides of the check.
     */
    private static final String PAGE = "https://app.example/ver5.1/webservices/pages/terms.html";

    @Test
    public void theDriverReadsTheNotificationsAndOpensOne() {
        TestSupport.logIn("1", "5550100", "secret123");
        Store store = StandInServer.start().store();
        notification(store, "1", "New terms", "Please read our new terms.", PAGE);
        notification(store, "1", "Welcome", "Welcome aboard!", "");
        // Addressed to driver 2, so driver 1 must not see it; that is why the list is expected to
        // hold exactly two rows.
        notification(store, "2", "Not yours", "For another driver.", "");

        NotificationActivity screen = MainMenu.open("Notifications", NotificationActivity.class);
        RecyclerView list = screen.findViewById(R.id.not_rec);
        TestSupport.idleUntil(() -> list.getChildCount() == 2);
        assertEquals("Notifications", ((TextView) screen.findViewById(R.id.textView14)).getText().toString());
        // Welcome was stored after New terms, so it leads and the terms notification is row 1.
        assertEquals("Welcome", text(list.getChildAt(0), R.id.heading));   // newest first
        assertEquals("Please read our new terms.", text(list.getChildAt(1), R.id.desc));

        list.getChildAt(0).performClick();   // no page to show
        // Gives queued work a chance to run before checking that the tap on a row without a page
        // started nothing.
        TestSupport.idleUntil(() -> true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        list.getChildAt(1).performClick();
        Intent details = TestSupport.nextStarted();
        assertEquals(NotificationDetails.class.getName(), details.getComponent().getClassName());
        NotificationDetails page = TestSupport.start(NotificationDetails.class, details);
        assertEquals("Notifications", ((TextView) page.findViewById(R.id.title_not)).getText().toString());
        assertEquals(PAGE, shadowOf((WebView) page.findViewById(R.id.not_details)).getLastLoadedUrl());
    }

    /**
     * Keys follow the backend's notifications rows. to_id picks the recipient driver, and every
     * row starts unread with empty ref fields.
     */
    private static void notification(Store store, String driverId, String title, String message, String url) {
        store.add("notifications", fields("from_type", "admin", "to_type", "driver", "from_id", "0", "to_id", driverId,
                "ref_type", "", "ref_id", "", "ref_status", "", "title", title, "url", url, "message", message, "status", "unread"));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads arguments in pairs as key then value, and LinkedHashMap keeps them in call order. An
     * odd count makes the last key read past the array and throw ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> fields(String... keysAndValues) {
        Map<String, String> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
