/*
 * Parses one leg of a Directions route. The numeric "value" of distance and duration is kept
 * (metres and seconds in that service), and each "steps" entry becomes a Step, in order. The start
 * and end points and the text fields are read but held only locally. Any missing key or wrong type
 * throws JSONException and stops the whole leg.
 */
package com.driver.hire_me.model.mapHelper;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Leg {
      int durationValue;
      int distanceValue;
      final ArrayList<Step> steps = new ArrayList<>();
      public Leg(JSONObject json)
    throws JSONException {
    LatLng startLocation = new LatLng(json.getJSONObject("start_location").getDouble("lat"),
        json.getJSONObject("start_location").getDouble("lng"));
    LatLng endLocation = new LatLng(json.getJSONObject("end_location").getDouble("lat"),
        json.getJSONObject("end_location").getDouble("lng"));
    String distance = json.getJSONObject("distance").getString("text");
    distanceValue = json.getJSONObject("distance").getInt("value");
    String duration = json.getJSONObject("duration").getString("text");
    durationValue = json.getJSONObject("duration").getInt("value");
    JSONArray jSteps = json.getJSONArray("steps");
    for (int i = 0; i < jSteps.length();
        i++)
    {
      Step step = new Step(jSteps.getJSONObject(i));
      steps.add(step);
    }
  }
}
