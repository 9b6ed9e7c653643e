// Stand-in for the driver app's backend database: an in-memory, thread-safe store loaded from stubs/data/backend.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Tables of rows; every row is a map of strings keyed by the server's JSON field names.
 * Tables: drivers, users, trips, mtrips, recurring_trips, transactions, payouts, referrals,
 * notifications, assets, subscriptions, cities, categories, languages, rejections, tripdata,
 * pushes, sms. Also constants, settings, translations (lang -> key -> text), images and pages.
 * Every public method locks the store; the server holds the same lock for a whole request.
 */
public final class Store {
    static final Map<String, String> ID = new LinkedHashMap<>();
    static {
        String[] t = {"drivers", "driver_id", "users", "user_id", "trips", "trip_id", "mtrips", "m_trip_id",
                "recurring_trips", "recurring_trip_id", "transactions", "transaction_id", "payouts", "driver_payout_id",
                "referrals", "ref_id", "notifications", "id", "assets", "driver_asset_id", "subscriptions", "subscription_id",
                "cities", "city_id", "categories", "category_id", "languages", "lang_id", "rejections", "id",
                "tripdata", "trip_data_id", "pushes", "push_id", "sms", "sms_id"};
        for (int i = 0; i < t.length; i += 2) ID.put(t[i], t[i + 1]);
    }
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Assumed driving speed for estimated durations (also used by the maps stand-in). */
    static final double SPEED_KMH = 30;

    private final String path;
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    private final Map<String, String> constants = new LinkedHashMap<>(), settings = new LinkedHashMap<>(), pages = new HashMap<>();
    private final Map<String, Map<String, String>> translations = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private long imageCounter;

    Store(String path) { this.path = path; reload(); }

