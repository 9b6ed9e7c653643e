/*
 * Robolectric tests of the driver registration tab on the sign-in screen. Each test uses open to
 * launch the app and build the screen, then registerPage and fill to enter the form. SignInViews
 * helpers type text, read field errors, read the SMS codes the store recorded, and take the next
 * started screen. They cover a full sign-up through the OTP code, each validation error, and an
 * SMS that arrives after the screen is rebuilt.
 */
package com.driver.hire_me.fragments;

import static com.driver.hire_me.fragments.SignInViews.error;
import static com.driver.hire_me.fragments.SignInViews.nextScreen;
import static com.driver.hire_me.fragments.SignInViews.page;
import static com.driver.hire_me.fragments.SignInViews.smsCode;
import static com.driver.hire_me.fragments.SignInViews.type;
import static com.driver.hire_me.fragments.SignInViews.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.DocUploadActivity;
import com.driver.hire_me.activities.OTPActivity;
import com.driver.hire_me.activities.SignInSignUpMainActivity;
import com.driver.hire_me.utils.Localizer;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class RegisterFragmentTest {

    @Test
    public void aNewDriverRegistersWithTheSmsCodeAndGoesOnToTheDocuments() {
        // The same store backs the SMS codes and the new driver's record checked below.
        Store store = open();
        View form = registerPage();
        fill(form, "5550123", "rita@app.example", "rita1234", "rita1234");
        // Referral code "HMD1" is recorded as "ref_by" "1".
        type(form, R.id.tilRefId, "HMD1");
        form.findViewById(R.id.next).performClick();

        // Index 0 is the first SMS the store recorded, for 5550123.
        String code = smsCode(store, 0);
        Intent next = nextScreen();
        assertEquals(OTPActivity.class.getName(), next.getComponent().getClassName());
        OTPActivity otp = TestSupport.start(OTPActivity.class, next);
        // Types a code that cannot match the real one, so the wrong-code toast shows first.
        typeCode(otp.getWindow().getDecorView(), code.equals("1234") ? "4321" : "1234");
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        typeCode(otp.getWindow().getDecorView(), code);

        next = nextScreen();
        assertEquals(DocUploadActivity.class.getName(), next.getComponent().getClassName());
        // The extra tells the document screen it follows a new registration.
        assertTrue(next.getBooleanExtra("isFromRegister", false));
        Map<String, String> driver = store.driverByPhone("5550123");
        assertEquals("Rita Reg", driver.get("d_name"));
        assertEquals("1", driver.get("ref_by"));
        assertEquals(driver.get("driver_id"), TestSupport.controller().getLoggedDriver().getDriver_id());
        // The new driver can now log in by phone and password, so the password was saved as typed.
        assertTrue(TestSupport.post("driverapi/phlogin", Map.of("c_code", "1", "d_phone", "5550123", "d_password", "rita1234")).contains("\"OK\""));
    }

    @Test
    public void theFormRefusesEmptyShortMismatchedOrTakenFields() {
        open();
        View form = registerPage();
        form.findViewById(R.id.next).performClick();
        // An empty form stops at the first name, the first field checked.
        assertEquals("Please enter your first name", error(form, R.id.tilFirstName));

        // "abc" is shorter than the 6-character minimum named in the message.
        fill(form, "5550123", "rita@app.example", "abc", "abc");
        form.findViewById(R.id.next).performClick();
        assertEquals("Password should be at least 6 characters long", error(form, R.id.tilPassword));

        fill(form, "5550123", "rita@app.example", "rita1234", "rita9999");
        form.findViewById(R.id.next).performClick();
        assertEquals("Passwords do not match", error(form, R.id.tilConfirmPassword));

        fill(form, "5550123", "rita@app.example", "rita1234", "rita1234");
        // An unknown referral code. The error comes from the backend's answer, so the test waits
        // for it.
        type(form, R.id.tilRefId, "HMD999");
        form.findViewById(R.id.next).performClick();
        TestSupport.idleUntil(() -> Localizer.getLocalizerString("k_30_s2_invalid_refrel").equals(error(form, R.id.tilRefId)));

        // Referral cleared; 5550100 belongs to an existing driver, so the backend refuses it as
        // taken.
        type(form, R.id.tilRefId, "");
        fill(form, "5550100", "rita@app.example", "rita1234", "rita1234");
        form.findViewById(R.id.next).performClick();
        TestSupport.idleUntil(() -> "Phone number already registered".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anSmsAnsweredAfterTheScreenTurnedLeavesTheNewScreenToRegister() {
        Store store = open();
        View form = registerPage();
        fill(form, "5550123", "rita@app.example", "rita1234", "rita1234");
        // The backend takes the same lock on store, so holding it parks the number check while the
        // click and main looper run.
        synchronized (store) {   // the backend holds the number's check
            form.findViewById(R.id.next).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits for the check's answer after the lock is released.
        SignInViews.awaitAnswer();
        // Holding the lock again parks the SMS request, while the screen is rebuilt as on
        // rotation.
        synchronized (store) {   // the check's answer sends the SMS, which the backend holds until the screen has turned
            shadowOf(Looper.getMainLooper()).idle();
            // Replaces the field, so the old fragment's form is no longer used.
            activity = screen.recreate().get();
        }
        // The SMS sent for the old screen still reaches the store once.
        TestSupport.idleUntil(() -> store.smsSent().size() == 1);

        // The rebuilt screen has a new empty form, which must be filled again.
        form = page(activity, RegisterFragment.class);
        fill(form, "5550123", "rita@app.example", "rita1234", "rita1234");
        form.findViewById(R.id.next).performClick();
        // Index 1 is the second SMS, sent for the new screen, which still moves on to the OTP
        // screen.
        smsCode(store, 1);
        assertEquals(OTPActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    // ---- helpers

    private ActivityController<SignInSignUpMainActivity> screen;
    /**
     * Set by open and replaced when the screen is rebuilt, so helpers always look up views on the
     * current screen.
     */
    private SignInSignUpMainActivity activity;

    /** Launches the app and opens the sign-in screen, with the referral feature that licence data turns on. */
    private Store open() {
        // Runs the splash load first so Controller holds the constants and strings the form reads.
        TestSupport.launch();
        // Written before the screen is built so the register page reads it when it is created.
        TestSupport.controller().getSharedPreferences("lic", Context.MODE_PRIVATE).edit().putString("cns_jsn", "{\"erf\":\"1\"}").commit();
        screen = Robolectric.buildActivity(SignInSignUpMainActivity.class, new Intent()).setup();
        activity = screen.get();
        return StandInServer.start().store();
    }

    /** Taps the "Register" tab. */
    private View registerPage() {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting a tab moves the ViewPager asynchronously, so the page is looked up only once
        // it is current.
        TestSupport.idleUntil(() -> ((ViewPager) activity.findViewById(R.id.vpPager)).getCurrentItem() == 1);
        return page(activity, RegisterFragment.class);
    }

    /**
     * First and last name are always "Rita" and "Reg"; the other fields vary per check.
     */
    private static void fill(View form, String phone, String email, String password, String confirm) {
        type(form, R.id.tilFirstName, "Rita");
        type(form, R.id.tilLastName, "Reg");
        type(form, R.id.tilMobile, phone);
        type(form, R.id.tilEmail, email);
        type(form, R.id.tilPassword, password);
        type(form, R.id.tilConfirmPassword, confirm);
    }
}
