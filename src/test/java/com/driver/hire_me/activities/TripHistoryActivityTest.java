/*
 * Robolectric tests of the driver's trip screens against StandInServer's store. Each test seeds
 * trips for driver 1, starts TripHistoryActivity, TripDetailsActivity or RatingActivity, and waits
 * with TestSupport.idleUntil for the async backend answers to reach the views. They check the
 * history order and paging, the empty and refused-list cases, and the details dialog. They also
 * check the fare-details screen it opens, the passenger dialog, and the driver's rating.
 */
package com.driver.hire_me.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.utils.Localizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;
import standin.Store;

/** The driver's past trips, one trip's details and fare breakdown, and the driver's own rating. */
@RunWith(RobolectricTestRunner.class)
public class TripHistoryActivityTest {

    /**
     * Set in setUp after driver 1 logs in, so every trip a test adds belongs to the signed-in
     * driver.
     */
    private Store store;

    @Before
    public void setUp() {
        TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
    }

    /**
     * Adds a finished trip for driver 1 with fixed places and fare figures, and returns the id the
     * store gave it. The row can then be opened or changed later.
     */
    private String pastTrip(String status, String date) {
        // Copied into a HashMap because Map.of is immutable and the base fare is put in
        // afterwards.
        Map<String, String> trip = new HashMap<>(Map.of("driver_id", "1", "trip_status", status, "trip_date", date,
                "trip_from_loc", "5th Avenue 1", "trip_to_loc", "Wall Street 9", "trip_distance", "5.00", "trip_pay_amount", "10.63",
                "trip_tax_amt", "0.51", "trip_driver_commision", "1.06"));
        trip.put("trip_base_fare", "3.00");
        return store.addTrip(trip);
    }

    @Test
    public void pastTripsNewestFirstThenOneTripAndItsFare() {
        // Two past trips on consecutive days and one running trip. The list must hold only the two
        // past ones, newest first.
        pastTrip("completed", "2024-05-01 09:00:00");
        pastTrip("p_cancel_pickup", "2024-05-02 09:00:00");
        store.addTrip(Map.of("driver_id", "1", "trip_status", "begin"));   // running: not history
        TripHistoryActivity activity = TestSupport.start(TripHistoryActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.lv_trip_history);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        // Row 0 is the 2 May cancelled trip, shown with the localized "cancelled" label rather
        // than the raw status.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Localizer.getLocalizerString("k_r8_s10_cancelled"), ((TextView) row.findViewById(R.id.tripStatus)).getText().toString());
        assertEquals("5th Avenue 1", ((TextView) row.findViewById(R.id.pickup_location)).getText().toString());

        // Row 1 is the completed trip; its button opens the details dialog rather than a new
        // screen.
        list.getAdapter().getView(1, null, list).findViewById(R.id.revi).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rita Rider", ((TextView) dialog.findViewById(R.id.user_name)).getText().toString());
        // Amounts get a "$ " prefix and distance a " km" suffix around the stored strings "10.63"
        // and "5.00".
        assertEquals("$ 10.63", ((TextView) dialog.findViewById(R.id.total_amount)).getText().toString());
        assertEquals("5.00 km", ((TextView) dialog.findViewById(R.id.distance)).getText().toString());
        dialog.findViewById(R.id.ivFareDetails).performClick();
        // Robolectric records but does not launch started activities, so the fare intent is taken
        // and started by hand.
        Intent fare = shadowOf(activity).getNextStartedActivity();
        FareDetailsActivity details = TestSupport.start(FareDetailsActivity.class, fare);
        assertEquals("$ 3.00", ((TextView) details.findViewById(R.id.tv_fare_base)).getText().toString());
        assertEquals("$ 0.51", ((TextView) details.findViewById(R.id.tv_fare_tax)).getText().toString());
        assertEquals("$ 10.63", ((TextView) details.findViewById(R.id.tv_fare_total)).getText().toString());
        assertEquals("$ 1.06", ((TextView) details.findViewById(R.id.tv_fare_commission)).getText().toString());
        // The seeded trip sets no payment field, and the screen shows the localized cash label.
        assertEquals(Localizer.getLocalizerString("k_r39_s9_cash"), ((TextView) details.findViewById(R.id.tv_fare_pay_mode)).getText().toString());
    }

