/*
 * Drives the refer-and-earn screen end to end under Robolectric. It logs a driver in, seeds twelve
 * riders who joined with the driver's code into the StandInServer store, opens the screen from the
 * main menu and checks both pages of its ViewPager. The first page shows the code, copies it to
 * the clipboard with a toast, and starts a share intent carrying a text with the code. The second
 * page lists referrals ten at a time in an XListView, loads more through its footer, and reloads
 * on a pull-down gesture. Helpers locate fragments, scroll to the footer, fake the pull and build
 * ordered field maps.
 */
package com.driver.hire_me.modules.referralModule;

import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.custom.XListView.XListView;
import com.driver.hire_me.modules.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class ReferEarnActivityTest {

    @Test
    public void theDriverSharesTheCodeAndPagesThroughThePeopleReferred() {
        TestSupport.logIn("1", "5550100", "secret123");
        Store store = StandInServer.start().store();
        // Twelve referrals is more than one page of ten, so the second load-more tap brings the
        // last two and a third finds nothing.
        for (int i = 1; i <= 12; i++) {
            joined(store, store.addUser(Map.of("u_fname", "Rider" + i)));
        }

        ReferEarnActivity screen = MainMenu.open("Refer and earn", ReferEarnActivity.class);
        ViewPager pages = screen.findViewById(R.id.viewpager);
        assertEquals("Earnings", pages.getAdapter().getPageTitle(0).toString());   // the code and share page
        assertEquals("Referrals", pages.getAdapter().getPageTitle(1).toString());   // the people referred
        View code = fragment(screen, EarningFragment.class).getView();
        assertEquals("HMD1", text(code, R.id.tvRefCode));
        code.findViewById(R.id.btnCopyCode).performClick();
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("HMD1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        code.findViewById(R.id.btnShare).performClick();
        // The started intent holds the real share intent under EXTRA_INTENT, the way a chooser
        // intent wraps it, so the text is read from the inner one.
        Intent share = TestSupport.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Drive with me! Sign up with my referral code HMD1", share.getStringExtra(Intent.EXTRA_TEXT));

        pages.setCurrentItem(1);   // the people referred
        XListView list = fragment(screen, ReferralsFragment.class).getView().findViewById(R.id.lvReferrals);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 10 + 2);   // a page of 10, with its header and footer
        // Position 0 is the XListView header, so the first referral sits at position 1; Rider12
        // was added last.
        assertEquals("Rider12", ((Referral) list.getItemAtPosition(1)).getUser().getU_fname());   // newest first
        footer(list).performClick();   // load more
        // The second page adds the remaining two rows: 12 referrals plus header and footer make
        // 14.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 12 + 2);
        footer(list).performClick();
        TestSupport.idleUntil(() -> "No more data available".equals(ShadowToast.getTextOfLatestToast()));

        // A friend who joined finishes a first trip: a pull to refresh shows the reward.
        store.update("referrals", "12", Map.of("status", "Completed", "reward_type", "d_cash", "reward_desc", "Bonus of 5.00 credited"));
        pull(list);
        // A refresh drops the list back to one page of 10 (plus header and footer), with the
        // updated referral first.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 10 + 2 && "Completed".equals(((Referral) list.getItemAtPosition(1)).getStatus()));
        // Waits for the child view itself to be rebound, since the adapter data can change before
        // the on-screen row shows it; the null check avoids reading a row that is not laid out
        // yet.
        TestSupport.idleUntil(() -> list.getChildAt(1).findViewById(R.id.tvStatusText) != null
                && "Bonus of 5.00 credited".equals(text(list.getChildAt(1), R.id.tvStatusText)));
        assertEquals("Completed", text(list.getChildAt(1), R.id.tvStatus));
        assertEquals("Joined", text(list.getChildAt(2), R.id.tvStatus));
    }

    /** A rider who signed up with the driver's code and has not finished a trip yet. */
    private static void joined(Store store, String userId) {
        // Thirteen key-value pairs exceed the ten that Map.of accepts, so the fields helper builds
        // the map instead.
        store.add("referrals", fields("from_id", "1", "from_type", "driver", "to_id", userId, "to_type", "user", "status", "joined",
                "reward_id", "1", "reward_type", "d_cash", "reward_discount", "5", "reward_desc", "", "st_dt", "", "et_dt", ""));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(ReferEarnActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            // Returns the first attached fragment of the requested type; a missing one fails the
            // test with its class name.
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The load-more footer, at the end of the list once it is scrolled there. */
    private static View footer(XListView list) {
        // Each idle pass scrolls down one list height until the adapter's last position, the
        // footer, is visible; only then is the last child view the footer.
        TestSupport.idleUntil(() -> {
            list.scrollListBy(list.getHeight());
            return list.getLastVisiblePosition() == list.getAdapter().getCount() - 1;
        });
        return list.getChildAt(list.getChildCount() - 1);
    }

    /** Scrolls to the top, drags the list down and lets go. */
    private static void pull(XListView list) {
        // Scrolls up one height per pass until position 0, the header, is visible, because a pull
        // only refreshes from the top.
        TestSupport.idleUntil(() -> {
            list.scrollListBy(-list.getHeight());
            return list.getFirstVisiblePosition() == 0;
        });
        long t = SystemClock.uptimeMillis();
        // All three events share downTime t; the drag goes from y 10 to y 400, a 390-pixel pull
        // down, and is released at the same point.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Map<String, String> fields(String... keysAndValues) {
        Map<String, String> m = new java.util.LinkedHashMap<>();
        // Even indexes are keys and the following odd index is their value; an odd-length argument
        // list throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}
