package com.driver.hire_me.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Store;

/** What the sign-in tests do on the screens: find a page, type into a field, read its error, type a code, read the SMS code, wait for an answer. */
public final class SignInViews {

    /**
     * Action of the intent Robolectric records when a screen asks for runtime permissions.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private SignInViews() {
    }

    /** The view of the activity's fragment of that type (a pager page). */
    public static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The first fragment of that type wins. Its view is null until the fragment has
            // created it.
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    public static void type(View screen, int textInputLayoutId, String text) {
        ((TextInputLayout) screen.findViewById(textInputLayoutId)).getEditText().setText(text);
    }

    public static String error(View screen, int textInputLayoutId) {
        // The error is read from the EditText itself, since that is where the screens put the
        // messages the tests check. Returns null when no error is set.
        CharSequence error = ((TextInputLayout) screen.findViewById(textInputLayoutId)).getEditText().getError();
        return error == null ? null : error.toString();
    }

    /** The next screen the app opened, past the permission requests the sign-in screen makes at its start. */
    public static Intent nextScreen() {
        Intent next;
        do {
            next = TestSupport.nextStarted();
        } while (next.getComponent() == null && PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /** Types the code into the screen's code field (its OtpView). */
    public static void typeCode(View screen, String code) {
        ((TextView) screen.findViewById(R.id.otpView)).setText(code);
        // Runs the work the code field starts when it reaches its length.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, without running the main looper, until an answer (or other message) is due on it. */
    public static void awaitAnswer() {
        // Gives up after 20 seconds, checking every 10 ms.
        long end = System.currentTimeMillis() + 20_000;
        // The looper is not run here, so the answer stays queued until the test chooses to run it.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for an SMS beyond the first {@code before} ones the backend recorded and returns its 4-digit code. */
    public static String smsCode(Store store, int before) {
        TestSupport.idleUntil(() -> store.smsSent().size() > before);
        List<Map<String, String>> sent = store.smsSent();
        // Takes the first standalone 4-digit number in the latest SMS: "Code 4821" gives "4821",
        // while a 5-digit run does not match.
        Matcher m = Pattern.compile("\\b\\d{4}\\b").matcher(sent.get(sent.size() - 1).get("msg"));
        assertTrue(m.find());
        return m.group();
    }
}
