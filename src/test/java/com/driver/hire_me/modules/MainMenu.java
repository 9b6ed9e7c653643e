package com.driver.hire_me.modules;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.SlideMainActivity;

import org.robolectric.Robolectric;

/** Where the driver's screens of earnings, wallet, payouts, referrals, notifications and legal pages start: the main screen's side menu. */
public final class MainMenu {

    private MainMenu() {
    }

    /** Opens the main screen, taps the menu entry with this title and starts the screen it opens. */
    public static <T extends Activity> T open(String title, Class<T> type) {
        // A fresh main screen on every call.
        SlideMainActivity main = Robolectric.buildActivity(SlideMainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.lvMenu);
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by their string value, exactly and case-sensitively.
            if (title.equals(String.valueOf(menu.getItemAtPosition(i)))) {
                // performItemClick needs a row view, so one is made from the adapter. The position
                // is also passed as the id.
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                Intent next = TestSupport.nextStarted();
                assertEquals(type.getName(), next.getComponent().getClassName());
                // The screen is started with the captured intent so it gets the extras the menu
                // put on it.
                return TestSupport.start(type, next);
            }
        }
        throw new AssertionError("no menu entry " + title);
    }
}