    /** Drops everything and loads the data file again. */
    public synchronized void reload() {
        tables.clear(); constants.clear(); settings.clear(); pages.clear(); translations.clear(); images.clear();
        for (String t : ID.keySet()) tables.put(t, new ArrayList<>());
        JsonObject root;
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            root = new JsonParser().parse(r).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data file not readable: " + path, e);
        }
        for (Map.Entry<String, JsonElement> e : root.entrySet()) {
            String k = e.getKey();
            JsonElement v = e.getValue();
            if (k.equals("constants")) strings(v, constants);
            else if (k.equals("settings")) strings(v, settings);
            else if (k.equals("pages")) strings(v, pages);
            else if (k.equals("images")) for (Map.Entry<String, JsonElement> i : v.getAsJsonObject().entrySet())
                images.put(i.getKey(), Base64.getMimeDecoder().decode(i.getValue().getAsString()));
            else if (k.equals("translations")) for (Map.Entry<String, JsonElement> l : v.getAsJsonObject().entrySet())
                strings(l.getValue(), translations.computeIfAbsent(l.getKey(), x -> new LinkedHashMap<>()));
            else if (ID.containsKey(k)) for (JsonElement row : v.getAsJsonArray()) {
                Map<String, String> m = new LinkedHashMap<>();
                strings(row, m);
                tables.get(k).add(m);
            }
        }
    }

    private static void strings(JsonElement obj, Map<String, String> into) {
        for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject().entrySet()) into.put(e.getKey(), text(e.getValue()));
    }

    static String text(JsonElement v) {
        if (v == null || v.isJsonNull()) return "";
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    // ---------------------------------------------------------------- public API for tests and runs

    /** Copies of every row of a table. */
    public synchronized List<Map<String, String>> rows(String table) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : table(table)) out.add(new LinkedHashMap<>(r));
        return out;
    }

    /** A copy of one row, or null. */
    public synchronized Map<String, String> row(String table, String id) {
        Map<String, String> r = live(table, id);
        return r == null ? null : new LinkedHashMap<>(r);
    }

    /** Adds a row as given (its id is generated unless given) and returns the id. */
    public synchronized String add(String table, Map<String, String> fields) { return insert(table, new LinkedHashMap<>(fields)); }

    /** Puts fields into a row; false if there is no such row. */
    public synchronized boolean update(String table, String id, Map<String, String> fields) {
        Map<String, String> r = live(table, id);
        if (r == null) return false;
        r.putAll(fields);
        return true;
    }

    /** A new trip request (status "request" unless given), filled like the rider app would: returns the trip id. */
    public synchronized String addTrip(Map<String, String> fields) {
        Map<String, String> t = new LinkedHashMap<>();
        String[] def = {"trip_status", "request", "trip_date", now(), "trip_type", "normal", "is_share", "0", "is_delivery", "0",
                "is_ride_later", "0", "is_oneway", "1", "driver_id", "0", "trip_pay_mode", "Cash", "trip_pay_status", "Unpaid",
                "seats", "1", "m_trip_id", "", "recurring_trip_id", "",
                "trip_add_details", "", "trip_promo_code", "", "trip_promo_amt", "0", "trip_tip", "0", "trip_tax_amt", "0", "trip_driver_commision", "0",
                "toll_charges", "0", "wait_duration", "0", "trip_from_loc", "", "trip_to_loc", "", "trip_end_date", "",
                "trip_pickup_time", "", "trip_drop_time", "", "actual_from_loc", "", "actual_to_loc", "",
                "trip_actual_pick_lat", "", "trip_actual_pick_lng", "", "trip_actual_drop_lat", "", "trip_actual_drop_lng", "",
                "tm_acc", "", "tm_arr", "", "otp", String.valueOf(1000 + RANDOM.nextInt(9000))};
        for (int i = 0; i < def.length; i += 2) t.put(def[i], def[i + 1]);
        if (!table("users").isEmpty()) t.put("user_id", table("users").get(0).get("user_id"));
        if (!table("categories").isEmpty()) t.put("category_id", table("categories").get(0).get("category_id"));
        t.putAll(fields);
        Map<String, String> cat = live("categories", t.get("category_id"));
        if (cat != null) {
            t.putIfAbsent("cat_name", cat.getOrDefault("cat_name", ""));
            t.putIfAbsent("city_id", cat.getOrDefault("city_id", ""));
        }
        Map<String, String> city = live("cities", t.get("city_id"));
        t.putIfAbsent("trip_currency", city == null ? "" : city.getOrDefault("city_currency", ""));
        double[] a = latLng(t.get("trip_scheduled_pick_lat"), t.get("trip_scheduled_pick_lng"));
        double[] b = latLng(t.get("trip_scheduled_drop_lat"), t.get("trip_scheduled_drop_lng"));
        if (a != null && b != null && !t.containsKey("trip_distance"))
            t.put("trip_distance", money(toCityUnit(t.get("city_id"), metres(a, b) / 1000)));
        if (!t.containsKey("trip_pay_amount") && cat != null) {
            double dist = num(t.get("trip_distance"));
            t.putAll(fare(cat, t.get("city_id"), dist, dist / SPEED_KMH * 60, 0));
        }
        t.putIfAbsent("trip_distance", "0");
        t.putIfAbsent("trip_pay_amount", "0");
        return insert("trips", t);
    }

    public synchronized Map<String, String> trip(String id) { return row("trips", id); }

    /** A new driver with the defaults a registration gives; returns the driver id. d_password is kept but never sent. */
    public synchronized String addDriver(Map<String, String> fields) {
        Map<String, String> d = new LinkedHashMap<>();
        String[] def = {"d_fname", "", "d_lname", "", "d_email", "", "d_phone", "", "c_code", "", "d_password", "", "api_key", "",
                "d_lang", "en", "d_is_available", "0", "d_is_verified", "0", "d_wallet", "0.00", "d_rating", "0", "d_rating_count", "0",
                "d_lat", "0", "d_lng", "0", "d_degree", "0", "d_device_type", "", "d_device_token", "", "fire_id", "",
                "d_profile_image_path", "", "d_car_image_path", "", "d_car_back_image_path", "", "city_id", "", "category_id", "",
                "car_id", "", "car_name", "", "car_make", "", "car_model", "", "car_reg_no", "", "d_bank_info", "", "pay_method", "",
                "is_new", "1", "is_reward", "0", "tp_trip", "0", "is_subscribed", "0", "is_test", "0", "ref_by", ""};
        for (int i = 0; i < def.length; i += 2) d.put(def[i], def[i + 1]);
        d.putAll(fields);
        d.put("d_phone", digits(d.get("d_phone")));
        d.put("c_code", digits(d.get("c_code")));
        d.put("d_name", (d.get("d_fname") + " " + d.get("d_lname")).trim());
        String id = insert("drivers", d);
        d.putIfAbsent("stripe_cus_id", "cus_standin_" + id);
        return id;
    }

    /** The driver with this phone (digits, leading zeros ignored; a leading country code is tried too), or null. */
    public synchronized Map<String, String> driverByPhone(String phone) {
        Map<String, String> d = findDriverByPhone(null, phone);
        return d == null ? null : new LinkedHashMap<>(d);
    }

    /** A new rider; returns the user id. */
    public synchronized String addUser(Map<String, String> fields) {
        Map<String, String> u = new LinkedHashMap<>();
        String[] def = {"u_fname", "", "u_lname", "", "u_email", "", "u_phone", "", "c_code", "", "u_device_type", "Android",
                "u_device_token", "", "u_profile_image_path", "", "rating", "0", "is_new", "1", "fire_id", "", "u_lat", "", "u_lng", ""};
        for (int i = 0; i < def.length; i += 2) u.put(def[i], def[i + 1]);
        u.putAll(fields);
        u.putIfAbsent("u_name", (u.get("u_fname") + " " + u.get("u_lname")).trim());
        return insert("users", u);
    }

    /** Every push request the stand-in was asked to send, oldest first (parameters as received). */
    public synchronized List<Map<String, String>> pushes() { return rows("pushes"); }

    /** Every SMS the app asked the stand-in to send (fields ph, msg, created). */
    public synchronized List<Map<String, String>> smsSent() { return rows("sms"); }

    public synchronized String constant(String key) { return constants.getOrDefault(key, ""); }
    public synchronized void setConstant(String key, String value) { constants.put(key, value); }
    public synchronized String setting(String key) { return settings.getOrDefault(key, ""); }
    public synchronized void setSetting(String key, String value) { settings.put(key, value); }
    /** Translations of one language (key -> text), without the English fill. */
    public synchronized Map<String, String> translations(String lang) { return new LinkedHashMap<>(translations.getOrDefault(lang, Map.of())); }
    public synchronized byte[] image(String name) { return images.get(name); }

    // ---------------------------------------------------------------- package API for the server (callers hold the lock)

    List<Map<String, String>> table(String name) {
        List<Map<String, String>> t = tables.get(name);
        if (t == null) throw new IllegalArgumentException("no table " + name);
        return t;
    }

    Map<String, String> live(String table, String id) {
        if (id == null || id.isEmpty()) return null;
        String key = ID.get(table);
        for (Map<String, String> r : table(table)) if (id.equals(r.get(key))) return r;
        return null;
    }

    String insert(String table, Map<String, String> r) {
        String key = ID.get(table);
        String id = r.get(key);
        if (id == null || id.isEmpty() || live(table, id) != null) {
            long max = 0;
            for (Map<String, String> o : table(table)) max = Math.max(max, (long) num(o.get(key)));
            id = String.valueOf(max + 1);
        }
        r.put(key, id);
        r.putIfAbsent("created", now());
        r.putIfAbsent("modified", r.get("created"));
        table(table).add(r);
        return id;
    }

    Map<String, String> constants() { return constants; }
    Map<String, String> settings() { return settings; }
    Map<String, Map<String, String>> allTranslations() { return translations; }
    String page(String name) { return pages.get(name); }

    String putImage(byte[] data, String ext) {
        String name = "img_" + (++imageCounter) + "_" + Long.toHexString(RANDOM.nextLong() & 0xffffffffL) + "." + ext;
        images.put(name, data);
        return name;
    }

    Map<String, String> findDriverByPhone(String cCode, String phone) {
        String ph = stripZeros(digits(phone)), cc = digits(cCode);
        if (ph.isEmpty()) return null;
        for (Map<String, String> d : table("drivers")) {
            String dp = stripZeros(d.get("d_phone")), dc = digits(d.get("c_code"));
            boolean same = dp.equals(ph) || (cCode == null && (dc + dp).equals(ph));
            if (same && (cc.isEmpty() || dc.isEmpty() || cc.equals(dc))) return d;
        }
        return null;
    }

    Map<String, String> findDriverByEmail(String email) {
        if (email == null || email.trim().isEmpty()) return null;
        for (Map<String, String> d : table("drivers")) if (email.trim().equalsIgnoreCase(d.get("d_email"))) return d;
        return null;
    }

    /**
     * Fare as the app's TripFareCalculator computes it: base + distance beyond the included
     * distance + whole minutes + waiting minutes, plus prime time when not fixed, plus city tax.
     */
    Map<String, String> fare(Map<String, String> cat, String cityId, double dist, double minutes, double waitMinutes) {
        double base = num(cat.get("cat_base_price"));
        double total = base + Math.max(0, dist - num(cat.get("cat_base_includes"))) * num(cat.get("cat_fare_per_km"))
                + (int) minutes * num(cat.get("cat_fare_per_min")) + waitMinutes * num(cat.get("wait_per_min"));
        total += total * specialPercent(cat.get("cat_special_price"), Calendar.getInstance()) / 100;
        if ("0".equals(cat.get("cat_is_fixed_price"))) total += total * num(cat.get("cat_prime_time_percentage")) / 100;
        Map<String, String> city = live("cities", cityId);
        double tax = total * (city == null ? 0 : num(city.get("city_tax"))) / 100;
        Map<String, String> f = new LinkedHashMap<>();
        f.put("trip_base_fare", money(base));
        f.put("trip_tax_amt", money(tax));
        f.put("tax_amt", money(tax));
        f.put("trip_pay_amount", money(total + tax));
        return f;
    }

    /** The percentage of the category's special price window ([{start_time,end_time "HH:mm",price_per_km (a percent)}]) holding now; 0 if none. */
    static double specialPercent(String json, Calendar now) {
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        try {
            for (JsonElement e : new JsonParser().parse(json).getAsJsonArray()) {
                JsonObject w = e.getAsJsonObject();
                String[] a = w.get("start_time").getAsString().split(":"), b = w.get("end_time").getAsString().split(":");
                int start = Integer.parseInt(a[0].trim()) * 60 + Integer.parseInt(a[1].trim()), end = Integer.parseInt(b[0].trim()) * 60 + Integer.parseInt(b[1].trim());
                if (start < end ? m >= start && m < end : m >= start || m < end) return num(w.get("price_per_km").getAsString());
            }
        } catch (RuntimeException ignored) { }
        return 0;
    }

    double toCityUnit(String cityId, double km) {
        Map<String, String> city = live("cities", cityId);
        return city != null && "mi".equalsIgnoreCase(city.get("city_dunit")) ? km / 1.609344 : km;
    }

    // ---------------------------------------------------------------- JSON views

    /** A row as JSON; values stay strings, except keys starting with a capital and "image", whose JSON text is nested. */
    static JsonObject json(Map<String, String> r) {
        JsonObject o = new JsonObject();
        if (r == null) return o;
        for (Map.Entry<String, String> e : r.entrySet()) {
            String k = e.getKey(), v = e.getValue() == null ? "" : e.getValue();
            JsonElement nested = null;
            if ((Character.isUpperCase(k.charAt(0)) || k.equals("image")) && (v.startsWith("{") || v.startsWith("["))) {
                try { nested = new JsonParser().parse(v); } catch (RuntimeException ignored) { }
            }
            o.add(k, nested != null ? nested : new JsonPrimitive(v));
        }
        return o;
    }

    static JsonArray json(List<Map<String, String>> rows) {
        JsonArray a = new JsonArray();
        for (Map<String, String> r : rows) a.add(json(r));
        return a;
    }

    /** A driver without secrets; the api_key only for the driver's own replies. */
    static JsonObject driverJson(Map<String, String> d, boolean withKey) {
        JsonObject o = json(d);
        o.remove("d_password");
        if (!withKey) o.remove("api_key");
        return o;
    }

    static JsonObject userJson(Map<String, String> u) {
        JsonObject o = json(u);
        o.remove("u_password");
        return o;
    }

    /** A trip with its rider ("User", always an object), its driver ("Driver", when assigned) and "RecurringTrip". */
    JsonObject tripJson(Map<String, String> t) {
        JsonObject o = json(t);
        if (!o.has("cat_name")) {
            Map<String, String> cat = live("categories", t.get("category_id"));
            o.addProperty("cat_name", cat == null ? "" : cat.getOrDefault("cat_name", ""));
        }
        o.add("User", userJson(live("users", t.get("user_id"))));
        Map<String, String> d = live("drivers", t.get("driver_id"));
        if (d != null) o.add("Driver", driverJson(d, false));
        Map<String, String> r = live("recurring_trips", t.get("recurring_trip_id"));
        if (r != null) o.add("RecurringTrip", json(r));
        return o;
    }

    // ---------------------------------------------------------------- small helpers

    static String now() { return format(new Date()); }

    static String format(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    static Date parseDate(String s) {
        if (s == null || s.isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try { return f.parse(s); } catch (ParseException e) { return null; }
    }

    static double num(String s) {
        try { return s == null || s.trim().isEmpty() ? 0 : Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }

    static String stripZeros(String s) { return s == null ? "" : s.replaceFirst("^0+", ""); }

    static String newKey() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static double[] latLng(String lat, String lng) {
        try {
            double a = Double.parseDouble(lat.trim()), b = Double.parseDouble(lng.trim());
            return (a == 0 && b == 0) ? null : new double[]{a, b};
        } catch (RuntimeException e) { return null; }
    }

    /** Great-circle distance in metres. */
    static double metres(double[] a, double[] b) {
        double r = 6371008.8, p1 = Math.toRadians(a[0]), p2 = Math.toRadians(b[0]);
        double dp = p2 - p1, dl = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
