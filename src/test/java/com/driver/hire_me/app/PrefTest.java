/*
 * Tests that Pref's chosen language follows the system locale until one is set. An Arabic default
 * gives "ar", but a German default falls back to "en". Once "es" is set, it wins over the system
 * locale.
 */
package com.driver.hire_me.app;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {
    /**
     * Taken when the test object is built, before any test changes the default, so restoreLocale
     * can undo it for later tests.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void languageFollowsTheSystemUntilOneIsPicked() {
        // A new Pref with nothing stored, so the system locale decides the answer.
        Pref pref = new Pref(RuntimeEnvironment.getApplication());
        Locale.setDefault(new Locale("ar"));
        assertEquals("ar", pref.getSelectedLanguage());
        Locale.setDefault(Locale.GERMAN);
        assertEquals("en", pref.getSelectedLanguage());
        // After this, changes to the system locale no longer decide the answer.
        pref.setSelectedLanguage("es");
        assertEquals("es", pref.getSelectedLanguage());
    }
}
