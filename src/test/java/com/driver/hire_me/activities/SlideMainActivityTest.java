/*
 * Runs SlideMainActivity, the main screen, against the backend: the availability switch, the
 * nearby request list, the assigned-trips tab and the side menu. open keeps its ActivityController
 * in main so that the @After method can shut the screen down; only tests that open it through open
 * are shut down this way. onlineAt marks the driver available in the app, the store and the saved
 * location, so the request list is filled near that point. Location permission is granted through
 * Robolectric's application shadow, except in the one test that checks the dialog asking for it.
 * Assigned trips get trip dates formatted in GMT a set number of minutes ahead.
 */
package com.driver.hire_me.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.custom.XListView.XListView;
import com.driver.hire_me.grepixutils.Config;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.modules.phoneAuthModule.PhoneAuthActivity;
import com.driver.hire_me.service.LocationService;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.Utils;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class SlideMainActivityTest {

    /**
     * The backend's tables, used to add requests and assigned trips and to read driver fields.
     */
    private Store store;
    /**
     * Controller of the screen opened by open; it stays null when a test never opens it.
     */
    private ActivityController<SlideMainActivity> main;

    @Before
    public void logIn() {
        TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
    }

    @After
    public void close() {
        // Pauses, stops and destroys the screen so its lifecycle ends between tests.
        if (main != null) main.pause().stop().destroy();
    }

    private SlideMainActivity open() {
        main = Robolectric.buildActivity(SlideMainActivity.class).setup();
        return main.get();
    }

    /**
     * Grants fine, coarse and background location, so the switch can go online without asking.
     */
    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    /**
     * Reads one field of driver "1" as the backend stores it.
     */
    private String driverField(String key) {
        return store.row("drivers", "1").get(key);
    }

    @Test
    public void goingOnlineAndOfflineSavesTheAvailabilityAndRunsTheLocationService() {
        grantLocation();
        SlideMainActivity screen = open();
        SwitchCompat online = screen.findViewById(R.id.switchAvailability);
        TextView status = screen.findViewById(R.id.tvAvailability);
        assertEquals("You are offline", status.getText().toString());

        online.performClick();
        // The availability reaches the store first, and the label is updated afterwards, so the
        // two are awaited separately.
        TestSupport.idleUntil(() -> "1".equals(driverField("d_is_available")));
        TestSupport.idleUntil(() -> "You are online".equals(status.getText().toString()));
        assertEquals("1", TestSupport.controller().getLoggedDriver().getD_is_available());
        // Going online starts LocationService, and going offline stops it.
        assertEquals(LocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        online.performClick();
        TestSupport.idleUntil(() -> "0".equals(driverField("d_is_available")));
        TestSupport.idleUntil(() -> "You are offline".equals(status.getText().toString()));
        assertEquals(LocationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    /** The driver is online at the given place, as the location service leaves it. */
    private void onlineAt(String lat, String lng) {
        // Sets the driver as available in the app's saved driver and in the store, then saves the
        // given position, so nearby requests are fetched around it.
        Driver driver = TestSupport.controller().getLoggedDriver();
        driver.setD_is_available("1");
        TestSupport.controller().setLoggedDriver(driver);
        store.update("drivers", "1", Map.of("d_is_available", "1"));
        TestSupport.controller().pref.setlocation(lat, lng, "0");
    }

    /**
     * The drop point is the pickup plus 0.02 latitude and 0.01 longitude; for a pickup at 40.7140,
     * -74.0060 the drop is 40.734, -73.996.
     */
    private String addRequest(String from, String to, double pickLat, double pickLng) {
        return store.addTrip(Map.of("trip_from_loc", from, "trip_to_loc", to,
                "trip_scheduled_pick_lat", String.valueOf(pickLat), "trip_scheduled_pick_lng", String.valueOf(pickLng),
                "trip_scheduled_drop_lat", String.valueOf(pickLat + 0.02), "trip_scheduled_drop_lng", String.valueOf(pickLng + 0.01)));
    }

    /**
     * Builds a new row view from the adapter rather than reading a child on screen, so rows can be
     * read whether or not they are laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void requestsNearTheDriverAreListedRejectedAndAccepted() {
        onlineAt("40.7130", "-74.0050");
        String first = addRequest("Wall Street 1", "Broadway 200", 40.7140, -74.0060);
        String second = addRequest("Canal Street 5", "Houston Street 9", 40.7180, -74.0010);
        // This request is about 0.8 degrees of latitude away, so it is not listed; only the two
        // nearby ones are.
        addRequest("Far Away Road", "Farther Road", 41.5, -75.0);
        ListView list = open().findViewById(R.id.req_listView);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        View row = row(list, 0);
        assertEquals("Wall Street 1", text(row, R.id.pick_address));
        assertEquals("Broadway 200", text(row, R.id.drop_address));
        assertEquals("Accept", text(row, R.id.request_accept));
        // A row the list recycles shows the next request.
        assertEquals("Canal Street 5", text(list.getAdapter().getView(1, row, list), R.id.pick_address));

        // Rejecting the second request records a rejection row and drops it from the list.
        row(list, 1).findViewById(R.id.request_reject).performClick();
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(second, store.rows("rejections").get(0).get("trip_id"));
        assertEquals("Wall Street 1", text(row(list, 0), R.id.pick_address));

        // Accepting sets the trip to "accept" for driver "1", saves its id as running and opens
        // the trip screen.
        row(list, 0).findViewById(R.id.request_accept).performClick();
        Intent next = TestSupport.nextStarted();
        assertEquals(SingleModeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("accept", store.trip(first).get("trip_status"));
        assertEquals("1", store.trip(first).get("driver_id"));
        assertEquals(first, TestSupport.controller().pref.geTripIds());
        // The trip screen stays open, because the accepted trip is there for it.
        assertFalse(TestSupport.start(SingleModeActivity.class, next).isFinishing());
    }

    @Test
    public void withoutLocationAccessTheDriverIsAskedForItBeforeGoingOnline() {
        // GPS is turned on but no permission is granted, so the switch asks for the permission.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SlideMainActivity screen = open();
        SwitchCompat online = screen.findViewById(R.id.switchAvailability);
        online.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(Localizer.getLocalizerString("k_19_s40_lctn_msg"),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Until permission is given, the switch stays off and the store keeps the driver
        // unavailable.
        assertFalse(online.isChecked());
        assertEquals("0", driverField("d_is_available"));

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The permissions the screen asked for are granted in the shadow and then reported back
        // with results of 0, which is PERMISSION_GRANTED.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        grantLocation();
        screen.onRequestPermissionsResult(Utils.PERMISSION_REQUEST_CODE_LOCATION, asked, new int[]{0, 0});
        // Once granted, the driver goes online without a second tap.
        TestSupport.idleUntil(() -> "1".equals(driverField("d_is_available")));
        TestSupport.idleUntil(online::isChecked);
    }

    @Test
    public void anEmptyListWaitsForRequestsAndAnOfflineDriverSeesNone() {
        onlineAt("40.7130", "-74.0050");
        SlideMainActivity screen = open();
        TextView empty = screen.findViewById(R.id.list_empty_txt);
        TestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        // Being online with no nearby request shows the waiting text.
        assertEquals("Waiting for new ride requests...", empty.getText().toString());

        // A request pushed while the screen is open shows at once.
        String trip = addRequest("Pearl Street 3", "Water Street 8", 40.7100, -74.0040);
        // The package is set on the broadcast so that it reaches the screen's receiver for
        // Config.DISPLAY_MESSAGE_ACTION.
        Intent display = new Intent(Config.DISPLAY_MESSAGE_ACTION).setPackage(screen.getPackageName())
                .putExtra("trip_status", "request").putExtra("trip_id", trip).putExtra("message", "New trip request");
        screen.sendBroadcast(display);
        ListView list = screen.findViewById(R.id.req_listView);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1 && list.getVisibility() == View.VISIBLE);

        ((SwitchCompat) screen.findViewById(R.id.switchAvailability)).performClick();
        TestSupport.idleUntil(() -> "0".equals(driverField("d_is_available")));
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aRequestTakenByAnotherDriverCannotBeAccepted() {
        onlineAt("40.7130", "-74.0050");
        String trip = addRequest("Wall Street 1", "Broadway 200", 40.7140, -74.0060);
        SlideMainActivity screen = open();
        ListView list = screen.findViewById(R.id.req_listView);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        // Driver "2" takes the trip after it is listed, so the screen still offers it.
        store.update("trips", trip, Map.of("driver_id", "2", "trip_status", "accept"));

        row(list, 0).findViewById(R.id.request_accept).performClick();
        TestSupport.idleUntil(() -> "This trip is no longer available".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 0);
        // No trip screen opens, and the trip stays with driver "2".
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("2", store.trip(trip).get("driver_id"));
    }

    @Test
    public void viewOnMapOpensThePickupAndTheDrop() {
        onlineAt("40.7130", "-74.0050");
        String trip = addRequest("Wall Street 1", "Broadway 200", 40.7140, -74.0060);
        ListView list = open().findViewById(R.id.req_listView);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);

        row(list, 0).findViewById(R.id.pickupAddressMap).performClick();
        Intent pickup = TestSupport.nextStarted();
        assertEquals(MainActivityFragment.class.getName(), pickup.getComponent().getClassName());
        // String.valueOf(40.7140) is "40.714", which is passed on as the pickup latitude.
        assertEquals("40.714", pickup.getStringExtra("latitude"));
        assertEquals("-74.006", pickup.getStringExtra("longitude"));
        // 40.714 + 0.02 = 40.734, the drop latitude that addRequest set.
        assertEquals("40.734", pickup.getStringExtra("droplatitude"));
        assertEquals(trip, pickup.getStringExtra("trip_id"));
        assertEquals("Pickup details", pickup.getStringExtra("type"));
        assertTrue(pickup.getBooleanExtra("isForPickup", false));

        row(list, 0).findViewById(R.id.dropAddressMap).performClick();
        Intent drop = TestSupport.nextStarted();
        assertEquals("Drop-off details", drop.getStringExtra("type"));
        // The drop details carry the drop longitude, the pickup's -74.006 plus 0.01.
        assertEquals("-73.996", drop.getStringExtra("droplongitude"));
        assertFalse(drop.getBooleanExtra("isForPickup", true));
        TestSupport.start(MainActivityFragment.class, drop);
    }

    @Test
    public void theSideMenuOpensEachScreenAndLogsOut() {
        SlideMainActivity screen = open();
        assertEquals("Dan Driver", ((TextView) screen.findViewById(R.id.tvDriverName)).getText().toString());
        ListView menu = screen.findViewById(R.id.lvMenu);
        // Thirteen menu screens, named relative to com.driver.hire_me; the menu holds one more
        // row, "Log out", after them.
        String[] screens = {"activities.DriverProfileActivity", "activities.RatingActivity", "activities.TripHistoryActivity", "modules.MyEarningActvity",
                "modules.walletModule.WalletActivity", "modules.payoutModule.PayoutActivity",
                "modules.stripeModule.PaymentMethodsActivity", "modules.subscriptionModule.SubscriptionActivity",
                "activities.DocUploadActivity", "modules.referralModule.ReferEarnActivity",
                "modules.notificationsModule.NotificationActivity", "activities.LanguageSelectionActivity",
                "modules.legalModule.LegalActivity"};
        assertEquals(screens.length + 1, menu.getCount());
        for (int i = 0; i < screens.length; i++) {
            // The row position doubles as the item id.
            menu.performItemClick(row(menu, i), i, i);
            assertEquals("com.driver.hire_me." + screens[i], TestSupport.nextStarted().getComponent().getClassName());
        }

        assertEquals("Log out", menu.getItemAtPosition(screens.length).toString());
        // Logging out opens phone sign-in, clears the saved driver and blanks the api_key in the
        // store.
        menu.performItemClick(row(menu, screens.length), screens.length, screens.length);
        assertEquals(PhoneAuthActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertNull(TestSupport.controller().getLoggedDriver());
        assertEquals("", driverField("api_key"));
    }

    /**
     * Server-style time in GMT, the given number of minutes from now.
     */
    private static String inMinutes(long minutes) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(System.currentTimeMillis() + minutes * 60_000));
    }

    /**
     * A ride-later trip already assigned to driver "1", starting the given number of minutes
     * ahead.
     */
    private String addAssigned(String from, long startsInMinutes) {
        return store.addTrip(Map.of("trip_status", "assigned", "driver_id", "1", "is_ride_later", "1",
                "trip_date", inMinutes(startsInMinutes), "trip_from_loc", from, "trip_to_loc", "Airport",
                "trip_scheduled_pick_lat", "40.7140", "trip_scheduled_pick_lng", "-74.0060",
                "trip_scheduled_drop_lat", "40.6413", "trip_scheduled_drop_lng", "-73.7781"));
    }

    /**
     * A 300-pixel drag down, from y 100 to 400, and a release, so the list refreshes as a
     * pull-down does.
     */
    private static void pullDown(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void assignedTripsArePagedStartedAndCancelled() {
        SlideMainActivity screen = open();
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        XListView list = screen.findViewById(R.id.assigned_listView);
        TextView empty = screen.findViewById(R.id.assigned_empty_txt);
        // With no assigned trips, the tab shows "No results found".
        TestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No results found", empty.getText().toString());

        String soon = addAssigned("Hotel Plaza", 30);
        String later = addAssigned("Grand Central", 180);
        // Nineteen more trips, one per day ahead, make 21 in all, loaded in pages of 10: 10, then
        // 20, then 21.
        for (int day = 1; day <= 19; day++) addAssigned("Street " + day, day * 1440L);
        // The XListView wraps its adapter with header and footer views, so trip counts are read
        // from the wrapped adapter, and row(list, 1) is the first trip.
        ListAdapter trips = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        pullDown(list);
        TestSupport.idleUntil(() -> trips.getCount() == 10);
        assertEquals(View.GONE, empty.getVisibility());
        View first = row(list, 1);
        assertEquals("Hotel Plaza", text(first, R.id.pick_address));
        // The trip starting in 30 minutes offers Arrive without a countdown.
        assertEquals("Arrive", text(first, R.id.request_accept));
        assertEquals(View.GONE, first.findViewById(R.id.countDownTime).getVisibility());
        View second = row(list, 2);
        assertEquals(View.GONE, second.findViewById(R.id.request_accept).getVisibility());
        // The trip 180 minutes ahead hides its action and counts down; it shows 2 hr 5x min
        // because a little time has passed since it was added.
        assertTrue(text(second, R.id.countDownTime).matches("2 hr 5\\d min left to start"));

        // Load more: the footer brings the next pages until the last.
        View footer = row(list, list.getCount() - 1);
        footer.performClick();
        TestSupport.idleUntil(() -> trips.getCount() == 20);
        footer.performClick();
        TestSupport.idleUntil(() -> trips.getCount() == 21);
        // After the last page, the footer's second child is hidden.
        assertEquals(View.GONE, ((ViewGroup) footer).getChildAt(1).getVisibility());

        second.findViewById(R.id.request_reject).performClick();
        TestSupport.idleUntil(() -> "cancel".equals(store.trip(later).get("trip_status")));
        // Cancelling a trip reloads the first page: 20 trips remain, so 10 are shown and "Street
        // 1" moves into second place.
        TestSupport.idleUntil(() -> trips.getCount() == 10 && text(row(list, 2), R.id.pick_address).equals("Street 1"));

        // The row view built earlier still carries the arrive action for the first trip.
        first.findViewById(R.id.request_accept).performClick();
        assertEquals(SingleModeActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        // Arriving sets that trip to "arrive" and opens the trip screen.
        assertEquals("arrive", store.trip(soon).get("trip_status"));
    }

    @Test
    public void anAssignedTripWithMembersButNoCustomerDetailsShowsAnEmptyPassengerDialog() {
        String id = addAssigned("Hotel Plaza", 30);
        store.update("trips", id, Map.of("trip_members", "[{\"id\":\"1\",\"name\":\"Ann\"}]"));
        SlideMainActivity screen = open();
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        XListView list = screen.findViewById(R.id.assigned_listView);
        ListAdapter trips = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        TestSupport.idleUntil(() -> trips.getCount() == 1);
        row(list, 1).findViewById(R.id.passenger_details).performClick();
        // With members but no customer details, the passenger dialog still opens, and its name
        // reads empty.
        assertEquals("", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.passengerName));
    }
}
