/*
 * Drives SingleModeActivity, the trip screen, through a trip's states against the backend.
 * acceptedTrip puts a trip into the store and into AppData and the running trip ids, as accepting
 * one does, and start waits until the route line is filled. setUp clears any saved trip and sets
 * LocationService.distance to zero, so no recorded distance carries over and fares fall back to
 * the route's 5.00 km. step taps the action button and waits until the store holds the new status
 * and a push for that status was sent. The last two tests call TripModel.getParams and
 * TripFareCalculator directly.
 */
package com.driver.hire_me.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.service.LocationService;
import com.driver.hire_me.service.MyFirebaseMessagingService;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.utils.TripFareCalculator;
import com.driver.hire_me.webservice.Constants;
import com.driver.hire_me.webservice.model.AppData;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import standin.StandInServer;
import standin.Store;

/** A trip from the accepted state through the trip screen: arrive, begin, end, the fare and its payment with the rider's rating; the cancels. */
@RunWith(RobolectricTestRunner.class)
public class SingleModeActivityTest {

    /**
     * The backend's tables, where trips, pushes and rider ratings are checked.
     */
    private Store store;
    /**
     * The driver logged in by setUp, whose api key signs the direct API calls.
     */
    private Driver driver;
    /**
     * The app's Controller, which holds the preferences used for the trip ids, start time and
     * category response.
     */
    private Controller controller;

    @Before
    public void setUp() {
        driver = TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
        controller = TestSupport.controller();
        AppData.getInstance(controller).clearTrip();
        // distance is static, so without this reset a distance added up in one test would change
        // the fares of the next.
        LocationService.distance = 0;
    }

    /** A trip the driver has accepted, in the backend and in the app as the accept path leaves it (AppData, the running trip ids). */
    private String acceptedTrip(String status) {
        // Map.of gives an immutable map, so it is copied into a HashMap before trip_pay_mode is
        // added.
        Map<String, String> trip = new HashMap<>(Map.of("driver_id", "1", "trip_status", status, "trip_from_loc", "5th Avenue 1",
                "trip_to_loc", "Wall Street 9", "trip_scheduled_pick_lat", "40.7000", "trip_scheduled_pick_lng", "-74.0000",
                "trip_scheduled_drop_lat", "40.7450", "trip_scheduled_drop_lng", "-74.0000"));
        trip.put("trip_pay_mode", "Cash");
        String id = store.addTrip(trip);
        TripModel tripModel = new TripModel();
        // The trip is read back through gettrips so the TripModel carries the fields the backend
        // fills in, such as the rider, and not only the ones written here.
        assertTrue(TripModel.parseJsonWithTripModel(TestSupport.post("tripapi/gettrips", Map.of("api_key", driver.getApiKey(), "trip_id", id)), tripModel));
        AppData.getInstance(controller).setTripModel(tripModel).saveTripTrip();
        controller.pref.setTripIds(id);
        return id;
    }

    /**
     * The route text is filled after the screen opens, so the wait makes the later text checks
     * safe to run.
     */
    private SingleModeActivity start() {
        SingleModeActivity activity = TestSupport.start(SingleModeActivity.class, new Intent());
        TextView route = activity.findViewById(R.id.tv_route);
        TestSupport.idleUntil(() -> route.getText().length() > 0);
        return activity;
    }

    private void step(SingleModeActivity activity, String id, String status) {
        activity.findViewById(R.id.btn_trip_action).performClick();
        // Both conditions are needed: the status change lands in the store before the push to the
        // rider is recorded.
        TestSupport.idleUntil(() -> status.equals(store.trip(id).get("trip_status")) && pushed(id, status) != null);
    }

    /**
     * Returns the first recorded push for this trip and status, or null when none has been sent
     * yet.
     */
    private Map<String, String> pushed(String id, String status) {
        for (Map<String, String> push : store.pushes()) {
            if (id.equals(push.get("trip_id")) && status.equals(push.get("trip_status"))) return push;
        }
        return null;
    }

