/*
 * Tests the payout screen for a driver whose wallet holds 50.00. One test requests 20 and checks
 * the toast, the recent-payout panel, the locked amount field and the single row stored in the
 * backend. It then reopens the screen to see the request reloaded and a second one refused. The
 * other test checks that an empty amount and one just over the balance are refused with nothing
 * stored. open() waits for the screen's progress dialog to close before returning, and payout()
 * types an amount and taps the button.
 */
package com.driver.hire_me.modules.payoutModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.modules.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PayoutActivityTest {

    @Test
    public void theDriverAsksForAPayoutWithinTheWalletBalance() {
        TestSupport.logIn("1", "5550100", "secret123");   // wallet 50.00
        PayoutActivity screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.layoutRecentPayout).getVisibility());
        // Compared through the app's own formatter, so the assertion does not depend on the
        // currency unit or number format.
        assertEquals(TestSupport.controller().formatAmountWithCurrencyUnit("50.00"), text(screen, R.id.wallet_balance));

        payout(screen, "20");
        // The request completes asynchronously; the toast marks that its answer was handled, so
        // the view checks after it see the updated screen.
        TestSupport.idleUntil(() -> "Payout request sent".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutRecentPayout).getVisibility());
        assertEquals("request", text(screen, R.id.tvStatus));
        assertEquals(TestSupport.controller().formatAmountWithCurrencyUnit("20.00"), text(screen, R.id.tvAmount));
        // A pending request locks the amount field against new input.
        assertFalse(screen.findViewById(R.id.etPayoutAmount).isEnabled());
        List<Map<String, String>> payouts = StandInServer.start().store().rows("payouts");
        assertEquals(1, payouts.size());
        // The stored amount has two decimals although 20 was typed.
        assertEquals("20.00", payouts.get(0).get("amount"));

        // The request is kept: opened again, the screen shows it and refuses a second one.
        PayoutActivity again = open();
        // The reopened screen loads the last request itself, so the panel's visibility is awaited
        // rather than read at once.
        TestSupport.idleUntil(() -> again.findViewById(R.id.layoutRecentPayout).getVisibility() == View.VISIBLE);
        assertEquals("request", text(again, R.id.tvStatus));
        again.findViewById(R.id.btnPayout).performClick();
        assertEquals("You already have a payout request waiting for approval", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyAmountOrOneOverTheBalanceIsRefused() {
        TestSupport.logIn("1", "5550100", "secret123");
        PayoutActivity screen = open();
        payout(screen, "");
        assertEquals("Please enter an amount", ShadowToast.getTextOfLatestToast());
        // One cent above the 50.00 balance, the smallest amount that must be refused.
        payout(screen, "50.01");
        assertEquals("You do not have enough balance in your wallet", ShadowToast.getTextOfLatestToast());
        // Both refusals happen before any request reaches the backend, so the payouts table stays
        // empty.
        assertTrue(StandInServer.start().store().rows("payouts").isEmpty());
    }

    private static PayoutActivity open() {
        PayoutActivity screen = MainMenu.open("Payout", PayoutActivity.class);
        // The last payout request has come when the progress dialog is gone.
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static void payout(PayoutActivity screen, String amount) {
        ((EditText) screen.findViewById(R.id.etPayoutAmount)).setText(amount);
        screen.findViewById(R.id.btnPayout).performClick();
    }

    private static String text(PayoutActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
