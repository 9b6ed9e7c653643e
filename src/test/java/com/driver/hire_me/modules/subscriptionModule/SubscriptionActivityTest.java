/*
 * Drives the driver's Subscription screen under Robolectric and checks what each way of renewing
 * leaves behind in the Store of StandInServer and in StripeStandIn. Each test first calls
 * openSubscription, which logs in, starts the server, opens the screen from the menu and keeps the
 * Store for the later row checks. renew then opens the plan dialog, checks a plan and presses a
 * pay button. Results from the Flutterwave and PaymentMethodsActivity screens are handed back to
 * the subscription screen by hand. The final assertions read subscriptions, Subscription
 * transactions and Stripe payment intents to prove what was or was not recorded.
 */
package com.driver.hire_me.modules.subscriptionModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.modules.MainMenu;
import com.driver.hire_me.modules.stripeModule.AddPaymentMethodActivity;
import com.driver.hire_me.modules.stripeModule.PaymentMethodsActivity;
import com.driver.hire_me.modules.stripeModule.Payments;
import com.flutterwave.raveandroid.RavePayActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.StandInServer;
import standin.Store;
import standin.StripeStandIn;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    /**
     * Set only by openSubscription, so every test must call that before the row checks or
     * subscriptionPayments, which read it.
     */
    private Store store;

    /** The logged-in driver opens Subscription from the menu; the categories (with the driver's subscription) are loaded. */
    private SubscriptionActivity openSubscription() {
        TestSupport.logIn("1", "5550100", "secret123");
        // The server starts after the login and before the screen opens, so the categories the
        // screen loads come from it; all later row checks read this store.
        store = StandInServer.start().store();
        SubscriptionActivity screen = MainMenu.open("Subscription", SubscriptionActivity.class);
        // Returns only once the latest dialog has closed, so the categories and the driver's
        // subscription are on screen before any assertion runs.
        TestSupport.idleUntil(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    private static String status(SubscriptionActivity screen) {
        // Reads the subscription status text, for example "No subscription" or "7 days left".
        return ((TextInputLayout) screen.findViewById(R.id.tilSubscription)).getEditText().getText().toString();
    }

    /** Renew now, the plan at this position, and the way to pay (btnPayCard or btnPayRave). */
    private static void renew(SubscriptionActivity screen, int plan, int payButton) {
        screen.findViewById(R.id.tvupgrade).performClick();
        // Idling lets the fragment transaction that shows SubsCriptionDialog run, so requireView
        // below has a view to return.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = null;
        // Keeps the last SubsCriptionDialog among the fragments; if none is found, dialog stays
        // null and the findViewById below throws NullPointerException.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SubsCriptionDialog) dialog = fragment.requireView();
        }
        RadioGroup plans = dialog.findViewById(R.id.rgPlans);
        // Exactly two plans: index 0 is the week at 4.99 and index 1 the month at 18.00, which is
        // how callers choose the plan argument.
        assertEquals(2, plans.getChildCount());
        assertEquals("1 week  $ 4.99", ((RadioButton) plans.getChildAt(0)).getText().toString());
        assertEquals("1 month  $ 18.00", ((RadioButton) plans.getChildAt(1)).getText().toString());
        ((RadioButton) plans.getChildAt(plan)).setChecked(true);
        // A plan is checked before the pay button is pressed; idling then lets the click start the
        // payment screen or, with the wallet chosen, the renewal request.
        dialog.findViewById(payButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidRenewalsLeaveTheDriverUnsubscribed() {
        SubscriptionActivity screen = openSubscription();
        // Driver id 1 shows as the six-digit customer id 000001, padded with leading zeros.
        assertEquals("000001", ((TextInputLayout) screen.findViewById(R.id.tilCustomerId)).getEditText().getText().toString());
        assertEquals("No subscription", status(screen));

        // Flutterwave for the plan chosen: its screen (unpaid) comes back cancelled.
        renew(screen, 1, R.id.btnPayRave);
        Intent rave = TestSupport.nextStarted();
        // The month plan's 18.00 reaches Flutterwave as the string "18.0".
        assertEquals("18.0", rave.getStringExtra("amount"));
        assertEquals("USD", rave.getStringExtra("currency"));
        RavePayActivity raveScreen = Robolectric.buildActivity(RavePayActivity.class, rave).setup().get();
        // The Flutterwave screen is set up with no payment made, and its result code and intent go
        // back to the subscription screen as if it had returned.
        shadowOf(screen).receiveResult(rave, shadowOf(raveScreen).getResultCode(), shadowOf(raveScreen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // Matched exactly, trailing space included.
        assertEquals("CANCELLED ", Payments.message(Payments.shownAlert()));

        // Card: the driver has none, so Payment methods sends them on to add one and returns nothing.
        renew(screen, 0, R.id.btnPayCard);
        Intent chooseCard = TestSupport.nextStarted();
        assertTrue(chooseCard.getBooleanExtra("isFromRide", false));
        // Started by hand from the captured intent; with no saved card it starts
        // AddPaymentMethodActivity and finishes itself.
        PaymentMethodsActivity methods = TestSupport.start(PaymentMethodsActivity.class, chooseCard);
        assertEquals(AddPaymentMethodActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(methods.isFinishing());
        // So the subscription screen receives RESULT_CANCELED with no data, which must leave
        // everything unchanged.
        shadowOf(screen).receiveResult(chooseCard, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("No subscription", status(screen));
        // Neither route may record anything: no subscription row, no Subscription transaction and
        // no payment intent.
        assertTrue(store.rows("subscriptions").isEmpty());
        assertTrue(store.rows("transactions").stream().noneMatch(t -> "Subscription".equals(t.get("trans_type"))));
        assertTrue(StripeStandIn.paymentIntents().isEmpty());
    }

    @Test
    public void aPaidCardRenewalIsRecorded() {
        SubscriptionActivity screen = openSubscription();
        // answerPaid is set before any payment so the charge succeeds; cardAtStripe then attaches
        // the one card the list below expects to find.
        StripeStandIn.answerPaid(true);
        String card = Payments.cardAtStripe("cus_standin_1");

        renew(screen, 0, R.id.btnPayCard);
        Intent chooseCard = TestSupport.nextStarted();
        PaymentMethodsActivity methods = TestSupport.start(PaymentMethodsActivity.class, chooseCard);
        RecyclerView list = methods.findViewById(R.id.listPaymentMethods);
        // Waits for the single attached card to be drawn, then selects it through its front_layout
        // and continues.
        TestSupport.idleUntil(() -> list.getChildCount() == 1);
        methods.findViewById(R.id.front_layout).performClick();
        methods.findViewById(R.id.btnContinue).performClick();
        TestSupport.idleUntil(methods::isFinishing);
        // The finished activity returns the chosen card's id as paymentMethod.
        assertEquals(card, shadowOf(methods).getResultIntent().getStringExtra("paymentMethod"));
        // Robolectric does not pass results between separately built activities, so the result is
        // delivered by hand.
        shadowOf(screen).receiveResult(chooseCard, shadowOf(methods).getResultCode(), shadowOf(methods).getResultIntent());

        // Waits on both the weekly status and exactly one Subscription transaction, since either
        // may land first.
        TestSupport.idleUntil(() -> "7 days left".equals(status(screen)) && subscriptionPayments().size() == 1);
        assertEquals("Thank you for subscribing!", ShadowToast.getTextOfLatestToast());
        List<JsonObject> intents = StripeStandIn.paymentIntents();
        assertEquals(1, intents.size());
        // The intent amount is in cents: 4.99 becomes 499.
        assertEquals(499, intents.get(0).get("amount").getAsInt());
        assertEquals(card, intents.get(0).get("payment_method").getAsString());
        Map<String, String> subscription = store.rows("subscriptions").get(0);
        assertEquals("1", subscription.get("category_id"));
        assertEquals("7", subscription.get("days"));
        assertEquals("4.99", subscription.get("amount"));
        Map<String, String> payment = subscriptionPayments().get(0);
        assertEquals("4.99", payment.get("card_amt"));
        assertEquals("0.00", payment.get("wallet_amt"));
        // The whole fee is on the card and none on the wallet; ref_id ties the transaction to the
        // subscription row.
        assertEquals(subscription.get("subscription_id"), payment.get("ref_id"));
    }

    @Test
    public void theWalletPaysWhenTheDriverChoosesItAndItIsEnough() {
        SubscriptionActivity screen = openSubscription();
        View useWallet = screen.findViewById(R.id.cbAdjustWallet);
        assertEquals(View.VISIBLE, useWallet.getVisibility());
        // The checkbox label starts with the wallet balance of 50.00; clicking it chooses the
        // wallet for the renewal.
        assertTrue(((TextView) useWallet).getText().toString().startsWith("$ 50.00"));
        useWallet.performClick();

        renew(screen, 1, R.id.btnPayCard);
        // The 18.00 month plan taken from 50.00 leaves 32.00; the label is waited on as well
        // because it shows the new balance.
        TestSupport.idleUntil(() -> "30 days left".equals(status(screen)) && ((TextView) useWallet).getText().toString().startsWith("$ 32.00"));
        // With the wallet chosen and large enough, no payment screen starts and no payment intent
        // is made.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(StripeStandIn.paymentIntents().isEmpty());
        assertEquals("32.00", store.row("drivers", "1").get("d_wallet"));
        assertEquals("18.00", subscriptionPayments().get(0).get("wallet_amt"));
    }

    private List<Map<String, String>> subscriptionPayments() {
        // Only rows of trans_type Subscription; trip and other transactions are left out.
        return store.rows("transactions").stream().filter(t -> "Subscription".equals(t.get("trans_type"))).toList();
    }
}