    /**
     * Opens the cancel dialog, types the reason into trip_cancel_reason and confirms with the
     * positive button.
     */
    private void cancel(SingleModeActivity activity, String reason) {
        activity.findViewById(R.id.btn_cancel_trip).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.trip_cancel_reason)).setText(reason);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Opens Trip history on its one trip and that trip's dialog: the status that the dialog reads. */
    private static String historyStatus() {
        TripHistoryActivity history = TestSupport.start(TripHistoryActivity.class, new Intent());
        ListView list = history.findViewById(R.id.lv_trip_history);
        // Trip history loads from the backend, so the wait holds until the single trip is listed.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        // A row is built from the adapter, and its revi view is clicked to open the trip's dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.revi).performClick();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tripStatus)).getText().toString();
    }

    @Test
    public void driveArriveBeginEndThenPayWithTheRidersRating() {
        // a 10 % special price all day on the category, loaded as the launcher loads categories
        store.update("categories", "1", Map.of("cat_special_price", "[{\"start_time\":\"00:00\",\"end_time\":\"00:00\",\"price_per_km\":\"10\"}]"));
        // The category answer carrying the special price is stored as the launcher stores it, so
        // the fare calculation reads it.
        controller.pref.setCategoryResponse(TestSupport.post("categoryapi/getcategories", Map.of("city_id", "1")));
        controller.setCategoryResponseList(null);
        String id = acceptedTrip("accept");
        SingleModeActivity activity = start();
        assertEquals("Rita Rider", ((TextView) activity.findViewById(R.id.tv_rider_name)).getText().toString());
        assertEquals("5th Avenue 1", ((TextView) activity.findViewById(R.id.tv_pickup)).getText().toString());
        // The pickup and drop are 0.045 degrees of latitude apart, about 5.0 km, which is the
        // distance shown.
        assertEquals("5.00 km, 10 mins", ((TextView) activity.findViewById(R.id.tv_route)).getText().toString());
        Button action = activity.findViewById(R.id.btn_trip_action);
        assertEquals(Localizer.getLocalizerString("k_20_s4_pick"), action.getText().toString());

        // Each step advances the button label: after arrive it reads the begin-ride label.
        step(activity, id, "arrive");
        assertEquals(Localizer.getLocalizerString("k_31_s4_begin_ride"), action.getText().toString());
        step(activity, id, "begin");
        // Beginning the trip records the scheduled pickup address as the actual start.
        assertEquals("5th Avenue 1", store.trip(id).get("actual_from_loc"));
        assertEquals("begin", AppData.getInstance(controller).getTripModel().tripStatus);   // LocationService adds up from now on
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        server.setTimeZone(TimeZone.getTimeZone("GMT"));
        controller.pref.setTripStartTime(server.format(new Date(System.currentTimeMillis() - 750_000)));   // begun 12.5 min ago

        // The third tap ends the trip; the result is read from the backend and from the summary
        // intent.
        activity.findViewById(R.id.btn_trip_action).performClick();
        Intent summary = TestSupport.nextStarted();
        assertEquals(FareSummaryActivity.class.getName(), summary.getComponent().getClassName());
        Map<String, String> trip = store.trip(id);
        assertEquals("completed", trip.get("trip_status"));
        assertEquals("5.00", trip.get("trip_distance"));   // no distance recorded: the route's
        // by hand: 3.00 + (5.00 - 2) x 1.20 + 13 min x 0.20 = 9.20; + 10 % special = 10.12; + 5 % city tax = 10.626
        assertEquals("10.63", trip.get("trip_pay_amount"));
        assertEquals("$ 10.63", summary.getStringExtra("message"));
        assertEquals(id, summary.getStringExtra("trip_id"));
        assertTrue(activity.isFinishing());
        // Ending the trip clears the trip model kept in AppData.
        assertNull(AppData.getInstance(controller).getTripModel());

        FareSummaryActivity fare = TestSupport.start(FareSummaryActivity.class, summary);
        TextView total = fare.findViewById(R.id.tv_summary_total);
        TestSupport.idleUntil(() -> total.getText().length() > 0);
        assertEquals("$ 10.63", total.getText().toString());
        // The tax is 5 % of the 10.12 before tax, 0.506, shown as 0.51.
        assertEquals("$ 0.51", ((TextView) fare.findViewById(R.id.tv_summary_tax)).getText().toString());
        ShadowToast.reset();
        fare.findViewById(R.id.btn_summary_done).performClick();   // no rating: refused, nothing sent
        assertEquals(Localizer.getLocalizerString("k_r_s8_plz_rate_rider"), ShadowToast.getTextOfLatestToast());
        assertEquals("completed", store.trip(id).get("trip_status"));

        ((RatingBar) fare.findViewById(R.id.rating_rider)).setRating(4);
        fare.findViewById(R.id.btn_summary_done).performClick();
        // Payment and rating go to the backend, then the summary finishes itself.
        TestSupport.idleUntil(fare::isFinishing);
        assertEquals("Paid", store.trip(id).get("trip_pay_status"));
        assertEquals("4", store.trip(id).get("driver_rating"));
        assertEquals("4.5", store.row("users", "1").get("rating"));   // (4.9 + 4) / 2
        assertEquals(Localizer.getLocalizerString("k_com_18_completed"), historyStatus());
    }

    @Test
    public void cancelAtPickupEndsTheTripAndTellsTheRider() {
        String id = acceptedTrip("arrive");
        SingleModeActivity activity = start();
        cancel(activity, "Rider did not come");
        // Both conditions are needed: the screen finishes, and the rider's push is sent.
        TestSupport.idleUntil(() -> activity.isFinishing() && pushed(id, "p_cancel_pickup") != null);
        Map<String, String> trip = store.trip(id);
        assertEquals("p_cancel_pickup", trip.get("trip_status"));
        // A cancel at pickup is stored as "Pick", with the reason typed into the dialog.
        assertEquals("Pick", trip.get("trip_cancel"));
        assertEquals("Rider did not come", trip.get("trip_reason"));
        assertEquals(Constants.Message.DRIVER_CANCEL, pushed(id, "p_cancel_pickup").get("message"));
        // The push goes to the rider's Android token as kept in the store.
        assertEquals("standin-rider-token-1", pushed(id, "p_cancel_pickup").get("android"));
        assertNull(AppData.getInstance(controller).getTripModel());
        assertEquals(Localizer.getLocalizerString("k_r8_s10_cancelled"), historyStatus());
    }

    @Test
    public void cancelAtDropCompletesTheTripWithItsFare() {
        String id = acceptedTrip("begin");
        SingleModeActivity activity = start();
        // An empty reason is accepted at drop-off, and the trip still ends as completed with a
        // fare.
        cancel(activity, "");
        Intent summary = TestSupport.nextStarted();
        assertEquals(FareSummaryActivity.class.getName(), summary.getComponent().getClassName());
        Map<String, String> trip = store.trip(id);
        assertEquals("completed", trip.get("trip_status"));
        assertEquals("Drop", trip.get("trip_cancel"));
        // The summary's message is the stored fare with the "$ " prefix.
        assertEquals("$ " + trip.get("trip_pay_amount"), summary.getStringExtra("message"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRidersCancelPushEndsTheTripScreen() {
        String id = acceptedTrip("accept");
        SingleModeActivity activity = start();
        // The store is changed first so that the trip already reads as cancelled when the push is
        // handled.
        store.update("trips", id, Map.of("trip_status", "cancel"));
        RemoteMessage push = new RemoteMessage.Builder("driver").setData(Map.of("trip_status", "cancel", "trip_id", id, "price", "Trip cancelled")).build();
        // The push is handed straight to the messaging service's onMessageReceived, as if it came
        // from Firebase.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(push);
        TestSupport.idleUntil(activity::isFinishing);
        assertNull(AppData.getInstance(controller).getTripModel());
        // The running trip ids are cleared to an empty string.
        assertEquals("", controller.pref.geTripIds());
    }

    @Test
    public void aStepTheBackendRefusesKeepsTheTripWhereItWas() {
        String id = acceptedTrip("accept");
        SingleModeActivity activity = start();
        store.update("trips", id, Map.of("trip_status", "cancel"));   // cancelled by the rider, the push lost
        ShadowToast.reset();
        activity.findViewById(R.id.btn_trip_action).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The toast shows the backend's refusal text for the requested arrive step.
        assertEquals("Trip " + id + " cannot be set to arrive (it is cancel)", ShadowToast.getTextOfLatestToast());
        // The app keeps the trip at "accept", and the button keeps its pick label.
        assertEquals("accept", AppData.getInstance(controller).getTripModel().tripStatus);
        assertEquals(Localizer.getLocalizerString("k_20_s4_pick"), ((Button) activity.findViewById(R.id.btn_trip_action)).getText().toString());
    }

    @Test
    public void noRecordedDistanceSendsZeroWhereTheTripBeganAndTheStoredDistanceElsewhere() {
        String id = acceptedTrip("begin");
        // An actual pickup point is stored, and the trip is read again so the model carries it.
        store.update("trips", id, Map.of("trip_actual_pick_lat", "40.7000", "trip_actual_pick_lng", "-74.0000", "actual_from_loc", "5th Avenue 1"));
        TripModel tripModel = new TripModel();
        assertTrue(TripModel.parseJsonWithTripModel(TestSupport.post("tripapi/gettrips", Map.of("api_key", driver.getApiKey(), "trip_id", id)), tripModel));
        tripModel.tripStatus = "completed";   // nothing recorded: tripDistance "0.0"
        tripModel.actual_drop_lat = "40.7000";
        tripModel.actual_drop_lng = "-74.0000";
        // With the actual drop equal to the actual pickup, the distance sent is "0.00"; moving the
        // drop 0.045 degrees north gives "5.00".
        assertEquals("0.00", tripModel.getParams(1, null, null).get("trip_distance"));
        tripModel.actual_drop_lat = "40.7450";
        assertEquals("5.00", tripModel.getParams(1, null, null).get("trip_distance"));
    }

    @Test
    public void freeWaitAndBreakLongerThanTheTripChargeNoMinutes() {
        SimpleDateFormat server = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        server.setTimeZone(TimeZone.getTimeZone("GMT"));
        controller.pref.setTripStartTime(server.format(new Date(System.currentTimeMillis() - 570_000)));   // 10 min
        // A calculator for a 5.0 km trip in city "1"; calculateFare takes the free-wait and break
        // minutes, here 8 and 4.
        TripFareCalculator calculator = new TripFareCalculator(controller, 5.0, null, "1");
        // by hand: 3.00 + (5 - 2) x 1.20 + 0 min (10 - 8 free - 4 break) + 8 x 0.25 waiting = 8.60; + 5 % city tax = 9.03
        assertEquals(9.03, calculator.calculateFare(8, 4).getTotalPrice(), 0.001);
    }
}
