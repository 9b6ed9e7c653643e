/*
 * Runs the licence check against a backend that refuses it. With the checked flag set, each
 * request reports error to its listener, and the licence page opens only for the first request. A
 * plain request stores the refused answer under lic_rsp with status 0 and leaves the licence
 * invalid. ResponseParser is also shown to return an empty list for text it cannot read as a list.
 */
package license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.driver.hire_me.TestSupport;
import com.driver.hire_me.grepixutils.WebService;
import com.grepix.gikit.GIKit;
import com.grepix.gikit.GIKitListener;
import com.grepix.gikit.LicPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The licence check as the maker's kit runs it, against the licence server stand-in, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LicenseManager manager = new LicenseManager(app, "app-key", new GIKit(app));

    @Test
    public void aCheckedRequestIsRefusedAndOpensTheLicencePageOnce() {
        TestSupport.freshBackend();
        // The static flag is cleared first, because the single expected launch depends on its
        // state at the start.
        LicPageActivity.isActivityOpened = false;
        List<String> heard = new ArrayList<>();
        GIKitListener listener = new GIKitListener() {
            @Override
            public void success(Object result) {
                heard.add("success");
            }

            @Override
            public void error(Object result) {
                heard.add("error");
            }
        };

        manager.requestLicense(true, listener);
        // Requests finish asynchronously, so each is awaited by polling inProgress before the next
        // one begins.
        TestSupport.idleUntil(() -> !manager.inProgress);
        manager.requestLicense(true, listener);
        TestSupport.idleUntil(() -> !manager.inProgress);

        assertEquals(List.of("error", "error"), heard);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(LicPageActivity.class.getName(), page.getComponent().getClassName());
        // The second refused request starts no second licence page.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(manager.isLicenseValid());
        assertFalse(WebService.check("ebi"));
    }

    @Test
    public void aPlainRequestThatIsRefusedLeavesTheLicenceInvalid() {
        TestSupport.freshBackend();

        manager.requestLicense();
        TestSupport.idleUntil(() -> !manager.inProgress);

        // The raw answer saved under lic_rsp parses to Lic entries, and the refusal reads as
        // status 0 in the first one.
        assertEquals("0", ResponseParser.parseResponseModelList(
                LicenseManager.LicenseStore.getString(manager.store, "lic_rsp"), com.grepix.gikit.Lic.class).get(0).getStatus());
        assertFalse(manager.isLicenseValid());
    }

    @Test
    public void anUnreadableAnswerParsesToAnEmptyList() {
        // Neither HTML nor a JSON object without a list raises an error; both give an empty list.
        assertEquals(0, ResponseParser.parseResponseModelList("<html>", Object.class).size());
        assertEquals(0, ResponseParser.parseResponseModelList("{\"status\":\"FAIL\"}", Object.class).size());
    }
}
