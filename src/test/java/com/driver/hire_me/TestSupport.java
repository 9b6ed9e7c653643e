package com.driver.hire_me;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.driver.hire_me.activities.SplashScreenActivity;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.webservice.model.AppData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;
import standin.Store;

/** What the tests share: the stand-in backend, waiting for its answers, a loaded and logged-in app. */
public final class TestSupport {

    /**
     * This has the host of APIClient's base URL, and post() appends paths such as
     * driverapi/phlogin to it.
     */
    public static final String API = "https://api.example/ver5.1/webservices/1.0.9/index.php/";

    private TestSupport() {
    }

    /**
     * The stand-in backend, started once and reset to its starting data; the app forgets what a
     * test before kept in memory (its logged-in driver, trip and translations).
     */
    public static Store freshBackend() {
        StandInServer server = StandInServer.start();
        server.reset();
        AppData.getInstance(RuntimeEnvironment.getApplication()).clearData();
        AppData.getInstance(RuntimeEnvironment.getApplication()).setTripMaster(null);
        Localizer.localizeJson = null;
        return server.store();
    }

    public static Controller controller() {
        return (Controller) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (answers arrive on it), for at most 20 s. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // Each round drains the main looper first, since answers are delivered there, and only
            // then tests the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met in the last round
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // The short sleep lets background threads post their answers before the next
                // round.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity that the app started, once it has been started. */
    public static Intent nextStarted() {
        // A one-slot array, because the lambda cannot assign a local. getNextStartedActivity
        // removes the intent it returns, so this caller holds the only copy.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the launcher against the backend until it opens the next screen, and returns that intent. */
    public static Intent launch() {
        freshBackend();
        // Only the splash activity is built. The screen it opens is returned as an intent and not
        // started.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return nextStarted();
    }

    /** Loads the app's data through the launcher and logs the given driver in, as a sign-in does. */
    public static Driver logIn(String countryCode, String phone, String password) {
        launch();
        // The login goes through post() rather than the login screen, so only the reply parsing
        // and setLoggedDriver are shared with a real sign-in.
        String reply = post("driverapi/phlogin", Map.of("c_code", countryCode, "d_phone", phone, "d_password", password));
        Driver driver = Driver.parseJsonAfterLogin(reply);
        // The raw reply is the assertion message, so a refused login shows the backend's answer.
        assertNotNull(reply, driver);
        controller().setLoggedDriver(driver);
        return driver;
    }

    /** Starts the activity of the intent and runs it up to resumed. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A form POST to the backend from outside the app, as another party (a rider, an admin) makes it. */
    public static String post(String path, Map<String, String> form) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                // Keys and values are URL-encoded, with & between pairs. Map.of has no fixed
                // order, so the order of pairs may vary.
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Codes of 400 and up answer on the error stream, where getInputStream would throw, so
            // the body of a refusal is still returned.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Any I/O failure fails the test at once instead of returning a partial body.
            throw new AssertionError(e);
        }
    }
}
