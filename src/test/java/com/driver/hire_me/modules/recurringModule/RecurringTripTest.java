/*
 * Tests the recurring trip offer screens against the backend store. setUp logs driver 1 in as
 * available at a fixed location. It stores a series on days 1, 3 and 5 with two trips, the offer
 * and a later one, each carrying the same two passengers. A test opens the offer either from the
 * main screen's request list or directly with a TripModel fetched from the backend. The tests then
 * assign the series, reject it, hit a trip another driver has taken, and open the passenger list
 * and one passenger's read-only form. tearDown closes the main activity only when a test built it.
 */
package com.driver.hire_me.modules.recurringModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.fragments.RequestFragment;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.webservice.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import standin.StandInServer;
import standin.Store;

/** A recurring trip offer from the request list: its details, its passengers, and assigning or rejecting it. */
@RunWith(RobolectricTestRunner.class)
public class RecurringTripTest {

    private Store store;
    private Driver driver;
    /**
     * Ids the store returned for the series and its two trips, plus the birth date of the
     * 30-year-old passenger, computed at run time.
     */
    private String series, offer, laterTrip, bornThirtyYearsAgo;
    /**
     * Set only when a test opens the offer from the request list, so tearDown checks it for null.
     */
    private ActivityController<SlideMainActivity> main;

