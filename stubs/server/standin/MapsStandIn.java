// Stand-in for Google's Directions and Distance Matrix web services (maps.googleapis.com): straight-line answers computed from the coordinates asked for.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Distances are great-circle metres; durations assume Store.SPEED_KMH; polylines are Google's encoding of the straight legs. */
final class MapsStandIn {
    private MapsStandIn() { }

    /** /maps/api/directions/json?origin=lat,lng&destination=lat,lng[&waypoints=lat,lng|...] */
    static JsonObject directions(Map<String, String> p) {
        JsonObject r = new JsonObject();
        List<double[]> pts = new ArrayList<>();
        pts.add(point(p.get("origin")));
        String w = p.getOrDefault("waypoints", "");
        // Text starting with "optimize" is skipped, so the remaining waypoints keep their given
        // order; Google can reorder them and report that order in waypoint_order, which here stays
        // empty.
        if (!w.isEmpty()) for (String x : w.split("\\|")) if (!x.startsWith("optimize")) pts.add(point(x));
        pts.add(point(p.get("destination")));
        JsonArray routes = new JsonArray();
        // Only lat,lng text is read: where Google would geocode an address, here the whole request
        // gets NOT_FOUND with no routes.
        if (pts.contains(null)) {
            r.addProperty("status", "NOT_FOUND");
            r.addProperty("error_message", "origin, destination and waypoints must be lat,lng");
            r.add("routes", routes);
            return r;
        }
        boolean imperial = "imperial".equalsIgnoreCase(p.get("units"));
        double n = -90, s = 90, e = -180, wst = 180;
        JsonArray legs = new JsonArray();
        for (int i = 0; i + 1 < pts.size(); i++) {
            double[] a = pts.get(i), b = pts.get(i + 1);
            n = Math.max(n, Math.max(a[0], b[0])); s = Math.min(s, Math.min(a[0], b[0]));
            e = Math.max(e, Math.max(a[1], b[1])); wst = Math.min(wst, Math.min(a[1], b[1]));
            JsonObject leg = span(a, b, imperial);
            leg.addProperty("start_address", a[0] + "," + a[1]);
            leg.addProperty("end_address", b[0] + "," + b[1]);
            // Each leg gets one straight step, unlike Google's turn-by-turn steps.
            JsonObject step = span(a, b, imperial);
            step.add("polyline", points(a, b));
            step.addProperty("travel_mode", "DRIVING");
            step.addProperty("html_instructions", "Head to the destination");
            JsonArray steps = new JsonArray();
            steps.add(step);
            leg.add("steps", steps);
            leg.add("via_waypoint", new JsonArray());
            legs.add(leg);
        }
        JsonObject bounds = new JsonObject();
        bounds.add("northeast", latLng(new double[]{n, e}));
        bounds.add("southwest", latLng(new double[]{s, wst}));
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.add("legs", legs);
        route.add("overview_polyline", points(pts.toArray(new double[0][])));
        route.addProperty("summary", "Straight line");
        route.add("warnings", new JsonArray());
        route.add("waypoint_order", new JsonArray());
        routes.add(route);
        // Left empty, while Google lists a geocoding entry for each origin, waypoint and
        // destination.
        r.add("geocoded_waypoints", new JsonArray());
        r.add("routes", routes);
        r.addProperty("status", "OK");
        return r;
    }

    /** /maps/api/distancematrix/json?origins=a|b&destinations=c|d[&units=imperial]; values always metres and seconds. */
    static JsonObject matrix(Map<String, String> p) {
        JsonObject r = new JsonObject();
        String o = p.getOrDefault("origins", ""), d = p.getOrDefault("destinations", "");
        if (o.isEmpty() || d.isEmpty()) {
            r.addProperty("status", "INVALID_REQUEST");
            r.add("rows", new JsonArray());
            return r;
        }
        boolean imperial = "imperial".equalsIgnoreCase(p.get("units"));
        JsonArray origins = new JsonArray(), dests = new JsonArray(), rows = new JsonArray();
        for (String x : d.split("\\|")) dests.add(x);
        for (String x : o.split("\\|")) {
            origins.add(x);
            JsonArray elements = new JsonArray();
            for (String y : d.split("\\|")) {
                double[] a = point(x), b = point(y);
                // A point that is not lat,lng gives an element holding only status NOT_FOUND
                // instead of a geocoded distance, and the address lists echo the raw strings
                // rather than formatted addresses.
                JsonObject el = a == null || b == null ? new JsonObject() : span(a, b, imperial);
                el.addProperty("status", a == null || b == null ? "NOT_FOUND" : "OK");
                elements.add(el);
            }
            JsonObject row = new JsonObject();
            row.add("elements", elements);
            rows.add(row);
        }
        r.add("destination_addresses", dests);
        r.add("origin_addresses", origins);
        r.add("rows", rows);
        r.addProperty("status", "OK");
        return r;
    }

    private static JsonObject span(double[] a, double[] b, boolean imperial) {
        double m = Store.metres(a, b);
        int secs = (int) Math.round(m / (Store.SPEED_KMH / 3.6));
        JsonObject o = new JsonObject();
        o.add("distance", value(distanceText(m, imperial), (int) Math.round(m)));
        o.add("duration", value(durationText(secs), secs));
        o.add("start_location", latLng(a));
        o.add("end_location", latLng(b));
        return o;
    }

    private static JsonObject value(String text, int value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject latLng(double[] p) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", p[0]);
        o.addProperty("lng", p[1]);
        return o;
    }

    static String distanceText(double m, boolean imperial) {
        if (imperial) {
            double mi = m / 1609.344;
            return mi < 0.1 ? Math.round(m * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", mi);
        }
        return m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000);
    }

    static String durationText(int secs) {
        int mins = Math.max(1, Math.round(secs / 60f)), h = mins / 60, mm = mins % 60;
        String minText = mm + (mm == 1 ? " min" : " mins");
        if (h == 0) return minText;
        return h + (h == 1 ? " hour" : " hours") + (mm == 0 ? "" : " " + minText);
    }

    private static double[] point(String s) {
        if (s == null) return null;
        String[] x = s.trim().split(",");
        return x.length == 2 ? Store.latLng(x[0], x[1]) : null;
    }

    private static JsonObject points(double[]... pts) {
        StringBuilder sb = new StringBuilder();
        long plat = 0, plng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - plat, sb);
            encode(lng - plng, sb);
            plat = lat;
            plng = lng;
        }
        JsonObject o = new JsonObject();
        o.addProperty("points", sb.toString());
        return o;
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
