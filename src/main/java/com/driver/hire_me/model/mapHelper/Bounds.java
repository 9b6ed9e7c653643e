/*
 * Holds a route's north-east and south-west corners, read from the "lat"/"lng" of "northeast" and
 * "southwest"; a missing key throws JSONException.
 */
package com.driver.hire_me.model.mapHelper;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class Bounds {
    LatLng northeast;
    LatLng southwest;

    public Bounds(JSONObject json)
            throws JSONException {
        JSONObject ne = json.getJSONObject("northeast");
        JSONObject sw = json.getJSONObject("southwest");
        northeast = new LatLng(ne.getDouble("lat"), ne.getDouble("lng"));
        southwest = new LatLng(sw.getDouble("lat"), sw.getDouble("lng"));
    }
}
