package com.driver.hire_me.model.mapHelper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One route of a Directions reply: its bounds, its legs and the points of its overview polyline.
 * Requires "bounds", "legs" and "overview_polyline", or a JSONException is thrown.
 */
public class Route {

    final Bounds bounds;
    final ArrayList<Leg> legs = new ArrayList<>();
    final List<LatLng> points;

    public Route(JSONObject json) throws JSONException {
        bounds = new Bounds(json.getJSONObject("bounds"));
        JSONArray jLegs = json.getJSONArray("legs");
        for (int i = 0; i < jLegs.length(); i++) {
            legs.add(new Leg(jLegs.getJSONObject(i)));
        }
        // The decoding is not wrapped, so a truncated "points" string throws
        // StringIndexOutOfBoundsException, which the declared JSONException does not cover.
        points = decodePolyline(json.getJSONObject("overview_polyline").getString("points"));
    }

    /** Total distance of the legs in metres. */
    public float getTotalDistance() {
        float metres = 0;
        for (Leg leg : legs) metres += leg.distanceValue;
        return metres;
    }

    /** Total duration of the legs in seconds. */
    public int getTotalDuration() {
        int seconds = 0;
        for (Leg leg : legs) seconds += leg.durationValue;
        return seconds;
    }

    /** Total distance in km, as text with two decimals. */
    public String getTotalDistanceInKm() {
        // Locale.US keeps '.' as the decimal mark on every device; for example, 12340 m gives
        // "12.34".
        return String.format(Locale.US, "%.2f", getTotalDistance() / 1000);
    }

    /** Total duration in whole minutes, as text. */
    public String getTotalDurationInMin() {
        // Rounds to the nearest minute: 89 s gives 1, and 90 s gives 2.
        return String.valueOf(Math.round(getTotalDuration() / 60f));
    }

    /** The points of a polyline in Google's encoded polyline format. */
    static List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0, result = 0, b;
                do {
                    // Each character is 63 plus a 5-bit chunk, low chunks first; the 0x20 bit set
                    // means another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit is the sign: result 5 gives -3, and result 4 gives 2.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            // Values are deltas from the previous point, so points must be decoded in order from
            // the start.
            lat += delta[0];
            lng += delta[1];
            // Coordinates are sent as degrees times 100000; for example, 3850000 becomes 38.5.
            points.add(new LatLng(lat / 1e5, lng / 1e5));
        }
        return points;
    }
}
