/*
 * Drives the legal screen under Robolectric. After logging in, the test appends a Licences entry
 * with an empty url and icon to the backend's "legal" setting, then relaunches through the splash
 * screen so the app reloads its settings. It opens the screen from the main menu. Tapping the
 * entry without an address must show a toast and start nothing. Tapping the first entry must start
 * WebPageActivity, which loads the terms page, and the backend must serve that page's heading at
 * that URL. WebPageActivity given only a title must finish itself.
 */
package com.driver.hire_me.modules.legalModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.modules.MainMenu;
import com.driver.hire_me.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class LegalActivityTest {

    @Test
    public void theDriverOpensALegalPageAndOneWithoutAnAddressIsRefused() throws Exception {
        TestSupport.logIn("1", "5550100", "secret123");
        Store store = StandInServer.start().store();
        // replaceFirst anchors on the closing bracket at the very end of the JSON array, so the
        // new object becomes its last element. The wait for three rows below assumes the setting
        // already holds two entries, which puts Licences at index 2.
        store.setSetting("legal", store.setting("legal").replaceFirst("]$", ",{\"title\":\"Licences\",\"url\":\"\",\"iconUrlPath\":\"\"}]"));
        // The app reads its settings when it starts.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Takes the activity the splash screen started off the queue; otherwise the assertNull
        // after the refused tap would find it.
        TestSupport.nextStarted();

        LegalActivity screen = MainMenu.open("Legal", LegalActivity.class);
        RecyclerView list = screen.findViewById(R.id.not_rec);
        // Rows are bound asynchronously, so the list is polled until all three exist before
        // children are read by index.
        TestSupport.idleUntil(() -> list.getChildCount() == 3);
        assertEquals("Legal", ((TextView) screen.findViewById(R.id.textView14)).getText().toString());
        assertEquals("Licences", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());

        list.getChildAt(2).performClick();
        assertEquals("No details available", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity removes what it returns, so null here shows the refused tap
        // queued no activity at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        list.getChildAt(0).performClick();
        Intent open = TestSupport.nextStarted();
        WebPageActivity page = TestSupport.start(WebPageActivity.class, open);
        assertEquals("Terms and Conditions", ((TextView) page.findViewById(R.id.textView14)).getText().toString());
        assertNull(page.getSupportActionBar());   // its own title bar is the only one
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        assertEquals("https://app.example/ver5.1/webservices/pages/terms.html", url);
        try (InputStream in = new URL(url).openStream()) {   // the page the backend serves there
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Terms and Conditions</h1>"));
        }

        // Opened with a title but neither an address nor text, the page screen closes.
        Intent noAddress = new Intent(screen, WebPageActivity.class).putExtra("title", "Licences");
        // setup() runs create, start and resume; isFinishing is true only if the page screen
        // called finish during that cycle.
        assertTrue(Robolectric.buildActivity(WebPageActivity.class, noAddress).setup().get().isFinishing());
    }
}
