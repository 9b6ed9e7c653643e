/*
 * Covers a two-stop delivery request opened from the main screen's request list: the request
 * screen, accepting, rejecting, the details screen with each stop's image, and a stop with no
 * amount. Setup signs in driver 1 as available at a set location and adds two delivery trips that
 * share m_trip_id 77. openFirstRequest starts the main screen, taps the first row and builds
 * DeliveryRequestActivity from the intent that was started. The main controller is kept in a field
 * so @After can tear it down and the accept test can feed a result back to it.
 */
package com.driver.hire_me.modules.deliveryModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.SingleModeActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.model.Driver;
import com.driver.hire_me.model.TripModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;
import standin.Store;

/** An incoming delivery request from the main screen's request list, its stops and images. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryRequestTest {

    /**
     * The Store is kept so the tests can read and change trip rows after the screens act.
     */
    private Store store;
    private ActivityController<SlideMainActivity> main;
    /**
     * Trip ids the Store returned for the two stops, in the order they were added; first is the
     * stop whose request is opened.
     */
    private String first, second;
    /**
     * The started request intent is kept so the accept test can hand the same intent back to the
     * main screen with receiveResult.
     */
    private Intent request;

    @Before
    public void aDeliveryRequestNearAnOnlineDriver() {
        Driver driver = TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
        // The driver is marked available and given a current location before the list is opened,
        // so the main screen sees an online driver near the pickup.
        driver.setD_is_available("1");
        TestSupport.controller().setLoggedDriver(driver);
        TestSupport.controller().pref.setlocation("40.7130", "-74.0050", "0");
        // Both stops share the pickup, m_trip_id, payer and notes. They differ only in address,
        // drop point, amount and images, and only the first stop has an image entry.
        first = store.addTrip(stop("Bleecker Street 4", 40.7300, -74.0000, "12.50",
                "[{\"img_path\":\"refer_banner.png\",\"img_description\":\"Flowers\"}]"));
        second = store.addTrip(stop("Spring Street 7", 40.7250, -73.9990, "7.50", "[]"));
    }

    @After
    public void close() {
        // main stays null if a test fails before openFirstRequest sets it.
        if (main != null) main.pause().stop().destroy();
    }

    /**
     * Every value is a string, so the drop coordinates are turned into text with String.valueOf.
     */
    private static Map<String, String> stop(String to, double dropLat, double dropLng, String amount, String images) {
        Map<String, String> t = new HashMap<>();
        t.put("is_delivery", "1");
        t.put("m_trip_id", "77");
        t.put("trip_from_loc", "Warehouse, Pier 17");
        t.put("trip_to_loc", to);
        t.put("trip_scheduled_pick_lat", "40.7060");
        t.put("trip_scheduled_pick_lng", "-74.0030");
        t.put("trip_scheduled_drop_lat", String.valueOf(dropLat));
        t.put("trip_scheduled_drop_lng", String.valueOf(dropLng));
        t.put("trip_pay_amount", amount);
        t.put("paid_by", "Sender");
        t.put("delivery_notes", "Fragile");
        t.put("image", images);
        return t;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Activity lookups go through the decor view so one helper serves both whole screens and
     * single stop rows.
     */
    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps the first request of the main screen's list and opens the request screen it starts. */
    private DeliveryRequestActivity openFirstRequest() {
        main = Robolectric.buildActivity(SlideMainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.req_listView);
        // The list fills from the backend after start, so the test waits until both stops are in
        // the adapter.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        // The row's child req_layou is clicked, and the request screen is started from that view's
        // click.
        list.getAdapter().getView(0, null, list).findViewById(R.id.req_layou).performClick();
        request = TestSupport.nextStarted();
        // filterEquals with the next activity started for a result shows the request was launched
        // for a result, which the accept test needs to deliver RESULT_OK back.
        assertTrue(request.filterEquals(shadowOf(main.get()).getNextStartedActivityForResult().intent));
        assertEquals(DeliveryRequestActivity.class.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(DeliveryRequestActivity.class, request).setup().get();
    }

    @Test
    public void theRequestShowsPickupDistanceAndStopsAndAcceptingTakesIt() {
        DeliveryRequestActivity screen = openFirstRequest();
        assertEquals("Warehouse, Pier 17", text(screen, R.id.pickupAddress));
        // 40.7130,-74.0050 to 40.7060,-74.0030: 0.80 km on the great circle (Distance Matrix stand-in).
        TestSupport.idleUntil(() -> text(screen, R.id.pickupDistance).equals("0.80 km"));
        LinearLayout stops = screen.findViewById(R.id.destinationLayout);
        // Stop rows are added after loading, in the order the trips were added.
        TestSupport.idleUntil(() -> stops.getChildCount() == 2);
        assertEquals("Bleecker Street 4", text(stops.getChildAt(0), R.id.delivery_address));
        assertEquals("Spring Street 7", text(stops.getChildAt(1), R.id.delivery_address));
        assertEquals("Sender", text(screen, R.id.paid_by));
        // endsWith skips the currency prefix. The request screen shows the first stop's own 12.50,
        // not the delivery's total.
        assertTrue(text(screen, R.id.tripAmount).endsWith("12.50"));

        screen.findViewById(R.id.accept).performClick();
        // Accept sets RESULT_OK on the request screen. Robolectric does not carry results between
        // activities by itself, so the test delivers the result to the main screen by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals(SingleModeActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertEquals("accept", store.trip(first).get("trip_status"));
        assertEquals("1", store.trip(first).get("driver_id"));
        assertEquals("accept", store.trip(second).get("trip_status"));   // the delivery's other stop with it
    }

    @Test
    public void rejectingRecordsTheRequestAndGoesBackToTheMainScreen() {
        DeliveryRequestActivity screen = openFirstRequest();
        screen.findViewById(R.id.reject).performClick();
        assertEquals("You rejected the request", ShadowToast.getTextOfLatestToast());
        // Only the opened stop's id is stored as the rejected trip.
        assertEquals(first, TestSupport.controller().pref.getRejectedTrip());
        assertEquals(SlideMainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDetailsListEachStopWithItsImage() {
        DeliveryRequestActivity request = openFirstRequest();
        TestSupport.idleUntil(() -> ((LinearLayout) request.findViewById(R.id.destinationLayout)).getChildCount() == 2);
        // The wait above makes sure both stops are loaded before the details button is tapped.
        request.findViewById(R.id.btnShowDetails).performClick();
        Intent details = TestSupport.nextStarted();
        DeliveryDetailsActivity screen = Robolectric.buildActivity(DeliveryDetailsActivity.class, details).setup().get();
        RecyclerView stops = screen.findViewById(R.id.deliveryList);
        // The adapter may be unset at first, so the test awaits both its presence and its count of
        // 2.
        TestSupport.idleUntil(() -> stops.getAdapter() != null && stops.getAdapter().getItemCount() == 2);
        // The details cost is the sum of both stops, 12.50 + 7.50 = 20.00.
        assertTrue(text(screen, R.id.cost_value).endsWith("20.00"));
        assertEquals("Warehouse, Pier 17", text(screen, R.id.pickup_name_delivery));
        // measure(0, 0) passes UNSPECIFIED specs, and the 1000x3000 layout gives the rows room so
        // the first stop's view exists.
        stops.measure(0, 0);
        stops.layout(0, 0, 1000, 3000);
        View stop = stops.getLayoutManager().findViewByPosition(0);
        assertEquals("Bleecker Street 4", text(stop, R.id.drop_location));
        assertEquals("Fragile", text(stop, R.id.description_Delicvcery));

        stop.findViewById(R.id.tvViewImage).performClick();
        Intent image = TestSupport.nextStarted();
        // The image URL is the server's image path joined with the stop's img_path.
        assertEquals("https://images.example/ver5.1/webservices/images/originals/refer_banner.png", image.getStringExtra("img_url"));
        ViewImageActivity viewer = Robolectric.buildActivity(ViewImageActivity.class, image).setup().get();
        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aStopWithoutAnAmountCountsAsNothingAndTheTripsDriverIsNamed() {
        // The first stop's amount is emptied in the Store before the list is opened, so the
        // screens read the empty value.
        store.update("trips", first, Map.of("trip_pay_amount", ""));
        DeliveryRequestActivity request = openFirstRequest();
        // The empty amount is shown as 0.00.
        assertTrue(text(request, R.id.tripAmount).endsWith("0.00"));
        TripModel trip = (TripModel) request.getIntent().getSerializableExtra("trip_history");
        trip.driver = TestSupport.controller().getLoggedDriver();   // the trip's own nested driver stays unset
        // The details screen is started by hand with the edited trip as the tripModel extra.
        Intent details = new Intent(request, DeliveryDetailsActivity.class).putExtra("tripModel", trip);
        DeliveryDetailsActivity screen = Robolectric.buildActivity(DeliveryDetailsActivity.class, details).setup().get();
        // The driver name shown comes from the logged driver set on the trip above.
        assertEquals("Dan Driver", text(screen, R.id.driver_name_delivery));
        // The total becomes 0.00 + 7.50 from the second stop, so the empty amount adds nothing.
        TestSupport.idleUntil(() -> text(screen, R.id.cost_value).endsWith("7.50"));
    }
}