    @Test
    public void noPastTripsOrARefusedListShowNoRows() {
        TripHistoryActivity empty = TestSupport.start(TripHistoryActivity.class, new Intent());
        TextView none = empty.findViewById(R.id.tv_history_empty);
        // With no trips the list stays empty and the empty-state text is shown instead.
        TestSupport.idleUntil(() -> none.getVisibility() == View.VISIBLE);

        // Changing the driver's key on the backend makes the key the app holds stale, so the next
        // history request is refused.
        store.update("drivers", "1", Map.of("api_key", "signed-in-elsewhere"));
        // Cleared so a toast from the first screen cannot satisfy the wait below.
        ShadowToast.reset();
        TestSupport.start(TripHistoryActivity.class, new Intent());
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid api key", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tripDetailsAfterARiderCancelAreReadFromTheBackend() {
        String id = pastTrip("paid_cancel", "2024-05-03 09:00:00");
        // With "isFromRiderCancel" the screen gets only a trip id and must load the trip from the
        // backend; its name stays empty until that answer arrives.
        Intent intent = new Intent().putExtra("isFromRiderCancel", true).putExtra("tripId", id);
        TripDetailsActivity activity = TestSupport.start(TripDetailsActivity.class, intent);
        TextView name = activity.findViewById(R.id.user_name);
        TestSupport.idleUntil(() -> name.getText().length() > 0);
        assertEquals("Rita Rider", name.getText().toString());
        assertEquals("Wall Street 9", ((TextView) activity.findViewById(R.id.detaildrop1)).getText().toString());
        activity.findViewById(R.id.ivFareDetails).performClick();
        assertEquals(FareDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDriverSeesTheirOwnRating() {
        RatingActivity activity = TestSupport.start(RatingActivity.class, new Intent());
        // Rating 4.8 and count 25 are driver 1's stored figures; the count is shown with a leading
        // space.
        assertEquals(4.8f, ((RatingBar) activity.findViewById(R.id.ratingBar1)).getRating(), 0.01f);
        assertEquals(" 25", ((TextView) activity.findViewById(R.id.rating_count)).getText().toString());
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHistoryPagesOnPastTwoFullPages() {
        // 21 trips: two full pages of 10 and a last page of one.
        for (int day = 1; day <= 21; day++) pastTrip("completed", String.format("2024-05-%02d 09:00:00", day));
        TripHistoryActivity activity = TestSupport.start(TripHistoryActivity.class, new Intent());
        ListView list = activity.findViewById(R.id.lv_trip_history);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 10);
        // Selecting the last loaded row counts as reaching the end and asks for the next page.
        // Counts go 10, 20, 21.
        list.setSelection(9);   // scrolled to the end: the next page
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 20);
        list.setSelection(19);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 21);
    }

    @Test
    public void aTripWithMembersButNoCustomerDetailsShowsAnEmptyPassengerDialog() {
        String id = pastTrip("completed", "2024-05-01 09:00:00");
        // One member in "trip_members", but the trip holds no customer details for it.
        store.update("trips", id, Map.of("trip_members", "[{\"id\":\"1\",\"name\":\"Ann\"}]"));
        TripHistoryActivity history = TestSupport.start(TripHistoryActivity.class, new Intent());
        ListView list = history.findViewById(R.id.lv_trip_history);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.revi).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.passenger_details).performClick();
        // The passenger dialog still opens, with an empty name instead of failing.
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passengerName)).getText().toString());

        // The same trip through the backend-loaded details screen gives the same empty passenger
        // name.
        Intent intent = new Intent().putExtra("isFromRiderCancel", true).putExtra("tripId", id);
        TripDetailsActivity details = TestSupport.start(TripDetailsActivity.class, intent);
        TextView name = details.findViewById(R.id.user_name);
        TestSupport.idleUntil(() -> name.getText().length() > 0);
        details.findViewById(R.id.passenger_details).performClick();
        assertEquals("", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.passengerName)).getText().toString());
    }
}
