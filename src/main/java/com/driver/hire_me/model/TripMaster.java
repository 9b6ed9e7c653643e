package com.driver.hire_me.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

/**
 * A multi-trip (mtripapi/getmtrips): a delivery or shared ride made of several trips,
 * {"m_trip_id":..,"trips":[trip..]}.
 */
public class TripMaster extends BaseModel {

    private List<Trip> trips;

    /**
     * Takes the multi-trip object, or a whole reply whose "response" is that object or an array
     * holding it first; null when there is none or the JSON is malformed.
     */
    public static TripMaster parseTripMaster(String json) {
        try {
            JsonObject object = new JsonParser().parse(json).getAsJsonObject();
            JsonElement response = object.get("response");
            // An empty array is left in place; since it is not an object, the method returns null.
            if (response != null && response.isJsonArray() && response.getAsJsonArray().size() > 0) {
                response = response.getAsJsonArray().get(0);
            }
            if (response != null) {
                return response.isJsonObject() ? new Gson().fromJson(response, TripMaster.class) : null;
            }
            // With no "response" key, the top-level object is itself the multi-trip.
            return new Gson().fromJson(object, TripMaster.class);
        } catch (RuntimeException e) {
            // Malformed text, a top-level array or empty text, and Gson type mismatches all land
            // here and yield null after logging.
            e.printStackTrace();
            return null;
        }
    }

    public List<Trip> getTrips() {
        return trips;
    }
}
