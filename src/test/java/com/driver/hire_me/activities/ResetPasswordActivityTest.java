/*
 * Follows the password reset from the sign-in screen's link through ResetPasswordActivity and
 * OTPActivity to a new password that the backend accepts. open must run first in each test: it
 * sets the reset view that the later type and click calls use, and it returns the store whose SMS
 * log holds the code that was sent. Local checks refuse a short number, a wrong code, a short
 * password and a mismatched confirmation; the backend refuses an unknown number with a toast.
 * login posts straight to the phlogin endpoint, so the result shows what the backend now accepts
 * rather than what the app shows.
 */
package com.driver.hire_me.activities;

import static com.driver.hire_me.fragments.SignInViews.error;
import static com.driver.hire_me.fragments.SignInViews.nextScreen;
import static com.driver.hire_me.fragments.SignInViews.page;
import static com.driver.hire_me.fragments.SignInViews.smsCode;
import static com.driver.hire_me.fragments.SignInViews.type;
import static com.driver.hire_me.fragments.SignInViews.typeCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.fragments.SignInFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;
import standin.Store;

/**
 * Password reset by SMS code, with the local checks and the backend's refusal of an unknown
 * number.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @Test
    public void aDriverResetsThePasswordWithTheSmsCode() {
        Store store = open();
        type(reset, R.id.tilMobile, "5550100");
        reset.findViewById(R.id.reset).performClick();

        // The code in the first SMS logged by the store; the wait for the next screen comes after
        // it.
        String code = smsCode(store, 0);
        Intent next = nextScreen();
        assertEquals(OTPActivity.class.getName(), next.getComponent().getClassName());
        View otp = TestSupport.start(OTPActivity.class, next).getWindow().getDecorView();
        // The wrong code always differs from the real one: "4321" when the real code is "1234",
        // and "1234" otherwise, so the "Invalid code" toast is certain.
        typeCode(otp, code.equals("1234") ? "4321" : "1234");
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        typeCode(otp, code);
        // The right code reveals the new-password fields in the same screen.
        assertEquals(View.VISIBLE, otp.findViewById(R.id.layoutNewPassword).getVisibility());

        type(otp, R.id.tilPassword, "abc");
        otp.findViewById(R.id.ivForward).performClick();
        // "abc" has 3 characters, under the six-character minimum, so no request is sent.
        assertEquals("Password should be at least 6 characters long", error(otp, R.id.tilPassword));
        type(otp, R.id.tilPassword, "newpass99");
        type(otp, R.id.tilConfirmPassword, "newpass98");
        otp.findViewById(R.id.ivForward).performClick();
        // Matching is checked only after the length passes: "newpass98" differs from "newpass99"
        // by one character.
        assertEquals("Passwords do not match", error(otp, R.id.tilConfirmPassword));
        type(otp, R.id.tilConfirmPassword, "newpass99");
        otp.findViewById(R.id.ivForward).performClick();

        // After the backend saves the new password, the app returns to the sign-in and sign-up
        // screen.
        assertEquals(SignInSignUpMainActivity.class.getName(), nextScreen().getComponent().getClassName());
        // The new password logs in with an "OK" status, and the old one is now refused.
        assertTrue(login("newpass99").contains("\"OK\""));
        assertTrue(login("secret123").contains("Invalid password"));
    }

    @Test
    public void aShortOrUnknownNumberIsRefused() {
        open();
        // "123" fails the local length check; "5550999" passes it but belongs to no driver in the
        // store.
        type(reset, R.id.tilMobile, "123");
        reset.findViewById(R.id.reset).performClick();
        assertEquals("Please enter a valid mobile number", error(reset, R.id.tilMobile));

        type(reset, R.id.tilMobile, "5550999");
        reset.findViewById(R.id.reset).performClick();
        // The refusal comes back from the backend, so the looper runs until that toast text
        // appears.
        TestSupport.idleUntil(() -> "This phone number is not registered".equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers

    private View reset;

    /** Launches the app, opens the sign-in screen and taps its "forgot password" link. */
    private Store open() {
        TestSupport.launch();
        View signIn = page(TestSupport.start(SignInSignUpMainActivity.class, new Intent()), SignInFragment.class);
        TextView link = signIn.findViewById(R.id.forgotpsw);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        Intent next = nextScreen();
        assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
        reset = TestSupport.start(ResetPasswordActivity.class, next).getWindow().getDecorView();
        return StandInServer.start().store();
    }

    /**
     * Logs in straight through the API with country code "1" and the test number, returning the
     * raw response body.
     */
    private static String login(String password) {
        return TestSupport.post("driverapi/phlogin", Map.of("c_code", "1", "d_phone", "5550100", "d_password", password));
    }
}
