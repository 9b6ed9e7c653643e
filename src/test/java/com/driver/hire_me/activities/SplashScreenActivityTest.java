/*
 * Robolectric tests of the splash screen, which runs on the first launch and on a restart. On the
 * first launch it fills Controller with constants, settings, languages, cities, categories and
 * localized strings from the backend, then opens the phone sign-in. The checks read that data back
 * through Controller and Localizer. A driver who is already logged in and restarts with
 * "reLoadData" false goes to SlideMainActivity, and the data loaded earlier stays in place.
 */
package com.driver.hire_me.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.driver.hire_me.TestSupport;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.utils.Localizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    @Test
    public void loadsWhatTheScreensReadThenOpensThePhoneSignIn() {
        // TestSupport.launch returns the intent the splash screen started next, so the route it
        // chose can be checked.
        Intent next = TestSupport.launch();

        assertEquals(PhoneAuthActivity.class.getName(), next.getComponent().getClassName());
        Controller controller = TestSupport.controller();
        // Each value checked here is one the backend sent during that single launch.
        assertEquals("6", controller.getConstantsValueForKey("min_password_length"));
        assertEquals("support@app.example", controller.getSettingsValueForKeyEmpty("support_email"));
        assertEquals(2, controller.getLangList("1").size());
        assertEquals(2, controller.getCities().size());
        assertFalse(controller.getCategoryResponseList().isEmpty());
        assertEquals("Arrived", Localizer.getLocalizerString("k_19_s4_arrived"));
        // Localizer reads "localeString" from the default shared preferences at lookup time, so
        // writing "es" switches language with no relaunch.
        PreferenceManager.getDefaultSharedPreferences(controller).edit().putString("localeString", "es").commit();
        assertEquals("Cerrar sesión", Localizer.getLocalizerString("k_m_logout"));
        // A key with no Spanish text yet shows in English.
        assertEquals("Arrived", Localizer.getLocalizerString("k_19_s4_arrived"));
    }

    @Test
    public void aLoggedInDriverGoesOnToTheMainScreenWithTheDataKept() {
        TestSupport.logIn("1", "5550100", "secret123");
        // The backend's value moves from 6 to 9 after login, so the check below can tell cached
        // data from fresh data.
        StandInServer.start().store().setConstant("min_password_length", "9");

        // With "reLoadData" false the splash screen skips the reload.
        Intent restart = new Intent(TestSupport.controller(), SplashScreenActivity.class).putExtra("reLoadData", false);
        Robolectric.buildActivity(SplashScreenActivity.class, restart).setup();

        assertEquals(SlideMainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        // Still "6", not "9", so the restart reused the constants from login and did not fetch
        // them again.
        assertEquals("6", TestSupport.controller().getConstantsValueForKey("min_password_length"));
    }
}
