/*
 * Drives the driver sign-in screen through Robolectric. The flows covered are the path from the
 * phone-auth pages, field checks and server answers, a sign-in whose answer arrives after a screen
 * rotation, and the forced-update dialog. Each test starts screens with TestSupport.launch,
 * TestSupport.start or an ActivityController, and acts on fragment views that SignInViews.page
 * finds. It reads outcomes from the next started intent, the latest toast, the backend Store and
 * the preferences held by TestSupport.controller().
 */
package com.driver.hire_me.fragments;

import static com.driver.hire_me.fragments.SignInViews.error;
import static com.driver.hire_me.fragments.SignInViews.nextScreen;
import static com.driver.hire_me.fragments.SignInViews.page;
import static com.driver.hire_me.fragments.SignInViews.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.SignInSignUpMainActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.activities.SplashScreenActivity;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.modules.phoneAuthModule.pages.IntroFragment;
import com.driver.hire_me.modules.phoneAuthModule.pages.PhoneAuthFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {

    /**
     * Goes from the intro page to the phone page, taps its sign-in link and signs in with 5550100
     * and secret123.
     */
    @Test
    public void aDriverSignsInWithPhoneAndPasswordFromThePhonePage() {
        PhoneAuthActivity phoneAuth = TestSupport.start(PhoneAuthActivity.class, TestSupport.launch());
        // Tapping the intro's forward arrow reaches the phone page, whose tvSignIn link starts
        // SignInSignUpMainActivity as a new screen rather than another page.
        page(phoneAuth, IntroFragment.class).findViewById(R.id.ivForward).performClick();
        page(phoneAuth, PhoneAuthFragment.class).findViewById(R.id.tvSignIn).performClick();
        Intent next = nextScreen();
        assertEquals(SignInSignUpMainActivity.class.getName(), next.getComponent().getClassName());

        // The sign-in screen is started from the intent the phone page produced, so it gets the
        // same extras the app sends.
        View signIn = page(TestSupport.start(SignInSignUpMainActivity.class, next), SignInFragment.class);
        type(signIn, R.id.tilMobile, "5550100");
        type(signIn, R.id.tilPassword, "secret123");
        signIn.findViewById(R.id.dones).performClick();

        // Success is checked three ways: the main screen is started, the controller holds driver
        // "1", and the preferences keep the login flag and the typed password.
        assertEquals(SlideMainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("1", TestSupport.controller().getLoggedDriver().getDriver_id());
        assertTrue(TestSupport.controller().pref.getIsLogin());
        assertEquals("secret123", TestSupport.controller().pref.getPASSWORD());
    }

    /**
     * The checks run in sequence on one screen: empty mobile, then a three-letter password, then
     * the server's answers for a wrong password and an unknown number. None of them sets the login
     * flag.
     */
    @Test
    public void emptyShortOrWrongFieldsAreRefused() {
        TestSupport.launch();
        // An empty Intent is enough because this screen is started directly, not from the phone
        // page.
        View signIn = page(TestSupport.start(SignInSignUpMainActivity.class, new Intent()), SignInFragment.class);
        signIn.findViewById(R.id.dones).performClick();
        // With both fields empty, only the mobile error is asserted; the password field is not
        // checked at this step.
        assertEquals("Please enter a valid mobile number", error(signIn, R.id.tilMobile));

        type(signIn, R.id.tilMobile, "5550100");
        // A valid-looking mobile with the three-letter password "abc" is refused on the screen
        // itself, with an error on the password field.
        type(signIn, R.id.tilPassword, "abc");
        signIn.findViewById(R.id.dones).performClick();
        assertEquals("Please enter a valid password", error(signIn, R.id.tilPassword));

        type(signIn, R.id.tilPassword, "wrongpass");
        signIn.findViewById(R.id.dones).performClick();
        // A wrong password has to go to the backend, so the test polls the latest toast with
        // idleUntil instead of asserting at once.
        TestSupport.idleUntil(() -> "Invalid password".equals(ShadowToast.getTextOfLatestToast()));

        // Only the number changes here and the password stays "wrongpass", yet the unknown-number
        // message is the one expected.
        type(signIn, R.id.tilMobile, "5550999");
        signIn.findViewById(R.id.dones).performClick();
        TestSupport.idleUntil(() -> "This phone number is not registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestSupport.controller().pref.getIsLogin());
    }

    /**
     * The first sign-in is answered only after recreate(). The test then checks that the backend
     * still recorded the device (fire_id set) and that a fresh sign-in on the rebuilt fragment
     * opens the main screen.
     */
    @Test
    public void aSignInAnsweredAfterTheScreenTurnedLetsTheDriverSignInOnTheNewScreen() {
        TestSupport.launch();
        // Built with an ActivityController rather than TestSupport.start so that recreate() can be
        // called on it later.
        ActivityController<SignInSignUpMainActivity> screen = Robolectric.buildActivity(SignInSignUpMainActivity.class, new Intent()).setup();
        Store store = StandInServer.start().store();
        View signIn = page(screen.get(), SignInFragment.class);
        type(signIn, R.id.tilMobile, "5550100");
        type(signIn, R.id.tilPassword, "secret123");
        // Both the click and the recreate must sit inside the block. If recreate came after it,
        // the answer could reach the old screen first and the turned-screen case would not be
        // exercised.
        synchronized (store) {   // the backend answers only after the screen has turned
            signIn.findViewById(R.id.dones).performClick();
            screen.recreate();
        }
        // A non-empty fire_id on driver "1" is the sign that the delayed request was handled.
        TestSupport.idleUntil(() -> !store.row("drivers", "1").get("fire_id").isEmpty());

        // The old signIn view belongs to the destroyed activity, so the page is looked up again on
        // screen.get().
        signIn = page(screen.get(), SignInFragment.class);
        type(signIn, R.id.tilMobile, "5550100");
        type(signIn, R.id.tilPassword, "secret123");
        signIn.findViewById(R.id.dones).performClick();
        assertEquals(SlideMainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(TestSupport.controller().pref.getIsLogin());
    }

    /**
     * Setting the backend constant and_driver_app_ver to "200" makes both screens show the update
     * dialog. The test checks that tapping "update now" leaves each screen open when no activity
     * can take the resulting intent.
     */
    @Test
    public void updateNowOnADeviceWithoutAnAppStoreKeepsTheScreenOpen() {
        TestSupport.launch();
        StandInServer.start().store().setConstant("and_driver_app_ver", "200");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash screen starts PhoneAuthActivity, and its intent is reused so the phone-auth
        // screen starts as the app would start it.
        PhoneAuthActivity phoneAuth = TestSupport.start(PhoneAuthActivity.class, TestSupport.nextStarted());
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity resolves, which models a device without an app store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapUpdateNow();
        assertFalse(phoneAuth.isFinishing());

        // Turned off while the sign-in screen starts so that its own launches, such as the
        // permission request, are not refused.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        SignInSignUpMainActivity signIn = TestSupport.start(SignInSignUpMainActivity.class, new Intent());
        TestSupport.nextStarted();   // its permission request
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tapUpdateNow();
        assertFalse(signIn.isFinishing());
    }

    /** Taps "update now" on the update dialog the screen shows. */
    private static void tapUpdateNow() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's follow-up work before the dialog is checked as
        // closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
