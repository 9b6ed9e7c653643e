package com.driver.hire_me.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.ErrorJsonParsing;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.utils.Utils;
import com.stripe.android.PaymentConfiguration;
import com.zalnero.MyHelper;

import java.util.HashMap;

/**
 * The launcher. Loads from the backend what the screens read through Controller (constants,
 * settings, languages, translations, cities, categories), then opens the main screen for a
 * logged-in driver or the phone sign-in. The extra reLoadData=false keeps what was loaded before.
 */
public class SplashScreenActivity extends BaseCompatActivity {

    private static final String API = "https://api.example/ver5.1/webservices/1.0.9/index.php/";
    /** What the launcher loads, in order, and the Pref key each reply is stored under. */
    private static final String[][] LOADS = {
            {"constantapi/getconstants", "constant_distance"},
            {"settingapi/getsettings", "Settings_Reponse"},
            {"languageapi/getlanguages", "lang_response"},
            {"languageapi/getlocalize", "localize_response"},
            {"cityapi/getcities", "city_response"},
            {"categoryapi/getcategories?", "category_response"},
    };

    private Controller controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        controller = (Controller) getApplicationContext();
        Utils.applyAppLanguage(controller);
        ((TextView) findViewById(R.id.tvAppName)).setText(R.string.app_name);
        // The extra defaults to true, so only an explicit reLoadData=false skips loading. Even
        // then, an empty constants list forces a full load, because the next screen needs the
        // constants for the Stripe key.
        if (getIntent().getBooleanExtra("reLoadData", true) || controller.getConstantsList().isEmpty()) {
            load(0);
        } else {
            openNextScreen();
        }
    }

    /**
     * Requests LOADS[index] and moves to the next entry only after this reply is stored. A failed
     * or refused reply stops the chain there, so nothing after that index is stored on this run.
     */
    private void load(int index) {
        if (index == LOADS.length) {
            // Cached parsed copies are dropped before the next screen reads them, so getPKey and
            // the later screens parse the replies just stored.
            controller.clearLoadedData();
            openNextScreen();
            return;
        }
        WebServiceUtil.excuteRequestWithNoAlert(this, new HashMap<>(), API + LOADS[index][0], (response, isSuccess, error) -> {
            // A reply is stored only when the backend's own status says success. A transport
            // success with an error status counts as a failure.
            if (isSuccess && response != null && new ErrorJsonParsing().getCloudResponse(response.toString()).isStatus()) {
                controller.pref.setString(LOADS[index][1], response.toString());
                load(index + 1);
            } else {
                // Offline or refused: MyHelper restarts this screen when the connection returns.
                MyHelper.setSplashHold(true);
            }
        });
    }

    private void openNextScreen() {
        // The Stripe SDK's publishable key comes with the constants.
        PaymentConfiguration.init(controller, controller.getConstantsValueForKeyEmpty(controller.getPKey()));
        // Both the login flag and a stored driver are needed. A flag without driver data goes to
        // the phone sign-in.
        boolean loggedIn = controller.pref.getIsLogin() && controller.getLoggedDriver() != null;
        Intent intent = new Intent(this, loggedIn ? SlideMainActivity.class : PhoneAuthActivity.class);
        // The next screen replaces the whole task, so Back cannot return to the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