    @Before
    public void setUp() {
        driver = TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
        // Availability is set on the local driver, the app's logged driver and the backend row, so
        // the app and the backend agree the driver is available.
        driver.setD_is_available("1");
        TestSupport.controller().setLoggedDriver(driver);
        store.update("drivers", "1", Map.of("d_is_available", "1"));
        // Places the driver at a fixed point close to the trips' pickup coordinates.
        TestSupport.controller().pref.setlocation("40.7130", "-74.0050", "0");

        Calendar born = Calendar.getInstance();
        // The birth date is ten days before today's date thirty years ago. The 30th birthday
        // therefore fell ten days back, and the age reads 30 on any run day, never 29 or 31.
        born.add(Calendar.DAY_OF_YEAR, -10);
        born.add(Calendar.YEAR, -30);
        // Locale.US keeps the yyyy-MM-dd digits ASCII, matching the date text the passenger form
        // shows back.
        bornThirtyYearsAgo = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(born.getTime());
        // no_of_days 1,3,5 are the series' weekdays; the day markers at those indexes are expected
        // to be selected.
        series = store.add("recurring_trips", Map.of("no_of_days", "1,3,5", "user_id", "1", "trip_time", "08:30",
                "start_date", "2030-01-07", "end_date", "2030-02-01"));
        // The first trip of the series is the offer; the later one on the 9th must be assigned
        // along with it.
        offer = recurringTrip("2030-01-07 08:30:00");
        laterTrip = recurringTrip("2030-01-09 08:30:00");
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Runs the rest of the lifecycle so the main activity does not outlive the test.
            main.pause().stop().destroy();
        }
    }

    private String recurringTrip(String date) {
        // Map.of takes at most ten pairs, so the fields are split over two maps and merged into a
        // mutable HashMap.
        Map<String, String> t = new HashMap<>(Map.of("trip_type", "recurring", "is_ride_later", "1", "recurring_trip_id", series,
                "trip_date", date, "trip_end_date", "2030-02-01 08:30:00", "trip_from_loc", "5th Avenue 1", "trip_to_loc", "School Lane 3",
                "trip_add_details", "Two children"));
        t.putAll(Map.of("trip_scheduled_pick_lat", "40.7140", "trip_scheduled_pick_lng", "-74.0020",
                "trip_scheduled_drop_lat", "40.7060", "trip_scheduled_drop_lng", "-74.0090",
                "trip_members", "[{\"id\":\"1\",\"name\":\"Ann\",\"surname\":\"Lee\",\"gender\":\"Female\",\"date_birth\":\"" + bornThirtyYearsAgo
                        + "\",\"special_requirement\":\"Wheelchair\"},{\"id\":\"2\",\"name\":\"Bo\",\"surname\":\"Lee\",\"gender\":\"Male\","
                        + "\"date_birth\":\"2015-01-01\",\"special_requirement\":\"\"}]"));
        return store.addTrip(t);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The main screen's own request list (its first tab). */
    private ListView mainRequestList() {
        // Searches the main screen's attached fragments for RequestFragment, whose view holds the
        // list; the test fails if none is attached.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof RequestFragment) {
                return f.getView().findViewById(R.id.req_listView);
            }
        }
        throw new AssertionError("no request list");
    }

    /** The offer as the main screen's request list opens it (the row's "ride details" button). */
    private ViewRecurringTripActivity openOfferFromTheRequestList() {
        main = Robolectric.buildActivity(SlideMainActivity.class).setup();
        ListView list = mainRequestList();
        // Waits until the adapter holds both trips of the series before building a row.
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Builds row 0 straight from the adapter rather than reading a laid-out child.
        View row = list.getAdapter().getView(0, null, list);
        // request_accept is the row's ride-details button here; the assertion below expects it to
        // start ViewRecurringTripActivity.
        row.findViewById(R.id.request_accept).performClick();
        Intent intent = TestSupport.nextStarted();
        assertEquals(ViewRecurringTripActivity.class.getName(), intent.getComponent().getClassName());
        return TestSupport.start(ViewRecurringTripActivity.class, intent);
    }

    /** The offer as the host hands it over (extra "tripModel"), read from the backend. */
    private ViewRecurringTripActivity openOffer(String tripId) {
        TripModel model = new TripModel();
        // Parses the trip with the app's own parser so the extra has the shape the host would
        // pass; the assertion fails if parsing returns false.
        assertTrue(TripModel.parseJsonWithTripModel(TestSupport.post("tripapi/gettrips",
                Map.of("api_key", driver.getApiKey(), "trip_id", tripId)), model));
        return TestSupport.start(ViewRecurringTripActivity.class, new Intent().putExtra("tripModel", model));
    }

    private static boolean dayChosen(RecyclerView days, int index) {
        // Binds a fresh holder for the given index instead of reading a laid-out child, so any of
        // the seven days can be checked.
        RecyclerView.ViewHolder holder = days.getAdapter().createViewHolder(days, 0);
        days.getAdapter().bindViewHolder(holder, index);
        // A day counts as chosen when its marker background was created from circle_image_theme.
        return shadowOf(holder.itemView.findViewById(R.id.ivSelected).getBackground()).getCreatedFromResId() == R.drawable.circle_image_theme;
    }

    @Test
    public void theDriverReadsARecurringOfferAndAssignsTheWholeSeriesToThemself() {
        ViewRecurringTripActivity activity = openOfferFromTheRequestList();
        assertEquals("Rita Rider", text(activity.getWindow().getDecorView(), R.id.tvDriverName));
        assertEquals("5th Avenue 1", text(activity.getWindow().getDecorView(), R.id.etPickupAddress));
        assertEquals("School Lane 3", text(activity.getWindow().getDecorView(), R.id.etDropAddress));
        assertEquals("Recurring trip ID: " + series, text(activity.getWindow().getDecorView(), R.id.tvTripId));
        assertEquals("Passengers: 2", text(activity.getWindow().getDecorView(), R.id.tvPassengers));
        assertEquals("Mini", text(activity.getWindow().getDecorView(), R.id.tvCategory));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.tvEstFare).endsWith(" - per scheduled day"));
        assertEquals("Two children", text(activity.getWindow().getDecorView(), R.id.etAddDetails));
        RecyclerView days = activity.findViewById(R.id.rvWeekDays);
        assertEquals(7, days.getAdapter().getItemCount());
        // Indexes 1, 3 and 5 match no_of_days, and 0, 2 and 6 must not be chosen; index 4 is not
        // checked.
        assertTrue(dayChosen(days, 1) && dayChosen(days, 3) && dayChosen(days, 5));
        assertFalse(dayChosen(days, 0) || dayChosen(days, 2) || dayChosen(days, 6));

        activity.findViewById(R.id.btnContinue).performClick();
        // Assigning finishes the screen and sends a push to the rider; both are awaited because
        // the request is asynchronous.
        TestSupport.idleUntil(() -> activity.isFinishing() && !store.pushes().isEmpty());
        // Both trips of the series must be assigned, not only the offer that was opened.
        for (String id : new String[]{offer, laterTrip}) {
            assertEquals("1", store.trip(id).get("driver_id"));
            assertEquals("assigned", store.trip(id).get("trip_status"));
        }
        assertEquals("1", store.row("recurring_trips", series).get("driver_id"));
        Map<String, String> push = store.pushes().get(0);
        assertEquals(Constants.Message.AASSIGNED, push.get("message"));
        assertEquals(offer, push.get("trip_id"));
        assertEquals("standin-rider-token-1", push.get("android"));
    }

    @Test
    public void theDriverRejectsAnOfferAndAFailedRejectOrAssignKeepsItOpen() {
        ViewRecurringTripActivity activity = openOffer(offer);
        activity.findViewById(R.id.btnReject).performClick();
        TestSupport.idleUntil(activity::isFinishing);
        // A rejection is stored as a row naming the trip with status reject.
        assertEquals(offer, store.rows("rejections").get(0).get("trip_id"));
        assertEquals("reject", store.rows("rejections").get(0).get("status"));

        ViewRecurringTripActivity taken = openOffer(laterTrip);
        store.update("trips", laterTrip, Map.of("driver_id", "2", "trip_status", "assigned"));   // another driver was faster
        // Cleared so the wait below reacts only to the toast this reject produces.
        ShadowToast.reset();
        taken.findViewById(R.id.btnReject).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // Rejecting a trip already assigned to another driver fails, and the screen reports it
        // with this message.
        assertEquals("Could not connect. Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        taken.findViewById(R.id.btnContinue).performClick();
        // The dialog shown while the assign request runs; its closing marks that the answer
        // arrived.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.idleUntil(() -> !progress.isShowing());
        // A failed assign leaves the screen open and the trip with the other driver, and no push
        // is sent.
        assertFalse(taken.isFinishing());
        assertEquals("2", store.trip(laterTrip).get("driver_id"));
        assertTrue(store.pushes().isEmpty());

        // Without a tripModel extra the screen finishes at once.
        assertTrue(TestSupport.start(ViewRecurringTripActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void theOffersPassengersAreListedAndOneIsShownReadOnly() {
        ViewRecurringTripActivity offerScreen = openOffer(offer);
        offerScreen.findViewById(R.id.tvPassengers).performClick();
        // Tapping the passenger count starts PassengersActivity, read here from the offer screen's
        // shadow.
        Intent intent = shadowOf(offerScreen).getNextStartedActivity();
        PassengersActivity list = TestSupport.start(PassengersActivity.class, intent);
        assertEquals("Passengers", text(list.getWindow().getDecorView(), R.id.textView14));
        RecyclerView rows = list.findViewById(R.id.rvPassengers);
        assertEquals(2, rows.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(first, 0);
        // Name and surname, then gender and age in years; 30 follows from the birth date set in
        // setUp.
        assertEquals("Ann Lee (Female/30)", text(first.itemView, R.id.tvPsngrName));
        // The selection checkbox is hidden on this read-only list.
        assertEquals(View.GONE, first.itemView.findViewById(R.id.cbSelectPsngr).getVisibility());

        first.itemView.findViewById(R.id.parentLayout).performClick();
        AddPassengerActivity one = TestSupport.start(AddPassengerActivity.class, shadowOf(list).getNextStartedActivity());
        EditText firstName = one.findViewById(R.id.etFirstName);
        assertEquals("Ann", firstName.getText().toString());
        assertEquals("Lee", ((EditText) one.findViewById(R.id.etLastName)).getText().toString());
        assertEquals(bornThirtyYearsAgo, text(one.getWindow().getDecorView(), R.id.tvDOB));
        assertEquals("Wheelchair", ((EditText) one.findViewById(R.id.etSpecialRequirement)).getText().toString());
        Spinner gender = one.findViewById(R.id.spGender);
        assertEquals("Female", gender.getSelectedItem().toString());
        // The fields are disabled, so the passenger cannot be edited from here.
        assertFalse(firstName.isEnabled() || gender.isEnabled());
        one.findViewById(R.id.cancel).performClick();
        assertTrue(one.isFinishing());
    }

    @Test
    public void withoutPassengerDataTheScreensShowNothing() {
        // With no extras the list has no rows, and the form opens empty and disabled instead of
        // failing.
        PassengersActivity list = TestSupport.start(PassengersActivity.class, new Intent());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.rvPassengers)).getAdapter().getItemCount());
        AddPassengerActivity one = TestSupport.start(AddPassengerActivity.class, new Intent());
        assertEquals("", ((EditText) one.findViewById(R.id.etFirstName)).getText().toString());
        assertFalse(one.findViewById(R.id.etFirstName).isEnabled());
    }
}
