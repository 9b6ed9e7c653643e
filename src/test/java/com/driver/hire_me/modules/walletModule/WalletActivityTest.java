/*
 * Checks the driver's wallet history. The backend is seeded with a completed card trip and a
 * wallet-paid subscription through the app's own API calls, then Wallet is opened from the menu
 * and its rows, the entry details screen and the trip dialog with its fare and passenger boxes are
 * checked. Amounts are compared through the controller's currency formatter, so the expected text
 * carries the same unit the app adds.
 */
package com.driver.hire_me.modules.walletModule;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.modules.MainMenu;
import com.driver.hire_me.activities.FareDetailsActivity;
import com.driver.hire_me.model.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

    @Test
    public void theDriverSeesTheWalletHistoryAndOpensAnEntryAndATrip() {
        Driver driver = TestSupport.logIn("1", "5550100", "secret123");
        // Every post needs the driver's api_key and driver_id; with copies this base and adds each
        // call's own pairs.
        Map<String, String> key = Map.of("api_key", driver.getApiKey(), "driver_id", "1");
        // A card trip completed (the backend credits its pay less 10% commission), then a subscription paid from the wallet.
        String tripId = StandInServer.start().store().addTrip(Map.of("driver_id", "1", "trip_status", "begin", "trip_pay_mode", "Card",
                "trip_pay_amount", "20.00", "trip_from_loc", "Pier 1", "trip_to_loc", "Main St",
                "trip_members", "[{\"id\":\"1\",\"name\":\"Ann\",\"surname\":\"Lee\"}]"));
        // Completing the trip makes the backend credit 20.00 less 10%, so the trip row shows 2.00
        // commission.
        TestSupport.post("tripapi/updatetrip", with(key, "trip_id", tripId, "trip_status", "completed"));
        // The wallet pays all of the 5 and the card 0.
        TestSupport.post("transactionapi/addtranswithouttrip", with(key, "total_amt", "5", "driver_wallet_amt", "5", "driver_card_amt", "0",
                "trans_type", "Subscription", "trans_description", "Subscription"));

        WalletActivity screen = MainMenu.open("Wallet", WalletActivity.class);
        ListView list = screen.findViewById(R.id.lvWallet);
        // Waits until both entries are laid out; rows counts only children whose id is walletRoot.
        TestSupport.idleUntil(() -> rows(list).size() == 2);
        View subscription = rows(list).get(0), trip = rows(list).get(1);   // newest first
        // The subscription's 5.00 is shown as a fee.
        assertEquals("Fee: " + TestSupport.controller().formatAmountWithCurrencyUnit("5.00"), text(subscription, R.id.pay_amount));
        assertEquals("Commission: " + TestSupport.controller().formatAmountWithCurrencyUnit("2.00"), text(trip, R.id.comm_amt));
        // The description is built from the trip id the store returned.
        assertEquals("Trip #" + tripId, text(trip, R.id.trans_desc));

        subscription.performClick();
        Intent details = TestSupport.nextStarted();
        // Started by hand from the intent the row tap produced.
        WalletDetails entry = TestSupport.start(WalletDetails.class, details);
        assertEquals("Money added", ((TextView) entry.findViewById(R.id.paid_text)).getText().toString());
        assertEquals(TestSupport.controller().formatAmountWithCurrencyUnit("5.00"), ((TextView) entry.findViewById(R.id.amt)).getText().toString());

        trip.performClick();
        // Waits until the latest dialog is the trip dialog, found by its fare-details icon.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.ivFareDetails) != null);
        Dialog tripDialog = ShadowDialog.getLatestDialog();
        assertEquals("Pier 1", ((TextView) tripDialog.findViewById(R.id.detailpickup1)).getText().toString());
        tripDialog.findViewById(R.id.ivFareDetails).performClick();
        // Only the intent is checked; FareDetailsActivity is not started.
        Intent fare = TestSupport.nextStarted();
        assertEquals(FareDetailsActivity.class.getName(), fare.getComponent().getClassName());

        // The trip has passengers but no customer details: the passenger box opens with its fields empty.
        tripDialog.findViewById(R.id.passenger_details).performClick();
        Dialog passenger = ShadowDialog.getLatestDialog();
        assertEquals("", ((TextView) passenger.findViewById(R.id.passengerName)).getText().toString());
    }

    private static Map<String, String> with(Map<String, String> base, String... more) {
        Map<String, String> m = new HashMap<>(base);
        // Pairs come key then value; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and the base map is copied so key stays the same across calls.
        for (int i = 0; i < more.length; i += 2) m.put(more[i], more[i + 1]);
        return m;
    }

    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only entries the ListView has laid out as children are seen.
            if (list.getChildAt(i).getId() == R.id.walletRoot) rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
