/*
 * Drives LanguageSelectionActivity under Robolectric against the backend that StandInServer runs.
 * Each check reads both the driver's d_lang row in the store and the locale saved in the app's
 * default preferences. The helpers read rows by visible child position and tap them with real
 * touch events. The first test follows a pick through the launcher restart into the translated
 * screens. The second covers taps that must save nothing, including one the backend refuses for a
 * stale api_key, and then the same pick going through once the key matches again.
 */
package com.driver.hire_me.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;
import standin.Store;

/** The language list against the stand-in backend: a pick is saved and the launcher restarts in it; taps that must send nothing. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionActivityTest {

    /**
     * The backend's tables: read to check d_lang, and changed to revoke and restore the driver's
     * api_key.
     */
    private Store store;

    /**
     * Driver "1" is logged in first, and the store is then taken from the running server, so every
     * test starts signed in with English saved.
     */
    @Before
    public void setUp() {
        TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
    }

    /**
     * Sends ACTION_DOWN and then ACTION_UP 50 ms later at the row's centre, so the tap goes
     * through the RecyclerView's own touch handling rather than a performClick on the row. The
     * position is a child index, so it only reaches rows that are already laid out.
     */
    private static void tapRow(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        // getLeft and getTop are relative to the list, which is also the frame for events
        // dispatched to it. For example, a row at left 0, width 320, top 48 and height 48 is
        // tapped at (160, 72).
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Reads the language name shown in tv_lang_name of the laid-out child at that position.
     */
    private static String name(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.tv_lang_name)).getText().toString();
    }

    /**
     * A row counts as selected only when its check icon is VISIBLE; INVISIBLE and GONE both read
     * as unchecked.
     */
    private static boolean checked(RecyclerView list, int position) {
        return list.getChildAt(position).findViewById(R.id.iv_lang_check).getVisibility() == View.VISIBLE;
    }

    /**
     * Falls back to "en" when no "localeString" has been saved, so an unset preference and an
     * English pick read the same.
     */
    private static String savedLocale() {
        return PreferenceManager.getDefaultSharedPreferences(TestSupport.controller()).getString("localeString", "en");
    }

    @Test
    public void aPickIsSavedAndTheLauncherRestartsInThatLanguage() {
        LanguageSelectionActivity activity = TestSupport.start(LanguageSelectionActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.lang_list);
        assertEquals("Language", ((TextView) activity.findViewById(R.id.tv_rating)).getText().toString());
        // Only English and Spanish rows exist here; the second test adds a third, inactive row.
        assertEquals(2, list.getChildCount());
        assertEquals("English", name(list, 0));
        assertEquals("Español", name(list, 1));
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 1));

        // One tap both writes d_lang on the backend and saves the local locale before the restart
        // intent is sent.
        tapRow(list, 1);
        Intent next = TestSupport.nextStarted();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        // The language screen finishes itself so the restarted launcher replaces it.
        assertTrue(activity.isFinishing());
        assertEquals("es", store.row("drivers", "1").get("d_lang"));
        assertEquals("es", savedLocale());

        // The restarted launcher loads again and opens the main screen; the screens now speak Spanish.
        Robolectric.buildActivity(SplashScreenActivity.class, next).setup();
        // Running the launcher with the restart intent loads again and then starts
        // SlideMainActivity.
        assertEquals(SlideMainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        activity = TestSupport.start(LanguageSelectionActivity.class, new Intent());
        list = activity.findViewById(R.id.lang_list);
        // "Idioma" in the title shows that the strings now come from the Spanish set, not only
        // that the preference changed.
        assertEquals("Idioma", ((TextView) activity.findViewById(R.id.tv_rating)).getText().toString());
        assertTrue(checked(list, 1));
        assertFalse(checked(list, 0));

        // The back button finishes the screen without a pick.
        activity.findViewById(R.id.ln_bt_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCurrentOrAnInactiveLanguageOrARefusalChangesNothing() {
        // An inactive French language is added before the launcher loads, so it is listed as the
        // third row (index 2) but cannot be chosen.
        store.add("languages", Map.of("code", "fr", "name", "Français", "active", "0", "is_default", "0", "direction", "ltr"));
        // The launcher runs so the list includes the new language; the start it triggers is
        // consumed at once, so the later null check on started activities is not fooled by it.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        TestSupport.nextStarted();
        LanguageSelectionActivity activity = TestSupport.start(LanguageSelectionActivity.class, new Intent());
        RecyclerView list = activity.findViewById(R.id.lang_list);
        assertEquals("Français", name(list, 2));

        tapRow(list, 0);   // already the current language
        tapRow(list, 2);   // not active
        // Runs any work posted by the two taps before checking that no restart was started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(TestSupport.controller()).getNextStartedActivity());
        assertFalse(checked(list, 2));
        assertEquals("en", store.row("drivers", "1").get("d_lang"));

        // The backend refuses a driver whose key is no longer valid: its message shows and nothing switches.
        store.update("drivers", "1", Map.of("api_key", "signed-in-elsewhere"));
        // Clears older toasts so the wait below ends only on the toast caused by this tap.
        ShadowToast.reset();
        tapRow(list, 1);
        // The backend answer arrives later, so the looper is run until a toast appears.
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid api key", ShadowToast.getTextOfLatestToast());
        // Neither the local locale nor the backend row changes when the request is refused.
        assertEquals("en", savedLocale());
        assertEquals("en", store.row("drivers", "1").get("d_lang"));
        assertFalse(activity.isFinishing());
        TestSupport.idleUntil(() -> checked(list, 0) && !checked(list, 1));   // the saved language shows checked again

        // Signed in again, the same pick goes through.
        store.update("drivers", "1", Map.of("api_key", TestSupport.controller().getLoggedDriver().getApi_key()));
        // With the driver's current key back in the store, the same Spanish tap restarts the
        // launcher.
        tapRow(list, 1);
        assertEquals(SplashScreenActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertEquals("es", savedLocale());
    }
}
