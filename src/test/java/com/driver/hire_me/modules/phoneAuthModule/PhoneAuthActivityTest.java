/*
 * Drives the phone sign-in flow through a ViewPager of intro, phone, code and profile pages,
 * against the backend store. Each test launches the screen through start(), which keeps the
 * ActivityController and the current activity in fields. rotate() can therefore recreate the
 * screen, and later helpers look up pages in the new instance. The tests cover a bad number and a
 * wrong code, a new number registering through the profile page, and choosing a language. They
 * also cover the contact-us sheet with chat on and off, and answers that arrive after the screen
 * turned or after the server stopped.
 */
package com.driver.hire_me.modules.phoneAuthModule;

import static com.driver.hire_me.fragments.SignInViews.error;
import static com.driver.hire_me.fragments.SignInViews.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.DocUploadActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.activities.SplashScreenActivity;
import com.driver.hire_me.fragments.SignInViews;
import com.driver.hire_me.modules.legalModule.WebPageActivity;
import com.driver.hire_me.modules.phoneAuthModule.pages.IntroFragment;
import com.driver.hire_me.modules.phoneAuthModule.pages.OTPFragment;
import com.driver.hire_me.modules.phoneAuthModule.pages.PhoneAuthFragment;
import com.driver.hire_me.modules.phoneAuthModule.pages.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class PhoneAuthActivityTest {

    /**
     * Kept so rotate() can recreate the same activity from its saved state.
     */
    private ActivityController<PhoneAuthActivity> screen;
    /**
     * Always the current instance; reassigned after each recreate so page and pager lookups never
     * reach a destroyed activity.
     */
    private PhoneAuthActivity activity;

    @Test
    public void aKnownNumberSignsInWithTheSmsCodeAndOpensTheMainScreen() {
        Store store = start();
        enterPhone("123");
        // A three-digit number fails validation on the device, and the error shows on the mobile
        // field.
        assertEquals("Please enter a valid mobile number", error(page(PhoneAuthFragment.class), R.id.tilMobile));

        enterPhone("5550100");
        String code = smsCode(store);
        // Chooses a code that differs from the real one: if the sent code is 1234 it types 4321,
        // otherwise 1234, so the wrong code can never match by chance.
        typeCode(code.equals("1234") ? "4321" : "1234");
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());

        typeCode(code);
        assertEquals(SlideMainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertEquals("1", TestSupport.controller().getLoggedDriver().getDriver_id());
        assertTrue(TestSupport.controller().pref.getIsLogin());
        // Sign-in records the device type and the app's fire_id on the driver's backend row.
        assertEquals("Android", store.row("drivers", "1").get("d_device_type"));
        assertEquals(TestSupport.controller().getLoggedDriver().getFire_id(), store.row("drivers", "1").get("fire_id"));
    }

    @Test
    public void aNewNumberGoesOnToTheProfilePageAndRegisters() {
        Store store = start();
        enterPhone("5550199");
        typeCode(smsCode(store));
        // An unknown number goes on to the profile page, pager index 3, after its code is
        // accepted.
        TestSupport.idleUntil(() -> pager().getCurrentItem() == 3);

        View profile = page(ProfileFragment.class);
        // Forward with the fields still empty must stop on the first-name error.
        profile.findViewById(R.id.ivForward).performClick();
        assertEquals("Please enter your first name", error(profile, R.id.tilFirstName));
        type(profile, R.id.tilFirstName, "Nia");
        type(profile, R.id.tilLastName, "New");
        type(profile, R.id.tilEmail, "nia@app.example");
        profile.findViewById(R.id.ivForward).performClick();

        Intent next = TestSupport.nextStarted();
        assertEquals(DocUploadActivity.class.getName(), next.getComponent().getClassName());
        // Looked up by phone because the new driver's id is assigned by the backend.
        Map<String, String> driver = store.driverByPhone("5550199");
        assertEquals("nia@app.example", driver.get("d_email"));
        assertEquals("Nia New", driver.get("d_name"));
        assertEquals(driver.get("driver_id"), TestSupport.controller().getLoggedDriver().getDriver_id());
    }

    @Test
    public void pickingALanguageOnTheIntroRestartsTheLauncherInIt() {
        start(false);
        page(IntroFragment.class).findViewById(R.id.llSelectLang).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        // Clicks position 1 of the language list; the assertions below expect that choice to store
        // the locale string "es".
        list.performItemClick(null, 1, 1);

        Intent next = TestSupport.nextStarted();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
        // The default of true makes the check fail if the extra is missing.
        assertEquals(false, next.getBooleanExtra("reLoadData", true));
        assertEquals("es", PreferenceManager.getDefaultSharedPreferences(TestSupport.controller()).getString("localeString", ""));
    }

    @Test
    public void contactUsOffersChatAndEmailWhenChatIsOnElseEmail() {
        Store store = start();
        enterPhone("5550100");
        smsCode(store);
        View otp = page(OTPFragment.class);
        otp.findViewById(R.id.tvContactUs).performClick();
        // Chat is on in the stored settings here, so the sheet has a chat button that opens
        // WebPageActivity with the enable_chat setting as its url.
        sheetButton(R.id.action_chat).performClick();
        Intent chat = TestSupport.nextStarted();
        assertEquals(WebPageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(store.setting("enable_chat"), chat.getStringExtra("url"));

        otp.findViewById(R.id.tvContactUs).performClick();
        sheetButton(R.id.action_email).performClick();
        Intent email = TestSupport.nextStarted();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@app.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // With chat off, the app relaunches through the splash screen to reload its constants.
        // Contact us then starts an email intent directly, with no sheet.
        store.setConstant("enable_chat", "0");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Opens the phone screen with the intent the splash screen started, tapping get started
        // again.
        open(TestSupport.nextStarted(), true);
        enterPhone("5550100");
        smsCode(store);
        page(OTPFragment.class).findViewById(R.id.tvContactUs).performClick();
        assertEquals(Intent.ACTION_SEND, TestSupport.nextStarted().getAction());
    }

    @Test
    public void afterTheScreenTurnsTheNumberAndCodeReachTheShownPages() {
        Store store = start();
        // Rotating before any input checks that the recreated pages still receive the number and
        // the code.
        rotate();
        enterPhone("5550100");
        typeCode(smsCode(store));
        assertEquals(SlideMainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void theSupportSheetStillWorksAfterTheScreenTurns() {
        Store store = start();
        enterPhone("5550100");
        smsCode(store);
        page(OTPFragment.class).findViewById(R.id.tvContactUs).performClick();
        // Lets the sheet fragment commit before the rotation, so it is saved and restored with the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        rotate();
        sheetButton(R.id.action_email).performClick();
        assertEquals(Intent.ACTION_SEND, TestSupport.nextStarted().getAction());
    }

    @Test
    public void aSignInThatCannotReachTheServerSaysSo() {
        Store store = start();
        enterPhone("5550100");
        String code = smsCode(store);
        synchronized (store) {   // the backend holds the number's check until the code is typed
            typeCode(code);
        }
        // Returns once the held check has been answered, so the server stops between the two
        // requests and not before the first.
        SignInViews.awaitAnswer();
        StandInServer.stop();    // so the sign-in that follows finds no server
        // The failed sign-in request surfaces as this toast.
        TestSupport.idleUntil(() -> "Network error. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aResentCodeAnsweredAfterTheScreenTurnedIsTakenQuietly() {
        Store store = start();
        enterPhone("5550100");
        smsCode(store);
        // Advances the main-looper clock 31 seconds, enough for the resend link to be shown, as
        // the next assertion checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        View resend = page(OTPFragment.class).findViewById(R.id.reSendOtp);
        assertEquals(View.VISIBLE, resend.getVisibility());
        // The count before the resend; a new toast is the sign that the late answer was handled.
        int toasts = ShadowToast.shownToastCount();
        synchronized (store) {   // the backend holds the SMS until the screen has turned
            resend.performClick();
            rotate();
        }
        TestSupport.idleUntil(() -> ShadowToast.shownToastCount() > toasts);
        // Two SMS, the first code and the resent one, show the resend reached the backend despite
        // the rotation.
        assertEquals(2, store.smsSent().size());
    }

    // ---- helpers: the app's own screens, driven as a driver would

    private Store start() {
        return start(true);
    }

    /** Launches the app (it opens this screen) and, if asked, taps "get started". */
    private Store start(boolean getStarted) {
        return open(TestSupport.launch(), getStarted);
    }

    private Store open(Intent intent, boolean getStarted) {
        // setup() runs create, start and resume, so the pager and its pages exist before the intro
        // page is used.
        screen = Robolectric.buildActivity(PhoneAuthActivity.class, intent).setup();
        activity = screen.get();
        if (getStarted) {
            page(IntroFragment.class).findViewById(R.id.ivForward).performClick();
            // Get started moves the pager from the intro page, index 0, to the phone page, index
            // 1.
            assertEquals(1, pager().getCurrentItem());
        }
        return StandInServer.start().store();
    }

    /** The device turns: the screen is made anew from its saved state. */
    private void rotate() {
        // recreate() destroys and rebuilds the activity, so the field must take the new instance.
        activity = screen.recreate().get();
    }

    private void enterPhone(String phone) {
        View page = page(PhoneAuthFragment.class);
        type(page, R.id.tilMobile, phone);
        page.findViewById(R.id.ivForward).performClick();
        // Runs queued main-thread work after the tap so validation errors or the started request
        // are in place before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the code page and reads the code from the SMS the backend sent. */
    private String smsCode(Store store) {
        // Reads the code from the store's SMS at index 0, then waits for the pager to reach the
        // code page, index 2.
        String code = SignInViews.smsCode(store, 0);
        TestSupport.idleUntil(() -> pager().getCurrentItem() == 2);
        return code;
    }

    private void typeCode(String code) {
        SignInViews.typeCode(page(OTPFragment.class), code);
    }

    private View sheetButton(int id) {
        // Idles first so a just-committed sheet fragment is attached and can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = activity.getSupportFragmentManager().findFragmentByTag("SupportOptions");
        // Fails with an assertion rather than a NullPointerException when the sheet was never
        // shown.
        assertNotNull(sheet);
        return sheet.getView().findViewById(id);
    }

    private ViewPager pager() {
        return activity.findViewById(R.id.vpPager);
    }

    private View page(Class<? extends Fragment> type) {
        return SignInViews.page(activity, type);
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * the type, or null when none is. It is used to reach the ListView inside the language popup.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
