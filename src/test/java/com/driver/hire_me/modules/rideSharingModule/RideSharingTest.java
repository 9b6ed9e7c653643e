/*
 * Exercises the ride-sharing sheet of SlideMainActivity under Robolectric against the
 * StandInServer store. Before each test, setUp logs the driver in, marks them available both in
 * the app controller and in the store, and saves a position near the seeded trips. Helpers seed
 * trips that default to two-seat shared rides near that position, hand trip pushes straight to the
 * messaging service, and open the sheet from the action bar. The tests cover the Requests tab
 * (reject, accept, reload on a push, offline or unknown position), the current-trips tab for a
 * shared ride or a delivery batch, and the main request list after the sheet was used. The
 * activity controller is kept in a field so tearDown can destroy it.
 */
package com.driver.hire_me.modules.rideSharingModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.SingleModeActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.fragments.RequestFragment;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.modules.deliveryModule.DeliveryDetailsActivity;
import com.driver.hire_me.service.MyFirebaseMessagingService;
import com.driver.hire_me.webservice.model.AppData;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;
import standin.Store;

/** The ride-sharing sheet of the main screen: shared-ride requests near the driver, and the trips of the current shared ride. */
@RunWith(RobolectricTestRunner.class)
public class RideSharingTest {

    /**
     * Store of the server started in setUp; every helper reads and seeds trips through it.
     */
    private Store store;
    private Driver driver;
    /**
     * Stays null until a test opens the main screen, so tearDown skips tests that never opened it.
     */
    private ActivityController<SlideMainActivity> main;

    @Before
    public void setUp() {
        driver = TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
        // Every test starts online; the offline test flips this itself.
        goOnline("1");
        TestSupport.controller().pref.setlocation("40.7130", "-74.0050", "0");   // as the location service saves it
    }

    @After
    public void tearDown() {
        if (main != null) {
            // Moves the activity through the rest of its lifecycle in order so the next test
            // starts without a live screen.
            main.pause().stop().destroy();
        }
    }

    private void goOnline(String available) {
        // Availability is set on the driver object, on the controller's logged driver and on the
        // store's row for driver 1, so app and server agree.
        driver.setD_is_available(available);
        TestSupport.controller().setLoggedDriver(driver);
        store.update("drivers", "1", Map.of("d_is_available", available));
    }

    private String trip(String from, Map<String, String> more) {
        // Copied into a HashMap because Map.of is immutable; putAll then lets a test override any
        // default, such as is_share or the pick-up latitude.
        Map<String, String> t = new HashMap<>(Map.of("is_share", "1", "seats", "2", "trip_from_loc", from, "trip_to_loc", "Wall Street 9",
                "trip_scheduled_pick_lat", "40.7140", "trip_scheduled_pick_lng", "-74.0020",
                "trip_scheduled_drop_lat", "40.7060", "trip_scheduled_drop_lng", "-74.0090"));
        t.putAll(more);
        return store.addTrip(t);
    }

