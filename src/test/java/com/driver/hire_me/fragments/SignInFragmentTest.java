package com.driver.hire_me.fragments;

import static com.driver.hire_me.fragments.SignInViews.error;
import static com.driver.hire_me.fragments.SignInViews.nextScreen;
import static com.driver.hire_me.fragments.SignInViews.page;
import static com.driver.hire_me.fragments.SignInViews.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.SignInSignUpMainActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.modules.phoneAuthModule.pages.IntroFragment;
import com.driver.hire_me.modules.phoneAuthModule.pages.PhoneAuthFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInFragmentTest {

    @Test
    public void aDriverSignsInWithPhoneAndPasswordFromThePhonePage() {
        PhoneAuthActivity phoneAuth = TestSupport.start(PhoneAuthActivity.class, TestSupport.launch());
        page(phoneAuth, IntroFragment.class).findViewById(R.id.ivForward).performClick();
        page(phoneAuth, PhoneAuthFragment.class).findViewById(R.id.tvSignIn).performClick();
        Intent next = nextScreen();
        assertEquals(SignInSignUpMainActivity.class.getName(), next.getComponent().getClassName());

        View signIn = page(TestSupport.start(SignInSignUpMainActivity.class, next), SignInFragment.class);
        type(signIn, R.id.tilMobile, "5550100");
        type(signIn, R.id.tilPassword, "secret123");
        signIn.findViewById(R.id.dones).performClick();

        assertEquals(SlideMainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("1", TestSupport.controller().getLoggedDriver().getDriver_id());
        assertTrue(TestSupport.controller().pref.getIsLogin());
        assertEquals("secret123", TestSupport.controller().pref.getPASSWORD());
    }

    @Test
    public void emptyShortOrWrongFieldsAreRefused() {
        TestSupport.launch();
        View signIn = page(TestSupport.start(SignInSignUpMainActivity.class, new Intent()), SignInFragment.class);
        signIn.findViewById(R.id.dones).performClick();
        assertEquals("Please enter a valid mobile number", error(signIn, R.id.tilMobile));

        type(signIn, R.id.tilMobile, "5550100");
        type(signIn, R.id.tilPassword, "abc");
        signIn.findViewById(R.id.dones).performClick();
        assertEquals("Please enter a valid password", error(signIn, R.id.tilPassword));

        type(signIn, R.id.tilPassword, "wrongpass");
        signIn.findViewById(R.id.dones).performClick();
        TestSupport.idleUntil(() -> "Invalid password".equals(ShadowToast.getTextOfLatestToast()));

        type(signIn, R.id.tilMobile, "5550999");
        signIn.findViewById(R.id.dones).performClick();
        TestSupport.idleUntil(() -> "This phone number is not registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestSupport.controller().pref.getIsLogin());
    }
}
