/*
 * Seeds the backend with four trips for a logged-in driver, opens My earnings from the side menu
 * and checks the day and month totals. Only the two trips dated now with status "completed" and
 * "paid" count, 12.50 + 7.50 = 20.00. The cancelled trip and the one 40 days old are left out, so
 * both counts read 2 and both sums read 20.00.
 */
package com.driver.hire_me.modules;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class MyEarningActvityTest {

    @Test
    public void theDriverSeesTodaysAndThisMonthsCompletedTripsAndPay() {
        TestSupport.logIn("1", "5550100", "secret123");
        Store store = StandInServer.start().store();
        // Times are written in GMT as yyyy-MM-dd HH:mm:ss. Forty days back is always outside the
        // current month, since no month is that long.
        String now = gmt(new Date()), longAgo = gmt(new Date(System.currentTimeMillis() - 40L * 86_400_000L));
        trip(store, "completed", "12.50", now);
        trip(store, "paid", "7.50", now);
        trip(store, "cancel", "9.00", now);
        trip(store, "completed", "30.00", longAgo);

        MyEarningActvity screen = MainMenu.open("My earnings", MyEarningActvity.class);
        // The screen fills its numbers after the backend answers, so the daily count is awaited
        // before the other fields are read.
        TestSupport.idleUntil(() -> text(screen, R.id.totalDailyTripVal).equals("2"));
        assertEquals("2", text(screen, R.id.totalMonthTripVal));
        // Amounts are compared through formatAmountWithCurrencyUnit, so the expected text carries
        // the same currency unit the screen shows.
        assertEquals(TestSupport.controller().formatAmountWithCurrencyUnit("20.00"), text(screen, R.id.totalDailyAMTVal));
        assertEquals(TestSupport.controller().formatAmountWithCurrencyUnit("20.00"), text(screen, R.id.totalMonthAMTVal));
        assertEquals("Today's earnings", text(screen, R.id.DailyEarnTV));
    }

    private static void trip(Store store, String status, String pay, String dropTime) {
        // trip_date and trip_drop_time get the same value, so the cases hold whichever field the
        // screen filters on.
        store.addTrip(Map.of("driver_id", "1", "trip_status", status, "trip_pay_amount", pay, "trip_date", dropTime, "trip_drop_time", dropTime));
    }

    private static String gmt(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(date);
    }

    private static String text(MyEarningActvity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