    /** The main screen's own request list (its first tab). */
    private ListView mainRequestList() {
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof RequestFragment) {
                return f.getView().findViewById(R.id.req_listView);
            }
        }
        throw new AssertionError("no request list");
    }

    /** A trip push, handed to the app's messaging service as it arrives. */
    private static void push(String status, String share, String tripId) {
        // A fresh service is built and created on each call, and onMessageReceived is called
        // directly with the trip fields as message data.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("driver@fcm.googleapis.com")
                .addData("trip_status", status).addData("is_share", share).addData("trip_id", tripId).addData("price", "New ride request").build());
    }

    /** The main screen, with the ride-sharing sheet opened from its action bar. */
    private View openSheet() {
        main = Robolectric.buildActivity(SlideMainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_ride_sharing);
        // Idling runs the pending fragment transaction so findFragmentByTag can find the sheet.
        shadowOf(Looper.getMainLooper()).idle();
        RideSharingFragment sheet = (RideSharingFragment) main.get().getSupportFragmentManager().findFragmentByTag("RideSharingFragment");
        // Reading the title proves the sheet's view was created, not just the fragment added.
        assertEquals("Ride sharing", ((TextView) sheet.getView().findViewById(R.id.textView14)).getText().toString());
        return sheet.getView();
    }

    private ListView requestList(View sheet) {
        TabLayout tabs = sheet.findViewById(R.id.tabs);
        assertEquals("Requests", tabs.getTabAt(1).getText().toString());
        // Tab 1 is Requests; the click goes through the tab's view as a tap would, and idling lets
        // the tab's fragment attach before getInstance is read.
        tabs.getTabAt(1).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return RideSharingRequestFragment.getInstance().getView().findViewById(R.id.req_listView);
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row from the adapter with no recycled view, so rows can be read whether
        // or not the ListView laid them out.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int count(ListView list) {
        // Returns -1 when no adapter is set yet, telling "not loaded" apart from an empty list.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    @Test
    public void sharedRequestsAreRejectedOrAcceptedAndAnAcceptedOneJoinsTheSharedRide() {
        // Of the four trips seeded here only the first two should be listed, so the wait below
        // expects exactly 2.
        String first = trip("5th Avenue 1", Map.of());
        String second = trip("Broadway 2", Map.of());
        trip("Far Away 3", Map.of("trip_scheduled_pick_lat", "41.5000"));   // beyond the driver radius
        trip("Madison Ave 4", Map.of("is_share", "0"));                    // not a shared ride
        View sheet = openSheet();
        ListView list = requestList(sheet);
        TestSupport.idleUntil(() -> count(list) == 2);
        View firstRow = row(list, 0);
        assertEquals("Rita Rider", text(firstRow, R.id.name));
        assertEquals("5th Avenue 1", text(firstRow, R.id.pick_address));
        assertEquals("2", text(firstRow, R.id.tvSeats));
        assertEquals("Pool request - Mini", text(firstRow, R.id.tvTripHistoryServiceName));
        assertEquals("Accept", text(firstRow, R.id.request_accept));

        // Rejecting the second row (Broadway 2) leaves one request and records that trip's id in
        // the rejections table.
        row(list, 1).findViewById(R.id.request_reject).performClick();
        TestSupport.idleUntil(() -> count(list) == 1);
        assertEquals("5th Avenue 1", text(row(list, 0), R.id.pick_address));
        assertEquals(second, store.rows("rejections").get(0).get("trip_id"));

        // Accepting opens SingleModeActivity for the trip, and the store then shows driver 1
        // assigned with status accept.
        row(list, 0).findViewById(R.id.request_accept).performClick();
        Intent trip = TestSupport.nextStarted();
        assertEquals(SingleModeActivity.class.getName(), trip.getComponent().getClassName());
        assertEquals(first, trip.getStringExtra("trip_id"));
        assertEquals("1", store.trip(first).get("driver_id"));
        assertEquals("accept", store.trip(first).get("trip_status"));

        // A new shared request comes with a push during the trip; the push service has the open tab reloaded.
        String third = trip("Park Row 5", Map.of());
        push("request", "1", third);
        // The count stays 1: the accepted trip is no longer offered and the pushed one takes its
        // place.
        TestSupport.idleUntil(() -> count(list) == 1 && text(row(list, 0), R.id.pick_address).equals("Park Row 5"));
        assertEquals(SlideMainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());   // brought to the front
        row(list, 0).findViewById(R.id.request_accept).performClick();
        assertEquals(third, TestSupport.nextStarted().getStringExtra("trip_id"));
        // Both accepted trips end up with the same non-empty m_trip_id, which groups them into one
        // shared ride.
        String sharedRide = store.trip(first).get("m_trip_id");
        assertFalse(sharedRide.isEmpty());
        assertEquals(sharedRide, store.trip(third).get("m_trip_id"));

        // The current-trips tab now lists both trips of the shared ride.
        ((TabLayout) sheet.findViewById(R.id.tabs)).getTabAt(0).view.performClick();
        RecyclerView current = RideSharingCurrentTripFragment.getInstance().getView().findViewById(R.id.req_listView);
        // Both trips of the shared ride appear, in the order they were accepted.
        TestSupport.idleUntil(() -> current.getAdapter().getItemCount() == 2);
        assertEquals("5th Avenue 1", text(holder(current, 0).itemView, R.id.pick_address));
        assertEquals("Park Row 5", text(holder(current, 1).itemView, R.id.pick_address));
    }

    @Test
    public void aQuickSecondTapOnTheMenuOpensTheSheetWithoutACrash() {
        // The two menu clicks come back to back with no idle between them.
        main = Robolectric.buildActivity(SlideMainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.menu_ride_sharing);
        shadowOf(main.get()).clickMenuItem(R.id.menu_ride_sharing);
        shadowOf(Looper.getMainLooper()).idle();
        RideSharingFragment sheet = (RideSharingFragment) main.get().getSupportFragmentManager().findFragmentByTag("RideSharingFragment");
        assertEquals("Ride sharing", ((TextView) sheet.getView().findViewById(R.id.textView14)).getText().toString());
    }

    @Test
    public void anOfflineDriverOrOneWithoutAPositionIsOfferedNoSharedRides() {
        trip("5th Avenue 1", Map.of());
        goOnline("0");
        ListView list = requestList(openSheet());
        // An offline driver gets an adapter with no rows, and the empty-list text stays hidden.
        assertEquals(0, count(list));
        assertEquals(View.GONE, RideSharingRequestFragment.getInstance().listEmptyTxt.getVisibility());

        goOnline("1");
        // Position 0,0 is saved here and the following push adds nothing to the list.
        TestSupport.controller().pref.setlocation("0", "0", "0");
        String id = trip("Broadway 2", Map.of());
        push("request", "1", id);
        assertEquals(0, count(list));

        TestSupport.controller().pref.setlocation("40.7130", "-74.0050", "0");
        push("request", "1", id);
        // Once the real position is back, the same push loads both pending requests, 5th Avenue 1
        // and Broadway 2.
        TestSupport.idleUntil(() -> count(list) == 2);
    }

    @Test
    public void afterTheSharedRequestsWereShownTheMainRequestListStillLoads() {
        trip("5th Avenue 1", Map.of());
        View sheet = openSheet();
        ListView shared = requestList(sheet);
        TestSupport.idleUntil(() -> count(shared) == 1);
        sheet.findViewById(R.id.btn_toggle_rs).performClick();
        String normal = trip("Madison Ave 4", Map.of("is_share", "0"));
        push("request", "0", normal);
        ListView requests = mainRequestList();
        // The main list counts both the earlier shared trip and the new non-shared one.
        TestSupport.idleUntil(() -> count(requests) == 2);
    }

    /** The trip the app keeps as its current one, as the main screen saves it when the driver takes a trip. */
    private void current(String tripId) {
        // Loads the trip through the server API and parses it; the reply text is the assertion
        // message, so a parse failure shows what came back.
        String reply = TestSupport.post("tripapi/gettrips", Map.of("api_key", driver.getApiKey(), "trip_id", tripId));
        TripModel current = new TripModel();
        assertTrue(reply, TripModel.parseJsonWithTripModel(reply, current));
        // setTripModel returns the AppData instance, so the save can be chained.
        AppData.getInstance(TestSupport.controller()).setTripModel(current).saveTripTrip();
    }

    /** Two shared rides the driver accepted (they join one shared ride); the second is the current trip. */
    private String[] acceptedSharedRide() {
        String[] ids = {trip("5th Avenue 1", Map.of()), trip("Broadway 2", Map.of())};
        for (String id : ids) {
            // Accepting both as driver 1 through the API groups them under one m_trip_id, as the
            // first test checks.
            TestSupport.post("tripapi/updatetrip", Map.of("api_key", driver.getApiKey(), "driver_id", "1", "trip_id", id, "trip_status", "accept"));
        }
        current(ids[1]);
        return ids;
    }

    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) {
        // View type 0 is passed; creating and binding a holder directly reads a row regardless of
        // what the RecyclerView has laid out.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void theCurrentSharedRideListsItsTripsAndTheDriverSwitchesCallsOrMapsOne() {
        String[] ids = acceptedSharedRide();
        store.update("trips", ids[0], Map.of("trip_status", "arrive"));
        // This trip shares the m_trip_id but is completed, so the list below still expects only 2
        // items.
        trip("Old Street 7", Map.of("driver_id", "1", "trip_status", "completed", "m_trip_id", store.trip(ids[0]).get("m_trip_id")));   // finished: not listed
        openSheet();
        RecyclerView list = RideSharingCurrentTripFragment.getInstance().getView().findViewById(R.id.req_listView);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        View other = holder(list, 0).itemView, current = holder(list, 1).itemView;
        assertEquals("5th Avenue 1", text(other, R.id.pick_address));
        assertEquals("Continue", text(other, R.id.tvContinue));
        assertEquals("Ongoing", text(current, R.id.tvContinue));
        assertEquals(View.GONE, other.findViewById(R.id.request_reject).getVisibility());

        // Continue switches trips: SingleModeActivity opens for the other trip, and AppData's
        // current trip becomes that trip.
        other.findViewById(R.id.request_rs_accept).performClick();
        Intent switched = TestSupport.nextStarted();
        assertEquals(SingleModeActivity.class.getName(), switched.getComponent().getClassName());
        assertEquals(ids[0], switched.getStringExtra("trip_id"));
        assertEquals(ids[0], AppData.getInstance(TestSupport.controller()).getTripModel().trip.getTrip_id());

        other.findViewById(R.id.callMe).performClick();
        Intent call = TestSupport.nextStarted();
        // The call button opens the dialer with a tel: URI rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550200", call.getDataString());

        other.findViewById(R.id.dropAddressMap).performClick();
        Intent map = TestSupport.nextStarted();
        assertEquals("com.driver.hire_me.activities.MainActivityFragment", map.getComponent().getClassName());
        // The trip's drop latitude 40.7060 arrives in the extra written as 40.706.
        assertEquals("40.706", map.getStringExtra("droplatitude"));
        // The default passed is true, so false proves the screen set the flag explicitly.
        assertFalse(map.getBooleanExtra("isForPickup", true));
    }

    @Test
    public void aDeliveryBatchOpensTheDeliveryDetailsOfATrip() {
        // The mtrips row 9 is what both delivery trips point to through m_trip_id.
        store.add("mtrips", Map.of("m_trip_id", "9", "driver_id", "1"));
        Map<String, String> delivery = Map.of("is_share", "0", "is_delivery", "1", "driver_id", "1", "trip_status", "accept", "m_trip_id", "9");
        String[] ids = {trip("Warehouse 1", delivery), trip("Warehouse 1", delivery)};
        current(ids[1]);
        openSheet();
        RecyclerView list = RideSharingCurrentTripFragment.getInstance().getView().findViewById(R.id.req_listView);
        TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        View first = holder(list, 0).itemView;
        assertEquals("Details", text(first, R.id.isDelivery));
        first.findViewById(R.id.isDelivery).performClick();
        Intent details = TestSupport.nextStarted();
        assertEquals(DeliveryDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(ids[0], ((TripModel) details.getSerializableExtra("tripModel")).trip.getTrip_id());
    }

    @Test
    public void withoutACurrentTripOrOngoingTripsTheCurrentTabStaysEmpty() {
        // Saving a null trip model leaves the app with no current trip.
        AppData.getInstance(TestSupport.controller()).setTripModel(null).saveTripTrip();
        openSheet();
        RideSharingCurrentTripFragment tab = RideSharingCurrentTripFragment.getInstance();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((RecyclerView) tab.getView().findViewById(R.id.req_listView)).getAdapter().getItemCount());
        assertEquals(View.GONE, tab.listEmptyTxt.getVisibility());
        // This first screen is closed here, because openSheet below replaces the main field and
        // tearDown only destroys the last one.
        main.pause().stop().destroy();

        String[] ids = acceptedSharedRide();
        // With both trips completed nothing is ongoing, so the tab shows its empty text instead of
        // rows.
        store.update("trips", ids[0], Map.of("trip_status", "completed"));
        store.update("trips", ids[1], Map.of("trip_status", "completed"));
        openSheet();
        TestSupport.idleUntil(() -> tab.listEmptyTxt.getVisibility() == View.VISIBLE);
        assertEquals("Waiting for new ride requests...", tab.listEmptyTxt.getText().toString());
    }
}
