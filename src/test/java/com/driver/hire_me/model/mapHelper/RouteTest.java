/*
 * Builds a Route from a Directions-style JSON object with bounds, two identical legs and one
 * overview polyline. It then checks the decoded points, the bounds, each leg's step points, and
 * the distance and duration totals summed across legs.
 */
package com.driver.hire_me.model.mapHelper;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /** Google's documented example: (38.5,-120.2), (40.7,-120.95), (43.252,-126.453). */
    private static final String POLYLINE = "_p~iF~ps|U_ulLnnqC_mqNvxq`@";

    @Test
    public void readsBoundsLegsAndDecodesPolylines() throws Exception {
        // Both legs use the same point for start and end; for the totals, only their distance and
        // duration values matter.
        String point = "{\"lat\":38.5,\"lng\":-120.2}";
        String leg = "{\"start_location\":" + point + ",\"end_location\":" + point
                + ",\"distance\":{\"text\":\"1.5 km\",\"value\":1500},\"duration\":{\"text\":\"5 mins\",\"value\":300},"
                + "\"steps\":[{\"polyline\":{\"points\":\"" + POLYLINE + "\"}}]}";
        Route route = new Route(new JSONObject("{\"bounds\":{\"northeast\":{\"lat\":43.252,\"lng\":-120.2},"
                + "\"southwest\":{\"lat\":38.5,\"lng\":-126.453}},\"legs\":[" + leg + "," + leg + "],"
                + "\"overview_polyline\":{\"points\":\"" + POLYLINE + "\"}}"));

        // route.points comes from overview_polyline and is decoded into the three coordinates
        // listed with the constant.
        assertEquals(3, route.points.size());
        assertLatLng(38.5, -120.2, route.points.get(0));
        assertLatLng(40.7, -120.95, route.points.get(1));
        assertLatLng(43.252, -126.453, route.points.get(2));
        assertLatLng(43.252, -120.2, route.bounds.northeast);
        assertEquals(2, route.legs.size());
        // Each step's polyline is decoded on its own, so the second leg's single step also yields
        // three points.
        assertEquals(3, route.legs.get(1).steps.get(0).points.size());
        // Totals add the legs' value fields: 1500 m twice gives 3000, and 300 s twice gives 600.
        assertEquals(3000f, route.getTotalDistance(), 0);
        assertEquals(600, route.getTotalDuration());
        // In kilometres, 3000 / 1000 is shown with two decimals as "3.00", and 600 s / 60 is shown
        // as "10" minutes.
        assertEquals("3.00", route.getTotalDistanceInKm());
        assertEquals("10", route.getTotalDurationInMin());
    }

    private static void assertLatLng(double lat, double lng, LatLng actual) {
        // The tolerance of 1e-6 degrees is finer than the 1e-5 steps of the polyline encoding, so
        // decoded values must match the listed ones closely.
        assertEquals(lat, actual.latitude, 1e-6);
        assertEquals(lng, actual.longitude, 1e-6);
    }
}
