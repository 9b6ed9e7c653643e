/*
 * Covers the saved-card list of PaymentMethodsActivity. With no card it starts
 * AddPaymentMethodActivity and finishes. With one card put at Stripe for the customer, it shows
 * the last digits, brand and expiry. Choosing the card and pressing Continue stores it as the
 * driver's pay_method, and it can then be removed after a left swipe and a confirmation. swipeLeft
 * builds the touch gesture that slides a SwipeRevealLayout row open.
 */
package com.driver.hire_me.modules.stripeModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.custom.swipereveallayout.SwipeRevealLayout;
import com.driver.hire_me.modules.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import standin.StripeStandIn;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsActivityTest {

    @Test
    public void withoutCardsTheDriverIsSentToAddOne() {
        TestSupport.logIn("1", "5550100", "secret123");
        PaymentMethodsActivity methods = MainMenu.open("Payment methods", PaymentMethodsActivity.class);
        Intent next = TestSupport.nextStarted();
        assertEquals(AddPaymentMethodActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(methods.isFinishing());
    }

    @Test
    public void theDriverChoosesASavedCardAndRemovesItBySwiping() {
        TestSupport.logIn("1", "5550100", "secret123");
        StripeStandIn.answerPaid(true);
        // Puts one card on the customer at Stripe and returns its id, which later must become
        // driver 1's pay_method.
        String card = Payments.cardAtStripe("cus_standin_1");

        // The card is listed; choosing it and Continue make it the driver's payment method.
        PaymentMethodsActivity methods = MainMenu.open("Payment methods", PaymentMethodsActivity.class);
        RecyclerView list = methods.findViewById(R.id.listPaymentMethods);
        TestSupport.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Payment methods", ((TextView) methods.findViewById(R.id.title)).getText().toString());
        assertEquals("****4242", ((TextView) methods.findViewById(R.id.cardLastDigits)).getText().toString());
        assertEquals("visa", ((TextView) methods.findViewById(R.id.cardType)).getText().toString());
        assertEquals("12/2034", ((TextView) methods.findViewById(R.id.cardExpDate)).getText().toString());
        // A listed card starts unchosen; tapping the row's front layout checks its radio button.
        assertFalse(((RadioButton) methods.findViewById(R.id.radio1)).isChecked());
        methods.findViewById(R.id.front_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) methods.findViewById(R.id.radio1)).isChecked());
        methods.findViewById(R.id.btnContinue).performClick();
        // Continue saves the choice and the screen finishes before the store is read.
        TestSupport.idleUntil(methods::isFinishing);
        assertEquals(card, StandInServer.start().store().row("drivers", "1").get("pay_method"));

        // Opened again, the saved card is the chosen one; sliding the row aside shows Remove.
        PaymentMethodsActivity again = MainMenu.open("Payment methods", PaymentMethodsActivity.class);
        RecyclerView list2 = again.findViewById(R.id.listPaymentMethods);
        // The wait also covers the radio button, because the saved pay_method is what marks the
        // card as chosen on reopening.
        TestSupport.idleUntil(() -> list2.getChildCount() == 1 && ((RadioButton) again.findViewById(R.id.radio1)).isChecked());
        SwipeRevealLayout row = again.findViewById(R.id.swipe_layout);
        swipeLeft(row);
        // The row being open proves the gesture slid it far enough to show Remove.
        assertTrue(row.isOpened());
        again.findViewById(R.id.tvDeleteCard).performClick();
        AlertDialog confirm = Payments.shownAlert();
        assertEquals("Do you want to remove this card?", Payments.message(confirm));
        // Confirming removes the card; with none left the screen hands over to adding one.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Removed at Stripe and, as it was the driver's payment method, cleared there; with no card left, on to adding one.
        Intent next = TestSupport.nextStarted();
        assertEquals(AddPaymentMethodActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(again.isFinishing());
        assertEquals("", StandInServer.start().store().row("drivers", "1").get("pay_method"));
    }

    private static void swipeLeft(SwipeRevealLayout row) {
        // The drag runs along the row's vertical middle, starting 10 pixels inside its right edge.
        float y = row.getHeight() / 2f, right = row.getWidth() - 10f;
        long t = SystemClock.uptimeMillis();
        // dispatchTouchEvent is used so the layout's own intercept handling runs; the finger moves
        // 30 then 200 pixels left, 10 ms apart, and lifts there.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, right - 30, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, right - 200, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, right - 200, y, 0));
        // Idling lets the slide animation and any posted work finish before the row's state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
