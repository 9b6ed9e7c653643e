/*
 * Fetches a driving route between two points from the Google Directions web service and wraps the
 * reply for map drawing and tracking. getRoute builds the request URL from the source and
 * destination and queues a Volley GET through WebService. On reply, ParseRoute turns the "routes"
 * array into Route objects inside a RouteResponse, which is handed to GoogleSDRouteCallBack; a
 * network or parse failure passes null instead. The RouteResponse then draws the polylines and
 * destination marker, fits the camera to the first route's bounds, and answers nearest-point and
 * off-route checks against the parsed points.
 */
package com.driver.hire_me.model.mapHelper;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.driver.hire_me.R;
import com.driver.hire_me.activities.SingleModeActivity;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.grepixutils.WebService;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSDRoute {

    /**
     * Set once at construction; every getRoute call reads them to build the URL.
     */
    private final LatLng srourceLoc;
    private final LatLng destinationLoc;
    private final Context context;

    public GoogleSDRoute(Context context, LatLng srourceLoc, LatLng destinationLoc) {
        this.context = context;
        this.srourceLoc = srourceLoc;
        this.destinationLoc = destinationLoc;
    }

    public GoogleSDRoute(Context context, LatLng srourceLoc, LatLng destinationLoc, String url) {
        this.context = context;
        this.srourceLoc = srourceLoc;
        this.destinationLoc = destinationLoc;
    }

    class ParseRoute {

        private final JSONObject jObject;

        ParseRoute(JSONObject jObject) {
            this.jObject = jObject;
        }

        /**
         * Builds one Route per entry in "routes". Each iteration overwrites the totals, so with
         * several routes the response carries the last route's distance and duration, while
         * routesObject keeps all of them. An empty array gives an empty list with null text and
         * zero numbers. A missing "routes" key throws JSONException, which handleDirectionResponse
         * turns into a null callback.
         */
        RouteResponse parse() throws JSONException {

            RouteResponse routeResponse = new RouteResponse();
            ArrayList<Route> routes = new ArrayList<>();
            JSONArray jRoutes;

            /** Traversing all routes */
            jRoutes = jObject.getJSONArray("routes");
            for (int i = 0; i < jRoutes.length(); i++) {
                Route route = new Route(jRoutes.getJSONObject(i));

                routeResponse.distanceFloat = route.getTotalDistance();
                routeResponse.durationInt = route.getTotalDuration();
                // The "distance" text field is filled from the distance-in-km getter, and
                // "duration" from the minutes getter.
                routeResponse.distance = route.getTotalDistanceInKm();
                routeResponse.duration = route.getTotalDurationInMin();

                routes.add(route);
            }

            routeResponse.routesObject = routes;
            return routeResponse;
        }
    }

    /**
     * The callback runs once, from Volley, on reply or error. If queueing itself throws, the error
     * is only logged and the callback is not called.
     */
    private void getRoute(final GoogleSDRouteCallBack callBack, String url) {

        StringRequest stringRequest = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleDirectionResponse(response, callBack);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error a toast is shown and the callback gets null, as for
                        // a reply that does not parse.
                        Toast.makeText(context, "" + error, Toast.LENGTH_SHORT).show();
                        callBack.onCompleteSDRoute(null);
                    }
                }) {
        };

        // Each attempt may wait up to 100000 ms (100 s), with Volley's default retry count and
        // backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));


        try {
            WebService.addToRequestQueue(context, stringRequest);
        } catch (Exception e) {
            Log.e(GoogleSDRoute.class.getSimpleName(), "getRoute: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the URL from the constructor's points and returns at once; the result arrives later
     * through the callback.
     */
    public void getRoute(final GoogleSDRouteCallBack callBack) {
        final String url = getDirectionsUrl(srourceLoc, destinationLoc, callBack);
        getRoute(callBack, url);
    }

    /**
     * Bad JSON and parse errors alike reach the callback as null, the same as a network error.
     */
    private void handleDirectionResponse(String response, GoogleSDRouteCallBack callBack) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            callBack.onCompleteSDRoute(new ParseRoute(jsonObject).parse());

        } catch (Exception e) {
            e.printStackTrace();
            callBack.onCompleteSDRoute(null);
        }
    }

    /**
     * The key value comes from SlideMainActivity's controller when that is set, else from
     * SingleModeActivity's; one of the two must be non-null, or this throws before the URL is
     * built.
     */
    private String getDirectionsUrl(LatLng origin, LatLng dest, GoogleSDRouteCallBack callBack) {

        String parameters = "";
        String apiKey = null;
        if(SlideMainActivity.controller != null){
            apiKey = SlideMainActivity.controller.getConstantsValueForKey("gkey");
        }
        else {
            apiKey = SingleModeActivity.controller.getConstantsValueForKey("gkey");
        }
        // With origin 12.5,77.1 and destination 12.6,77.2 the query becomes
        // origin=12.5,77.1&destination=12.6,77.2&key=…&sensor=true.
        try {
            // Origin of route
            String str_origin = "origin=" + origin.latitude + "," + origin.longitude;

            // Destination of route
            String str_dest = "destination=" + dest.latitude + "," + dest.longitude;

            // key
            String api_key = "key=" + apiKey;

            // Sensor enabled
            String sensor = "sensor=true";

            // Building the parameters to the web service
            parameters = str_origin + "&" + str_dest + "&" + api_key + "&" + sensor;

        } catch (Exception e) {
            callBack.onCompleteSDRoute(null);
        }

        // Building the url to the web service
        return "https://maps.googleapis.com/maps/api/directions/json?" + parameters;
    }

    /**
     * Only latitude and longitude are set, which is all distanceTo needs.
     */
    private Location convertLatLngToLocation(LatLng latLng) {
        Location location = new Location("");
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        return location;
    }

    /**
     * Finds the route point nearest the location, plus the route from its last point back to that
     * nearest one. legPoints must be non-empty, or get(0) throws. The strict < keeps the earlier
     * point on ties. Example: for [A, B, C, D] with B nearest, latLngsRouteData is [D, C, B].
     */
    private DataTest nearestLatLngTest(ArrayList<LatLng> legPoints, Location location) {
        LatLng latLng = legPoints.get(0);
        DataTest dataTest = new DataTest();
        ArrayList<LatLng> latLngsRouteData = new ArrayList<>();

        for (int i = 0; i < legPoints.size(); i++) {
            Location l1 = convertLatLngToLocation(legPoints.get(i));
            Location l2 = convertLatLngToLocation(latLng);
            if (l1.distanceTo(location) < l2.distanceTo(location)) {
                latLng = legPoints.get(i);
            }
        }

        for (int i = legPoints.size() - 1; i >= 0; i--) {

            LatLng point = legPoints.get(i);

            // Reference comparison matches the very element chosen above, so the backward scan
            // stops at its position and includes it.
            if (point == latLng) {
                latLngsRouteData.add(latLng);
                break;
            }

            latLngsRouteData.add(point);
        }

        dataTest.latLng = latLng;
        dataTest.latLngsRouteData = latLngsRouteData;

        return dataTest;
    }

    /**
     * Pairs the nearest route point with the reversed tail of the route ending at it.
     */
    public class DataTest {
        public LatLng latLng;
        public ArrayList<LatLng> latLngsRouteData;
    }

    /**
     * Parsed directions for one request. ParseRoute fills routesObject and the distance and
     * duration fields, while srcLoc and destLoc are set only when makePloylineOnMap runs.
     */
    public class RouteResponse {

        public final ArrayList<String> maneuver = new ArrayList<>();
        public final ArrayList<String> dis = new ArrayList<>();
        public final ArrayList<Double> ending_lat = new ArrayList<>();
        public final ArrayList<Double> ending_long = new ArrayList<>();

        public ArrayList<Route> routesObject;
        LatLng destLoc;
        String distance;
        float distanceFloat;
        int durationInt;
        String duration;
        public LatLng srcLoc;

        /**
         * Draws with camera movement on and line width 8.
         */
        public ArrayList<Polyline> addRouteOnMap(GoogleMap googleMap, int vehicle_type) {
            return addRouteOnMap(googleMap, true, 8, vehicle_type);
        }

        public Marker addStartLocation(GoogleMap googleMap, LatLng latLng) {
            Marker marker = null;
            if (latLng != null) {
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.car_icon)));

            }

            return marker;
        }

        /**
         * Adds one black, geodesic polyline per route at z-index 4 and returns the added lines.
         * The destination marker icon depends on whether vehicle_type is 2.
         */
        public ArrayList<Polyline> addRouteOnMap(GoogleMap googleMap, boolean navigateCameraToRoute, int weight, int vehicle_type) {

            ArrayList<PolylineOptions> polylineOptions = makePloylineOnMap();
            ArrayList<Polyline> newPoly = new ArrayList<>();

            int size = polylineOptions.size();

            for (int i = 0; i < size; i++) {
                polylineOptions.get(i).width(weight);
                polylineOptions.get(i).color(Color.BLACK);
                polylineOptions.get(i).geodesic(true);
                polylineOptions.get(i).zIndex(4);
                newPoly.add(googleMap.addPolyline(polylineOptions.get(i)));
            }
            // destLoc was just set by makePloylineOnMap, so the marker sits on the last route's
            // final point; without routes or an earlier value, no marker is added.
            if (destLoc != null) {
                if (vehicle_type == 2) {
                    googleMap.addMarker(new MarkerOptions()
                            .position(destLoc)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.destination11)));
                } else
                    googleMap.addMarker(new MarkerOptions()
                            .position(destLoc)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marker_25)));
            }

            if (navigateCameraToRoute && routesObject != null && routesObject.size() > 0) {
                Route route = routesObject.get(0);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(route.bounds.northeast);
                builder.include(route.bounds.southwest);
                LatLngBounds bounds = builder.build();
                // Fits the first route's bounds with 100 px padding; that route's bounds must be
                // non-null.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                googleMap.animateCamera(cameraUpdate);
            }
            return newPoly;
        }

        /**
         * Also sets srcLoc and destLoc to the first and last points of each route, so the last
         * route's values remain. A route with no points throws inside the try, and the polylines
         * built so far are returned.
         */
        ArrayList<PolylineOptions> makePloylineOnMap() {

            ArrayList<PolylineOptions> routePolyline = new ArrayList<>();

            if (routesObject != null) {

                try {
                    for (int i = 0; i < routesObject.size(); i++) {
                        PolylineOptions polOptions = new PolylineOptions();
                        Route route = routesObject.get(i);
                        polOptions.addAll(route.points);
                        routePolyline.add(polOptions);
                        srcLoc = route.points.get(0);
                        destLoc = route.points.get(route.points.size() - 1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return routePolyline;
        }

        /**
         * Uses only the first route, joining the points of its legs and their steps in order;
         * returns null when there are no routes.
         */
        public DataTest findNearestLocationTest(Location location) {

            if (routesObject != null && routesObject.size() > 0) {

                ArrayList<Leg> legs = routesObject.get(0).legs;

                ArrayList<LatLng> points = new ArrayList<>();

                for (int i = 0; i < legs.size(); i++) {

                    Leg leg = legs.get(i);

                    for (int j = 0; j < leg.steps.size(); j++) {
                        Step step = leg.steps.get(j);
                        points.addAll(step.points);
                    }

                }

                return nearestLatLngTest(points, location);
            } else {
                return null;
            }
        }

        private Location convertLatLngToLocation(LatLng latLng) {
            Location location = new Location("");
            location.setLatitude(latLng.latitude);
            location.setLongitude(latLng.longitude);
            return location;
        }

        /**
         * Checks whether a location is off the route.
         * Returns false if it lies within 80 m of any route point, else true.
         *
         * @param location Location of marker which you have to check
         * @return true || false
         */
        public boolean isOnOffRoute(Location location) {

            if (routesObject != null) {

                // Scans every point of every route and returns at the first one within range; with
                // no routes it reports off-route.
                for (int k = 0; k < routesObject.size(); k++) {
                    ArrayList<Leg> legs = routesObject.get(k).legs;

                    for (int i = 0; i < legs.size(); i++) {

                        Leg leg = legs.get(i);

                        for (int j = 0; j < leg.steps.size(); j++) {

                            Step step = leg.steps.get(j);

                            for (int l = 0; l < step.points.size(); l++) {
                                if (convertLatLngToLocation(step.points.get(l)).distanceTo(location) < 80) {
                                    return false;
                                }
                            }
                        }

                    }
                }
            }

            return true;
        }

    }

    public interface GoogleSDRouteCallBack {
        void onCompleteSDRoute(RouteResponse routeResponse);
    }

}
