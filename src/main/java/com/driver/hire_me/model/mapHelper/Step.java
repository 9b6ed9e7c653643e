package com.driver.hire_me.model.mapHelper;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** One step of a Directions leg: the points of its polyline. Requires "polyline", or a JSONException is thrown. */
public class Step {

    final List<LatLng> points;

    public Step(JSONObject json) throws JSONException {
        // Uses Route's decoder; a missing "polyline" or "points" key throws JSONException from
        // here.
        points = Route.decodePolyline(json.getJSONObject("polyline").getString("points"));
    }
}
