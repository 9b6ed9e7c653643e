/*
 * Covers adding a card in the Stripe module. With no saved card, opening Payment methods finishes
 * that screen and starts AddPaymentMethodActivity, which openAddCard then launches with the same
 * intent. typeCard fills the number, expiry and CVC fields inside the CardInputWidget, found by
 * their tags. One test checks that an incomplete card is refused on the screen and that a declined
 * card shows Stripe's message. The other has StripeStandIn answer as paid, then checks the card is
 * saved as the driver's pay_method in the store and in the controller and is listed afterwards.
 */
package com.driver.hire_me.modules.stripeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.modules.MainMenu;
import com.stripe.android.view.CardInputWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.StripeStandIn;

@RunWith(RobolectricTestRunner.class)
public class AddPaymentMethodActivityTest {

    /** The driver has no card yet: Payment methods sends them on to adding one. */
    private AddPaymentMethodActivity openAddCard() {
        TestSupport.logIn("1", "5550100", "secret123");
        PaymentMethodsActivity methods = MainMenu.open("Payment methods", PaymentMethodsActivity.class);
        Intent next = TestSupport.nextStarted();
        // Payment methods closes itself when handing over to the add screen.
        assertTrue(methods.isFinishing());
        assertEquals(AddPaymentMethodActivity.class.getName(), next.getComponent().getClassName());
        // The add screen is started with the very intent that was requested, so any extras it
        // carries come along.
        return TestSupport.start(AddPaymentMethodActivity.class, next);
    }

    private static void typeCard(AddPaymentMethodActivity screen, String number, String expiry, String cvc) {
        CardInputWidget card = screen.findViewById(R.id.cardInputWidget);
        ((EditText) card.findViewWithTag("card_number")).setText(number);
        ((EditText) card.findViewWithTag("expiry_date")).setText(expiry);
        ((EditText) card.findViewWithTag("cvc")).setText(cvc);
    }

    @Test
    public void anIncompleteCardIsRefusedAndADeclinedOneShowsStripesMessage() {
        AddPaymentMethodActivity screen = openAddCard();
        assertEquals("Add payment method", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layoutTestCard).getVisibility());
        assertEquals("Card number: 4242 4242 4242 4242", ((TextView) screen.findViewById(R.id.tvTestCardLabel)).getText().toString());

        // No expiry: refused on the screen, nothing is sent.
        typeCard(screen, "4242 4242 4242 4242", "", "123");
        screen.findViewById(R.id.btnAdd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText expiry = ((CardInputWidget) screen.findViewById(R.id.cardInputWidget)).findViewWithTag("expiry_date");
        // The expiry field turns red, and no alert means no server reply was ever shown.
        assertEquals(Color.RED, expiry.getCurrentTextColor());
        assertNull(Payments.shownAlert());

        // A whole card: Stripe (unpaid) declines it and the driver sees why.
        typeCard(screen, "4242 4242 4242 4242", "12/34", "123");
        screen.findViewById(R.id.btnAdd).performClick();
        TestSupport.idleUntil(() -> Payments.shownAlert() != null);
        assertEquals("Your card was declined.", Payments.message(Payments.shownAlert()));
        // A declined card leaves driver 1's pay_method empty in the store.
        assertEquals("", StandInServer.start().store().row("drivers", "1").get("pay_method"));
    }

    @Test
    public void aPaidCardIsAttachedAndBecomesTheDriversPaymentMethod() {
        AddPaymentMethodActivity screen = openAddCard();
        // Set before the card is sent, so the attach is answered as paid.
        StripeStandIn.answerPaid(true);
        typeCard(screen, "4242424242424242", "12/34", "123");
        screen.findViewById(R.id.btnAdd).performClick();
        // Waits for both the success alert and the store update before reading either.
        TestSupport.idleUntil(() -> Payments.shownAlert() != null
                && !StandInServer.start().store().row("drivers", "1").get("pay_method").isEmpty());
        AlertDialog done = Payments.shownAlert();
        assertEquals("Payment method added successfully", Payments.message(done));

        String payMethod = StandInServer.start().store().row("drivers", "1").get("pay_method");
        // Stripe payment method ids start with pm_, and the same id is now on the logged driver.
        assertTrue(payMethod.startsWith("pm_"));
        assertEquals(payMethod, TestSupport.controller().getLoggedDriver().getPay_method());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the success alert finishes the add screen.
        assertTrue(screen.isFinishing());

        // The card is the driver's at Stripe: Payment methods lists it.
        PaymentMethodsActivity methods = MainMenu.open("Payment methods", PaymentMethodsActivity.class);
        // The explicit type argument lets the lambda call getChildCount on the result of
        // findViewById.
        TestSupport.idleUntil(() -> methods.<androidx.recyclerview.widget.RecyclerView>findViewById(R.id.listPaymentMethods).getChildCount() == 1);
        assertNotNull(methods.findViewById(R.id.cardLastDigits));
        assertEquals("****4242", ((TextView) methods.findViewById(R.id.cardLastDigits)).getText().toString());
    }
}
