// Stand-in for the driver app's backend API (/ver5.1/webservices/<ver>/index.php/<api>/<method>, tw_sms, push): each endpoint works on the Store.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.*;

import static standin.Store.*;

/** Endpoint handlers. The parameter map merges query string and form body. The list is in StandInServer's header. */
final class Backend {
    /** A refused request, answered {"status":"FAIL","code":400,"message":...,"response":...}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient JsonElement response;
        Fail(String message) { this(message, JsonNull.INSTANCE); }
        Fail(String message, JsonElement response) { super(message); this.response = response; }
    }

    /** Routes whose callers only see a failure through an HTTP error: their FAIL replies are HTTP 400 (never 401/403). */
    static final Set<String> HTTP_400_ON_FAIL = Set.of("driverapi/login", "driverapi/phlogin", "driverapi/updatedriverprofile", "driverapi/updatedriverpassword",
            "driverpayoutapi/addpayout", "recurringapi/acceptrecurringtrip", "triprequestapi/rejecttriprequest",
            "subscriptionapi/success", "transactionapi/addtranswithouttrip", "tw_sms");
    /** Driver fields a driver may not set through profile updates. */
    private static final Set<String> DRIVER_LOCKED = Set.of("api_key", "driver_id", "d_password", "new_password", "fire_password",
            "image_type", "driver_image", "car_image", "car_image_back", "d_wallet", "d_rating", "d_rating_count", "is_subscribed",
            "stripe_cus_id", "is_test", "d_phone", "c_code", "created", "tp_trip", "is_new", "is_reward", "ref_by", "ref_id");
    /** Trip fields a driver may not set through trip updates. */
    private static final Set<String> TRIP_LOCKED = Set.of("api_key", "driver_id", "trip_id", "trip_ids", "trip_status", "user_id",
            "category_id", "otp", "trip_pay_amount", "trip_pay_status", "trip_driver_commision", "dev_type", "os_ver", "app_ver",
            "is_u_new", "is_d_new", "is_d_rew", "d_tp_trip", "is_subscribed", "created");

    private final Store s;

    Backend(Store s) { this.s = s; }

    StandInServer.Reply handle(String route, Map<String, String> p) {
        synchronized (s) {
            try {
                return StandInServer.Reply.json(200, dispatch(route, p));
            } catch (Fail f) {
                return StandInServer.Reply.json(HTTP_400_ON_FAIL.contains(route) ? 400 : 200, env("FAIL", 400, f.getMessage(), f.response));
            }
        }
    }

    private JsonObject dispatch(String r, Map<String, String> p) {
        switch (r) {   // public endpoints
            case "constantapi/getconstants": return ok("Constants", pairs(s.constants(), "ckey", "cvalue"));
            case "settingapi/getsettings": return ok("Settings", pairs(s.settings(), "key", "value"));
            case "languageapi/getlanguages": return ok("Languages", json(s.table("languages")));
            case "languageapi/getlocalize": return ok("Localization", localize(p.get("lang")));
            case "cityapi/getcities": return ok("Cities", json(s.table("cities")));
            case "categoryapi/getcategories": return categories(p);
            case "constantapi/validatereferral": return validateReferral(p);
            case "driverapi/login": return login(s.findDriverByEmail(p.get("d_email")), p, true, "This email is not registered");
            case "driverapi/phlogin": return login(s.findDriverByPhone(p.get("c_code"), p.get("d_phone")), p, p.containsKey("d_password"), "This phone number is not registered");
            case "driverapi/phdrivervalidate": return validatePhone(p);
            case "driverapi/registration": case "driverapi/phregistration": return register(p);
            case "driverapi/forgetpassword": return forgetPassword(p);
            case "tw_sms": return sms(p);
            case "push": return ok("Notification sent", id("push_id", s.insert("pushes", new LinkedHashMap<>(p))));
            default: break;
        }
        Map<String, String> d = auth(p);
        switch (r) {
            case "driverapi/updatedriverprofile": applyProfile(d, p); return ok("Profile updated", one(driverJson(d, true)));
            case "driverapi/updatedriverpassword": return updatePassword(d, p);
            case "driverapi/logout": d.put("d_is_available", "0"); d.put("d_device_token", ""); d.put("api_key", ""); return ok("Logged out", JsonNull.INSTANCE);
            case "tripapi/gettrips": return getTrips(d, p);
            case "tripapi/getrevisedtrips": return page(openTrips(d, p), p, "Trip requests");
            case "tripapi/getpendingtrips": return page(driverTrips(d, Set.of("accept", "arrive", "begin", "assigned", "assign")), p, "Pending trips");
            case "tripapi/updatetrip": return updateTrip(d, p);
            case "tripapi/shortstat": return shortstat(d);
            case "triprequestapi/rejecttriprequest": return reject(d, p);
            case "recurringapi/acceptrecurringtrip": return acceptRecurring(d, p);
            case "mtripapi/getmtrips": return mtrips(d, p);
            case "deliveryapi/getdeliveries": return ok("Deliveries", tripsJson(group(d, visibleTrip(d, p.get("trip_id")))));
            case "tripdataapi/gettripdata": return tripData(d, p);
            case "userapi/getnearbyuserlists": return nearbyUsers(p);
            case "driverassetapi/adddriverasset": return addAsset(d, p);
            case "driverassetapi/getdriverassets": return assets(d);
            case "driverpayoutapi/getpayouts": return ok("Payouts", latest(filter("payouts", "driver_id", id(d))));
            case "driverpayoutapi/addpayout": return addPayout(d, p);
            case "notificationapi/getnotification": return notifications(d, p);
            case "referralapi/getreferrals": return referrals(d, p);
            case "subscriptionapi/success": return subscribe(d, p);
            case "transactionapi/addtranswithouttrip": return addTransaction(d, p);
            case "transactionapi/gettransactions": return transactions(d, p);
            default: throw new Fail("Unknown endpoint " + r);
        }
    }

    // ---------------------------------------------------------------- envelope and helpers

    static JsonObject env(String status, int code, String message, JsonElement response) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("response", response == null ? JsonNull.INSTANCE : response);
        return o;
    }

    private static JsonObject ok(String message, JsonElement response) { return env("OK", 200, message, response); }

    private static JsonArray one(JsonElement e) { JsonArray a = new JsonArray(); a.add(e); return a; }

    private static JsonObject id(String key, String value) { JsonObject o = new JsonObject(); o.addProperty(key, value); return o; }

    private static String id(Map<String, String> d) { return d.get("driver_id"); }

    private static String get(Map<String, String> m, String k) { String v = m.get(k); return v == null || v.equals("null") ? "" : v.trim(); }

    private static String lower(String v) { return v == null ? "" : v.trim().toLowerCase(Locale.ROOT); }

    private static Set<String> set(String csv) {
        Set<String> out = new LinkedHashSet<>();
        if (csv != null) for (String x : csv.split(",")) if (!x.trim().isEmpty()) out.add(lower(x));
        return out;
    }

    private static JsonArray pairs(Map<String, String> m, String k, String v) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, String> e : m.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty(k, e.getKey());
            o.addProperty(v, e.getValue());
            a.add(o);
        }
        return a;
    }

    private List<Map<String, String>> filter(String table, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : s.table(table)) if (value != null && value.equals(r.get(key))) out.add(r);
        return out;
    }

    private static JsonElement latest(List<Map<String, String>> rows) { return rows.isEmpty() ? JsonNull.INSTANCE : json(rows.get(rows.size() - 1)); }

    private int minPassword() { return (int) num(s.constants().get("min_password_length")); }

    /** The calling driver: by driver_id (whose api_key must match), else by api_key. */
    private Map<String, String> auth(Map<String, String> p) {
        String key = get(p, "api_key"), driverId = get(p, "driver_id");
        if (!driverId.isEmpty()) {
            Map<String, String> d = s.live("drivers", driverId);
            if (d == null) throw new Fail("Driver not found");
            if (key.isEmpty() || !key.equals(d.get("api_key"))) throw new Fail("Invalid api key");
            return d;
        }
        if (key.isEmpty()) throw new Fail("api_key is required");
        for (Map<String, String> d : s.table("drivers")) if (key.equals(d.get("api_key"))) return d;
        throw new Fail("Invalid api key");
    }

    private String image(String base64, String type) {
        byte[] data;
        try { data = Base64.getMimeDecoder().decode(base64); } catch (IllegalArgumentException e) { throw new Fail("Invalid image data"); }
        if (data.length == 0) throw new Fail("Empty image");
        String ext = lower(type).replaceAll("[^a-z]", "");
        return s.putImage(data, ext.isEmpty() ? "jpg" : ext);
    }

    private void notify(String driverId, String title, String message, String refType, String refId) {
        Map<String, String> n = new LinkedHashMap<>();
        String[] f = {"from_type", "admin", "to_type", "driver", "from_id", "0", "to_id", driverId, "ref_type", refType, "ref_id", refId,
                "ref_status", "", "title", title, "url", "", "message", message, "status", "unread"};
        for (int i = 0; i < f.length; i += 2) n.put(f[i], f[i + 1]);
        s.insert("notifications", n);
    }

    // ---------------------------------------------------------------- app data

    private JsonObject localize(String lang) {
        Map<String, Map<String, String>> all = s.allTranslations();
        Map<String, String> en = all.getOrDefault("en", Map.of());
        JsonObject o = new JsonObject();
        if (lang == null || lang.trim().isEmpty()) {   // the whole table as the app's Localizer keeps it: key -> {lang: text}
            Set<String> keys = new LinkedHashSet<>();
            for (Map<String, String> m : all.values()) keys.addAll(m.keySet());
            for (String k : keys) {
                JsonObject t = new JsonObject();
                for (Map.Entry<String, Map<String, String>> l : all.entrySet()) t.addProperty(l.getKey(), l.getValue().getOrDefault(k, en.getOrDefault(k, k)));
                o.add(k, t);
            }
            return o;
        }
        Map<String, String> m = all.getOrDefault(lang.trim(), Map.of());
        for (Map.Entry<String, String> e : en.entrySet()) o.addProperty(e.getKey(), m.getOrDefault(e.getKey(), e.getValue()));
        for (Map.Entry<String, String> e : m.entrySet()) if (!o.has(e.getKey())) o.addProperty(e.getKey(), e.getValue());
        return o;
    }

    private JsonObject categories(Map<String, String> p) {
        Map<String, String> d = get(p, "driver_id").isEmpty() ? null : auth(p);
        String city = get(p, "city_id").isEmpty() ? get(p, "city_key") : get(p, "city_id");
        for (Map<String, String> c : s.table("cities")) if (!city.isEmpty() && city.equalsIgnoreCase(c.get("city_key"))) city = c.get("city_id");
        List<Map<String, String>> cats = new ArrayList<>();
        for (Map<String, String> c : s.table("categories")) {
            String cc = get(c, "city_id");
            if (!"0".equals(c.get("cat_status")) && (city.isEmpty() || cc.isEmpty() || cc.equals("0") || cc.equals(city))) cats.add(c);
        }
        cats.sort(Comparator.comparingDouble(c -> num(c.get("sort_order"))));
        JsonArray a = new JsonArray();
        for (Map<String, String> c : cats) {
            JsonObject o = json(c);
            if (d != null) {
                List<Map<String, String>> subs = new ArrayList<>();
                for (Map<String, String> x : filter("subscriptions", "driver_id", id(d))) if (c.get("category_id").equals(x.get("category_id"))) subs.add(x);
                if (!subs.isEmpty()) o.add("DriverSubscription", latest(subs));
            }
            a.add(o);
        }
        return ok("Categories", a);
    }

    // ---------------------------------------------------------------- accounts

    /** A referral code is the constant app_prefix followed by the referring driver's id (as the app shows it). */
    private Map<String, String> referrer(String code) {
        String c = code == null ? "" : code.trim().toUpperCase(Locale.ROOT), prefix = s.constants().getOrDefault("app_prefix", "").toUpperCase(Locale.ROOT);
        if (c.isEmpty() || !c.startsWith(prefix)) return null;
        return s.live("drivers", c.substring(prefix.length()));
    }

    private JsonObject validateReferral(Map<String, String> p) {
        Map<String, String> ref = referrer(p.get("ref_id"));
        if (ref == null) throw new Fail("Invalid referral code");
        JsonObject o = new JsonObject();
        o.addProperty("ref_code", s.constants().getOrDefault("app_prefix", "") + id(ref));
        o.addProperty("from_type", "driver");
        o.addProperty("from_id", id(ref));
        o.addProperty("name", ref.get("d_name"));
        return ok("Valid referral code", o);
    }

    private JsonObject login(Map<String, String> d, Map<String, String> p, boolean checkPassword, String notFound) {
        if (d == null) throw new Fail(notFound);
        String pw = p.getOrDefault("d_password", "");
        if (checkPassword && (pw.isEmpty() || !pw.equals(d.get("d_password")))) throw new Fail("Invalid password");
        d.put("api_key", newKey());
        if (!get(p, "d_is_available").isEmpty()) d.put("d_is_available", get(p, "d_is_available"));
        d.put("last_login", now());
        return ok("Login successful", one(driverJson(d, true)));
    }

    private JsonObject validatePhone(Map<String, String> p) {
        if (digits(p.get("d_phone")).isEmpty()) throw new Fail("Phone number is required", new JsonPrimitive(false));
        Map<String, String> d = s.findDriverByPhone(p.getOrDefault("c_code", ""), p.get("d_phone"));
        if (d != null) {   // the app reads the registered driver (with api_key and is_test) from a non-OK reply
            if (get(d, "api_key").isEmpty()) d.put("api_key", newKey());
            JsonObject o = driverJson(d, true);
            o.addProperty("is_test", d.getOrDefault("is_test", "0"));
            return env("FAIL", 400, "Phone number already registered", o);
        }
        if (s.findDriverByEmail(p.get("d_email")) != null) throw new Fail("Email already registered", new JsonPrimitive(false));
        return ok("Phone number is available", new JsonPrimitive(true));
    }

    private JsonObject register(Map<String, String> p) {
        String phone = stripZeros(digits(p.get("d_phone"))), email = get(p, "d_email"), pw = p.getOrDefault("d_password", "");
        if (phone.isEmpty()) throw new Fail("Phone number is required");
        if (s.findDriverByPhone(p.getOrDefault("c_code", ""), phone) != null) throw new Fail("Phone number already registered");
        if (!email.isEmpty() && s.findDriverByEmail(email) != null) throw new Fail("Email already registered");
        if (!pw.isEmpty() && pw.length() < minPassword()) throw new Fail("Password should be at least " + minPassword() + " characters");
        String ref = get(p, "ref_id");
        Map<String, String> referrer = ref.isEmpty() ? null : referrer(ref);
        if (!ref.isEmpty() && referrer == null) throw new Fail("Invalid referral code");
        Map<String, String> f = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet())
            if (!DRIVER_LOCKED.contains(e.getKey()) || e.getKey().equals("d_password") || e.getKey().equals("c_code")) f.put(e.getKey(), e.getValue());
        f.put("d_phone", phone);
        f.put("d_email", email);
        Map<String, String> d = s.live("drivers", s.addDriver(f));
        applyImages(d, p);
        d.put("api_key", newKey());
        if (referrer != null) {
            d.put("ref_by", id(referrer));
            Map<String, String> r = new LinkedHashMap<>();
            String[] x = {"reward_id", "1", "from_id", id(referrer), "from_type", "driver", "to_id", id(d), "to_type", "driver", "status", "joined",
                    "st_dt", now(), "et_dt", "", "reward_type", "d_cash", "reward_discount", money(num(s.constants().get("referral_reward"))),
                    "reward_desc", "Referral bonus"};
            for (int i = 0; i < x.length; i += 2) r.put(x[i], x[i + 1]);
            s.insert("referrals", r);
        }
        notify(id(d), "Welcome", "Welcome aboard! Upload your documents to start driving.", "registration", id(d));
        return ok("Registration successful", one(driverJson(d, true)));
    }

    private JsonObject forgetPassword(Map<String, String> p) {
        // after the app checked its SMS code (OTPActivity): the driver's key and the new password, which replaces the old
        if (p.containsKey("new_password")) return updatePassword(auth(p), p);
        Map<String, String> d = s.findDriverByEmail(p.get("d_email"));
        if (d == null) throw new Fail("This email is not registered");
        notify(id(d), "Password reset", "A password reset link was sent to " + d.get("d_email"), "password", id(d));
        return ok("Password reset link sent to " + d.get("d_email"), new JsonPrimitive("sent"));
    }

    private void applyImages(Map<String, String> d, Map<String, String> p) {
        String[][] img = {{"driver_image", "d_profile_image_path"}, {"car_image", "d_car_image_path"}, {"car_image_back", "d_car_back_image_path"}};
        for (String[] i : img) if (!get(p, i[0]).isEmpty()) d.put(i[1], image(p.get(i[0]), p.get("image_type")));
    }

    private void applyProfile(Map<String, String> d, Map<String, String> p) {
        Map<String, String> other = s.findDriverByEmail(p.get("d_email"));
        if (other != null && other != d) throw new Fail("Email already registered");
        applyImages(d, p);
        for (Map.Entry<String, String> e : p.entrySet()) if (!DRIVER_LOCKED.contains(e.getKey())) d.put(e.getKey(), e.getValue());
        d.put("d_name", (get(d, "d_fname") + " " + get(d, "d_lname")).trim());
        d.put("modified", now());
    }

    /** With d_password it must match (wrong: "Password Not Match", the text the app looks for); without it this is the reset after an OTP. */
    private JsonObject updatePassword(Map<String, String> d, Map<String, String> p) {
        String nw = p.getOrDefault("new_password", "");
        if (nw.isEmpty()) throw new Fail("New password is required");
        if (p.containsKey("d_password") && !p.get("d_password").equals(d.get("d_password"))) throw new Fail("Password Not Match");
        if (nw.length() < minPassword()) throw new Fail("Password should be at least " + minPassword() + " characters");
        if (nw.contains(" ")) throw new Fail("Spaces are not allowed in the password");
        applyProfile(d, p);
        d.put("d_password", nw);
        return ok("Password updated", one(driverJson(d, true)));
    }

    private JsonObject sms(Map<String, String> p) {
        if (digits(p.get("ph")).isEmpty() || get(p, "msg").isEmpty()) throw new Fail("ph and msg are required");
        Map<String, String> m = new LinkedHashMap<>();
        m.put("ph", digits(p.get("ph")));
        m.put("msg", p.get("msg"));
        return ok("Message sent", id("sms_id", s.insert("sms", m)));
    }

    // ---------------------------------------------------------------- trips

    private static boolean unassigned(Map<String, String> t) { String v = get(t, "driver_id"); return v.isEmpty() || v.equals("0"); }

    private static boolean mine(Map<String, String> d, Map<String, String> t) { return id(d).equals(t.get("driver_id")); }

    private Map<String, String> visibleTrip(Map<String, String> d, String tripId) {
        Map<String, String> t = s.live("trips", tripId == null ? "" : tripId.trim());
        if (t == null || !(unassigned(t) || mine(d, t))) throw new Fail("Trip not found", new JsonArray());
        return t;
    }

    private JsonArray tripsJson(List<Map<String, String>> trips) {
        JsonArray a = new JsonArray();
        for (Map<String, String> t : trips) a.add(s.tripJson(t));
        return a;
    }

    private List<Map<String, String>> driverTrips(Map<String, String> d, Set<String> statuses) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> t : s.table("trips"))
            if (mine(d, t) && (statuses.isEmpty() || statuses.contains(lower(t.get("trip_status"))))) out.add(t);
        return out;
    }

    /** Paging by offset (or next_offset) and limit; no limit means all. */
    private JsonObject page(List<Map<String, String>> trips, Map<String, String> p, String message) {
        int off = (int) num(get(p, "offset").isEmpty() ? p.get("next_offset") : p.get("offset")), lim = (int) num(p.get("limit"));
        off = Math.max(0, Math.min(off, trips.size()));
        int end = lim > 0 ? Math.min(trips.size(), off + lim) : trips.size();
        JsonObject o = ok(message, tripsJson(trips.subList(off, end)));
        o.addProperty("next_offset", String.valueOf(end));
        o.addProperty("last_offset", String.valueOf(off));
        return o;
    }

    private JsonObject getTrips(Map<String, String> d, Map<String, String> p) {
        if (!get(p, "trip_id").isEmpty()) return ok("Trip details", one(s.tripJson(visibleTrip(d, p.get("trip_id")))));
        if (get(p, "driver_id").isEmpty()) return page(openTrips(d, p), p, "Trips");
        List<Map<String, String>> l = driverTrips(d, set(p.get("trip_status")));
        Comparator<Map<String, String>> byDate = Comparator.comparing(t -> get(t, "trip_date"));
        l.sort("asc".equalsIgnoreCase(get(p, "sort_type")) ? byDate : byDate.reversed());
        return page(l, p, "Trips");
    }

    /** Open requests offered to this driver: wanted status, unassigned, category, city, share flag, radius (miles), hours ahead; never one the driver rejected. */
    private List<Map<String, String>> openTrips(Map<String, String> d, Map<String, String> p) {
        Set<String> st = set(p.get("trip_status")), cats = set(p.get("category_id"));
        if (st.isEmpty()) st.add("request");
        double[] here = latLng(p.get("lat"), p.get("lng"));
        double miles = num(p.get("miles")), hours = num(p.get("hours"));
        String share = get(p, "is_share"), city = get(p, "city_id");
        Set<String> rejected = new HashSet<>();
        for (Map<String, String> r : filter("rejections", "driver_id", id(d))) rejected.add(r.get("trip_id"));
        long until = System.currentTimeMillis() + (long) (hours * 3600_000);
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> t : s.table("trips")) {
            if (!st.contains(lower(t.get("trip_status"))) || !unassigned(t) || rejected.contains(t.get("trip_id"))) continue;
            if (!cats.isEmpty() && !cats.contains(lower(t.get("category_id")))) continue;
            if (!city.isEmpty() && !city.equals(t.get("city_id"))) continue;
            if (!share.isEmpty() && !share.equals(t.getOrDefault("is_share", "0"))) continue;
            double[] pick = latLng(t.get("trip_scheduled_pick_lat"), t.get("trip_scheduled_pick_lng"));
            if (here != null && miles > 0 && pick != null && metres(here, pick) > miles * 1609.344) continue;
            Date when = parseDate(t.get("trip_date"));
            if (hours > 0 && when != null && when.getTime() > until) continue;
            out.add(t);
        }
        out.sort(Comparator.comparing((Map<String, String> t) -> get(t, "trip_date")).thenComparingDouble(t -> num(t.get("trip_id"))));
        return out;
    }

    private JsonObject updateTrip(Map<String, String> d, Map<String, String> p) {
        List<String> ids = new ArrayList<>();
        for (String x : (get(p, "trip_ids").isEmpty() ? get(p, "trip_id") : p.get("trip_ids")).split(",")) if (!x.trim().isEmpty()) ids.add(x.trim());
        if (ids.isEmpty()) throw new Fail("trip_id is required");
        String st = lower(p.get("trip_status"));
        List<Map<String, String>> trips = new ArrayList<>();
        for (String i : ids) {
            Map<String, String> t = s.live("trips", i);
            if (t == null) throw new Fail("Trip not found");
            check(d, t, st, p);
            trips.add(t);
        }
        JsonArray out = new JsonArray();
        for (Map<String, String> t : trips) { apply(d, t, st, p); out.add(s.tripJson(t)); }
        return ok("Trip updated", out);
    }

    private static boolean in(String v, String... options) { return Arrays.asList(options).contains(v); }

    /** The trip state machine: request -> accept|assigned -> arrive -> begin -> completed (-> paid: stays completed, paid); cancels from the states before begin. */
    private void check(Map<String, String> d, Map<String, String> t, String st, Map<String, String> p) {
        String cur = lower(t.get("trip_status"));
        boolean mine = mine(d, t), ok;
        switch (st) {
            case "accept": case "assigned": case "assign":
                if (mine && (cur.equals(st) || (cur.startsWith("assign") && st.equals("accept")))) return;
                if (!cur.equals("request") || !unassigned(t)) throw new Fail("This trip is no longer available");
                return;
            case "arrive": ok = mine && in(cur, "accept", "assigned", "assign", "arrive"); break;
            case "begin":
                ok = mine && in(cur, "accept", "assigned", "assign", "arrive", "begin");
                if (ok && !cur.equals("begin") && !get(p, "otp").isEmpty() && !get(t, "otp").isEmpty() && !get(p, "otp").equals(get(t, "otp")))
                    throw new Fail("Invalid OTP");
                break;
            case "completed": ok = mine && in(cur, "begin", "completed"); break;
            case "p_cancel_pickup": ok = mine && in(cur, "accept", "assigned", "assign", "arrive", "p_cancel_pickup"); break;
            case "cancel": ok = (cur.equals("request") && unassigned(t)) || (mine && in(cur, "accept", "assigned", "assign", "arrive", "cancel")); break;
            case "paid":
                ok = mine && in(cur, "completed", "paid");
                double r = num(p.get("driver_rating"));
                if (!get(p, "driver_rating").isEmpty() && (r < 1 || r > 5)) throw new Fail("driver_rating must be 1 to 5");
                break;
            default: throw new Fail("Unknown trip status " + st);
        }
        if (!ok) throw new Fail("Trip " + t.get("trip_id") + " cannot be set to " + st + " (it is " + cur + ")");
    }

    private void apply(Map<String, String> d, Map<String, String> t, String st, Map<String, String> p) {
        String cur = lower(t.get("trip_status")), now = now();
        if (st.equals("cancel") && cur.equals("request")) { rejectTrip(d, t.get("trip_id"), "cancel"); return; }  // a request the driver turns down stays open for others
        if (cur.equals(st) || (st.equals("paid") && "Paid".equals(t.get("trip_pay_status")))) return;   // a repeated post (Volley retries once) changes nothing
        for (Map.Entry<String, String> e : p.entrySet())
            if (!TRIP_LOCKED.contains(e.getKey()) && !e.getValue().equals("null")) t.put(e.getKey(), e.getValue());
        for (String k : new String[]{"sr_meter_image", "er_meter_image"})
            if (get(p, k).length() > 100) t.put(k, image(p.get(k), "jpg"));
        switch (st) {
            case "accept": case "assigned": case "assign": t.put("driver_id", id(d)); t.put("tm_acc", now); joinShared(d, t); break;
            case "arrive": if (get(t, "tm_arr").isEmpty()) t.put("tm_arr", now); break;
            case "begin": if (get(t, "trip_pickup_time").isEmpty()) t.put("trip_pickup_time", now); break;
            case "completed": complete(d, t, p); break;
            case "p_cancel_pickup": t.put("is_cancelled", "1"); break;
            case "cancel": t.put("trip_cancel_by", "driver"); break;
            case "paid": t.put("trip_pay_status", "Paid"); rateRider(t, p); st = "completed"; break;
            default: break;
        }
        t.put("trip_status", st);
        t.put("modified", now);
    }

    /** An accepted shared ride joins the driver's ongoing shared ride: both get one m_trip_id (a new multi-trip if it had none). */
    private void joinShared(Map<String, String> d, Map<String, String> t) {
        if (!"1".equals(t.get("is_share"))) return;
        for (Map<String, String> x : s.table("trips")) {
            if (x == t || !mine(d, x) || !"1".equals(x.get("is_share")) || !in(lower(x.get("trip_status")), "accept", "arrive", "begin")) continue;
            String mid = get(x, "m_trip_id");
            if (mid.isEmpty() || mid.equals("0")) {
                Map<String, String> m = new LinkedHashMap<>();
                m.put("driver_id", id(d));
                m.put("is_share", "1");
                mid = s.insert("mtrips", m);
                x.put("m_trip_id", mid);
            }
            t.put("m_trip_id", mid);
            return;
        }
    }

    /** The driver's rating of the rider (driver_rating, 1 to 5, sent with "paid"), averaged into the user's rating. */
    private void rateRider(Map<String, String> t, Map<String, String> p) {
        if (get(p, "driver_rating").isEmpty()) return;
        double r = num(p.get("driver_rating"));
        Map<String, String> u = s.live("users", t.get("user_id"));
        if (u == null) return;
        double rating = num(u.get("rating")), count = u.containsKey("rating_count") ? num(u.get("rating_count")) : (rating > 0 ? 1 : 0);
        u.put("rating", String.format(Locale.US, "%.1f", (rating * count + r) / (count + 1)));
        u.put("rating_count", String.valueOf((int) count + 1));
    }

    /** Fare from the distance and times the app sends (shared and delivery trips keep their price), then commission, wallet and referral bonus. */
    private void complete(Map<String, String> d, Map<String, String> t, Map<String, String> p) {
        if (get(t, "trip_drop_time").isEmpty()) t.put("trip_drop_time", now());
        Map<String, String> cat = s.live("categories", t.get("category_id"));
        if (cat != null && !get(p, "trip_distance").isEmpty() && !"1".equals(t.get("is_share")) && !"1".equals(t.get("is_delivery"))) {
            t.putAll(s.fare(cat, t.get("city_id"), num(p.get("trip_distance")), num(p.get("trip_total_time")), num(p.get("wait_duration"))));
            t.put("trip_pay_amount", money(num(t.get("trip_pay_amount")) + num(p.get("toll_charges"))));
        }
        double pay = num(t.get("trip_pay_amount")), comm = pay * num(s.constants().get("driver_commission")) / 100;
        boolean cash = "cash".equalsIgnoreCase(get(t, "trip_pay_mode"));
        double delta = cash ? -comm : pay - comm;   // cash: the driver holds the fare and owes the commission
        t.put("trip_driver_commision", money(comm));
        credit(d, delta, "Trip", "Trip #" + t.get("trip_id"), t.get("trip_pay_mode"), t.get("trip_id"), comm, cash ? 0 : pay);
        d.put("tp_trip", String.valueOf((int) num(d.get("tp_trip")) + 1));
        d.put("is_new", "0");
        Map<String, String> u = s.live("users", t.get("user_id"));
        if (u != null) u.put("is_new", "0");
        for (Map<String, String> r : s.table("referrals")) {
            if (!"driver".equals(r.get("to_type")) || !id(d).equals(r.get("to_id")) || !"joined".equalsIgnoreCase(r.get("status"))) continue;
            Map<String, String> from = s.live("drivers", r.get("from_id"));
            double bonus = num(r.get("reward_discount"));
            r.put("status", "Completed");
            r.put("et_dt", now());
            r.put("reward_desc", "Bonus of " + money(bonus) + " credited to your wallet");
            if (from != null && bonus > 0) credit(from, bonus, "Referral", "Referral bonus", "Wallet", "", 0, 0);
        }
    }

    /** Changes a driver's wallet and records the transaction. */
    private void credit(Map<String, String> d, double delta, String type, String desc, String mode, String tripId, double comm, double card) {
        double bal = num(d.get("d_wallet")) + delta;
        d.put("d_wallet", money(bal));
        Map<String, String> x = new LinkedHashMap<>();
        String[] f = {"driver_id", id(d), "trip_id", tripId == null ? "" : tripId, "cr_dr", delta >= 0 ? "CR" : "DR", "trans_type", type,
                "amount", money(Math.abs(delta)), "card_amt", money(card), "wallet_amt", money(Math.abs(delta)), "current_bal", money(bal),
                "trans_description", desc, "trans_pay_mode", mode == null ? "" : mode, "commission_amt", money(comm), "currency", "",
                "ref_id", "", "ref_type", "", "pay_response", ""};
        for (int i = 0; i < f.length; i += 2) x.put(f[i], f[i + 1]);
        s.insert("transactions", x);
    }

    private void rejectTrip(Map<String, String> d, String tripId, String status) {
        for (Map<String, String> r : filter("rejections", "driver_id", id(d))) if (tripId.equals(r.get("trip_id"))) return;
        Map<String, String> r = new LinkedHashMap<>();
        r.put("trip_id", tripId);
        r.put("driver_id", id(d));
        r.put("status", status);
        s.insert("rejections", r);
    }

    private JsonObject reject(Map<String, String> d, Map<String, String> p) {
        Map<String, String> t = visibleTrip(d, p.get("trip_id"));
        rejectTrip(d, t.get("trip_id"), get(p, "status").isEmpty() ? "reject" : get(p, "status"));
        JsonObject o = id("trip_id", t.get("trip_id"));
        o.addProperty("driver_id", id(d));
        o.addProperty("status", "reject");
        return ok("Trip request rejected", o);
    }

    /** Assigns the trip and every open trip of the same recurring series to the driver. */
    private JsonObject acceptRecurring(Map<String, String> d, Map<String, String> p) {
        Map<String, String> t = s.live("trips", get(p, "trip_id"));
        if (t == null) throw new Fail("Trip not found");
        boolean open = "request".equalsIgnoreCase(t.get("trip_status")) && unassigned(t);
        if (!open && !(mine(d, t) && lower(t.get("trip_status")).startsWith("assign"))) throw new Fail("This trip is no longer available");
        String rid = get(p, "recurring_trip_id").isEmpty() ? get(t, "recurring_trip_id") : get(p, "recurring_trip_id");
        for (Map<String, String> x : s.table("trips")) {
            boolean same = x == t || (!rid.isEmpty() && rid.equals(x.get("recurring_trip_id")));
            if (same && "request".equalsIgnoreCase(x.get("trip_status")) && unassigned(x)) {
                x.put("driver_id", id(d));
                x.put("trip_status", "assigned");
                x.put("tm_acc", now());
            }
        }
        Map<String, String> series = s.live("recurring_trips", rid);
        if (series != null) series.put("driver_id", id(d));
        return ok("Recurring trip assigned", one(s.tripJson(t)));
    }

    /** The trips of one multi-trip (by m_trip_id, or the group of trip_id). */
    private List<Map<String, String>> group(Map<String, String> d, Map<String, String> t) {
        List<Map<String, String>> out = new ArrayList<>();
        String mid = get(t, "m_trip_id");
        if (mid.isEmpty() || mid.equals("0")) { out.add(t); return out; }
        for (Map<String, String> x : s.table("trips")) if (mid.equals(x.get("m_trip_id")) && (unassigned(x) || mine(d, x))) out.add(x);
        return out;
    }

    private JsonObject mtrips(Map<String, String> d, Map<String, String> p) {
        String mid = get(p, "m_trip_id");
        List<Map<String, String>> trips;
        if (!mid.isEmpty()) {
            trips = new ArrayList<>();
            for (Map<String, String> x : s.table("trips")) if (mid.equals(x.get("m_trip_id")) && (unassigned(x) || mine(d, x))) trips.add(x);
            if (trips.isEmpty() && s.live("mtrips", mid) == null) throw new Fail("Multi trip not found");
        } else {
            Map<String, String> t = visibleTrip(d, p.get("trip_id"));
            trips = group(d, t);
            mid = get(t, "m_trip_id");
        }
        Map<String, String> m = s.live("mtrips", mid);
        JsonObject o = m == null ? id("m_trip_id", mid) : json(m);
        o.add("trips", tripsJson(trips));
        return ok("Multi trip", o);
    }

    private JsonObject tripData(Map<String, String> d, Map<String, String> p) {
        Map<String, String> t = visibleTrip(d, p.get("trip_id"));
        List<Map<String, String>> saved = filter("tripdata", "trip_id", t.get("trip_id"));
        String route;
        if (!saved.isEmpty()) route = saved.get(saved.size() - 1).get("route_data");
        else {   // no recorded route: the straight line from pickup to drop, actual points where known
            JsonArray pts = new JsonArray();
            for (String w : new String[]{"pick", "drop"}) {
                double[] ll = latLng(t.get("trip_actual_" + w + "_lat"), t.get("trip_actual_" + w + "_lng"));
                if (ll == null) ll = latLng(t.get("trip_scheduled_" + w + "_lat"), t.get("trip_scheduled_" + w + "_lng"));
                if (ll != null) { JsonObject pt = new JsonObject(); pt.addProperty("lat", String.valueOf(ll[0])); pt.addProperty("lng", String.valueOf(ll[1])); pts.add(pt); }
            }
            if (pts.size() == 0) return ok("No route data", new JsonArray());
            route = pts.toString();
        }
        JsonObject o = id("trip_id", t.get("trip_id"));
        o.addProperty("route_data", route);
        return ok("Trip data", one(o));
    }

    private JsonObject shortstat(Map<String, String> d) {
        String today = now().substring(0, 10), month = today.substring(0, 7);
        Map<String, double[]> day = new TreeMap<>(), mon = new TreeMap<>();
        day.put("completed", new double[2]);
        mon.put("completed", new double[2]);
        for (Map<String, String> t : driverTrips(d, Set.of())) {
            String st = lower(t.get("trip_status")).equals("paid") ? "completed" : lower(t.get("trip_status"));
            String when = get(t, "trip_drop_time").isEmpty() ? get(t, "trip_date") : get(t, "trip_drop_time");
            if (when.startsWith(today)) count(day, st, t);
            if (when.startsWith(month)) count(mon, st, t);
        }
        JsonObject o = new JsonObject();
        o.add("Today", stats(day));
        o.add("Month", stats(mon));
        return ok("Short stats", o);
    }

    private static void count(Map<String, double[]> groups, String status, Map<String, String> t) {
        double[] c = groups.computeIfAbsent(status, k -> new double[2]);
        c[0]++;
        c[1] += num(t.get("trip_pay_amount"));
    }

    private static JsonArray stats(Map<String, double[]> groups) {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, double[]> e : groups.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("trip_status", e.getKey());
            o.addProperty("total_trips", String.valueOf((int) e.getValue()[0]));
            o.addProperty("total_pay_amt", money(e.getValue()[1]));
            a.add(o);
        }
        return a;
    }

    private JsonObject nearbyUsers(Map<String, String> p) {
        double[] here = latLng(p.get("lat"), p.get("lng"));
        double miles = num(p.get("miles"));
        JsonArray a = new JsonArray();
        for (Map<String, String> u : s.table("users")) {
            double[] at = latLng(u.get("u_lat"), u.get("u_lng"));
            if (here != null && at != null && (miles <= 0 || metres(here, at) <= miles * 1609.344)) a.add(userJson(u));
        }
        return ok("Nearby users", a);
    }

    // ---------------------------------------------------------------- documents, money, messages

    private JsonObject addAsset(Map<String, String> d, Map<String, String> p) {
        if (get(p, "driver_image").isEmpty()) throw new Fail("driver_image is required");
        if (get(p, "asset_type").isEmpty()) throw new Fail("asset_type is required");
        Map<String, String> a = s.live("assets", get(p, "driver_asset_id"));
        if (a != null && !id(d).equals(a.get("driver_id"))) throw new Fail("Document not found");
        if (a == null) {
            a = new LinkedHashMap<>();
            a.put("driver_id", id(d));
            a.put("expire_date", "");
            s.insert("assets", a);
        }
        a.put("asset_type", get(p, "asset_type"));
        a.put("is_front", get(p, "is_front").isEmpty() ? "1" : get(p, "is_front"));
        a.put("img_path", image(p.get("driver_image"), p.get("image_type")));
        if (!get(p, "expire_date").isEmpty()) a.put("expire_date", get(p, "expire_date"));
        a.put("image_description", get(p, "image_description"));
        a.put("modified", now());
        return ok("Document uploaded", one(json(a)));
    }

    private JsonObject assets(Map<String, String> d) {
        List<Map<String, String>> l = filter("assets", "driver_id", id(d));
        JsonObject o = ok(l.isEmpty() ? "No documents" : "Documents", json(l));
        o.addProperty("next_offset", String.valueOf(l.size()));
        o.addProperty("last_offset", "0");
        return o;
    }

    private JsonObject addPayout(Map<String, String> d, Map<String, String> p) {
        double amount = num(p.get("amount")), wallet = num(d.get("d_wallet"));
        for (Map<String, String> x : filter("payouts", "driver_id", id(d)))
            if ("request".equalsIgnoreCase(x.get("status"))) throw new Fail("A payout request is already pending");
        if (amount <= 0) throw new Fail("Please enter a valid amount");
        if (wallet < 0) throw new Fail("Your wallet has an outstanding balance");
        if (amount > wallet + 1e-9) throw new Fail("Not enough balance in your wallet");
        Map<String, String> x = new LinkedHashMap<>();
        x.put("driver_id", id(d));
        x.put("amount", money(amount));
        x.put("status", "request");
        String pid = s.insert("payouts", x);
        notify(id(d), "Payout requested", "Your payout request of " + money(amount) + " is waiting for approval.", "payout", pid);
        return ok("Payout requested", json(x));
    }

    private JsonObject notifications(Map<String, String> d, Map<String, String> p) {
        String type = get(p, "to_type").isEmpty() ? "driver" : get(p, "to_type"), to = get(p, "to_id").isEmpty() ? id(d) : get(p, "to_id");
        if (!type.equals("driver") || !to.equals(id(d))) throw new Fail("Not allowed");
        String[] keys = {"id", "from_type", "to_type", "from_id", "to_id", "ref_type", "ref_id", "ref_status", "title", "url", "message", "status", "created"};
        JsonArray a = new JsonArray();
        List<Map<String, String>> l = filter("notifications", "to_id", to);
        for (int i = l.size() - 1; i >= 0; i--) {
            if (!"driver".equals(l.get(i).get("to_type"))) continue;
            JsonObject o = json(l.get(i));
            for (String k : keys) if (!o.has(k)) o.addProperty(k, "");
            a.add(o);
        }
        return ok("Notifications", a);
    }

    private JsonObject referrals(Map<String, String> d, Map<String, String> p) {
        String from = get(p, "from_id").isEmpty() ? id(d) : get(p, "from_id");
        if (!from.equals(id(d)) || !"driver".equals(get(p, "from_type").isEmpty() ? "driver" : get(p, "from_type"))) throw new Fail("Not allowed");
        List<Map<String, String>> l = new ArrayList<>();
        for (Map<String, String> r : filter("referrals", "from_id", from)) if ("driver".equals(r.get("from_type"))) l.add(0, r);
        int off = Math.min(l.size(), (int) num(p.get("offset"))), lim = (int) num(p.get("limit"));
        int end = lim > 0 ? Math.min(l.size(), off + lim) : l.size();
        JsonArray a = new JsonArray();
        for (Map<String, String> r : l.subList(off, end)) {
            JsonObject o = json(r);
            Map<String, String> to = s.live("driver".equals(r.get("to_type")) ? "drivers" : "users", r.get("to_id"));
            if (to != null) o.add("To", "driver".equals(r.get("to_type")) ? driverJson(to, false) : userJson(to));
            a.add(o);
        }
        JsonObject o = ok("Referrals", a);
        o.addProperty("next_offset", String.valueOf(end));
        return o;
    }

    /** A subscription for days more, starting now or at the end of the driver's current one for that category. */
    private JsonObject subscribe(Map<String, String> d, Map<String, String> p) {
        Map<String, String> cat = s.live("categories", get(p, "cat_id"));
        if (cat == null) throw new Fail("Category not found");
        int days = (int) num(p.get("days"));
        if (days <= 0) throw new Fail("Invalid subscription period");
        long start = System.currentTimeMillis();
        for (Map<String, String> x : filter("subscriptions", "driver_id", id(d))) {
            Date end = parseDate(x.get("end_date"));
            if (cat.get("category_id").equals(x.get("category_id")) && end != null) start = Math.max(start, end.getTime());
        }
        Map<String, String> x = new LinkedHashMap<>();
        String[] f = {"driver_id", id(d), "category_id", cat.get("category_id"), "start_date", format(new Date(start)),
                "end_date", format(new Date(start + days * 86_400_000L)), "days", String.valueOf(days), "amount", money(num(p.get("amount"))),
                "pay_mode", get(p, "pay_mode"), "is_recurring", get(p, "is_recurring")};
        for (int i = 0; i < f.length; i += 2) x.put(f[i], f[i + 1]);
        String sid = s.insert("subscriptions", x);
        d.put("is_subscribed", "1");
        notify(id(d), "Subscription", "Your subscription for " + cat.get("cat_name") + " is active until " + x.get("end_date"), "subscription", sid);
        return ok("Subscription activated", json(x));
    }

    private JsonObject addTransaction(Map<String, String> d, Map<String, String> p) {
        double total = num(p.get("total_amt")), wallet = num(p.get("driver_wallet_amt")), card = num(p.get("driver_card_amt"));
        if (total <= 0) throw new Fail("Invalid amount");
        if (wallet > num(d.get("d_wallet")) + 1e-9) throw new Fail("Not enough balance in your wallet");
        double bal = num(d.get("d_wallet")) - wallet;
        d.put("d_wallet", money(bal));
        Map<String, String> x = new LinkedHashMap<>();
        String[] f = {"driver_id", id(d), "trip_id", "", "cr_dr", "DR", "trans_type", get(p, "trans_type").isEmpty() ? "Subscription" : get(p, "trans_type"),
                "amount", money(total), "card_amt", money(card), "wallet_amt", money(wallet), "current_bal", money(bal),
                "trans_description", get(p, "trans_description"), "trans_pay_mode", card > 0 ? "Card" : "Wallet", "commission_amt", "0.00",
                "currency", get(p, "currency"), "ref_id", get(p, "ref_id"), "ref_type", get(p, "ref_type"), "pay_response", p.getOrDefault("pay_response", "")};
        for (int i = 0; i < f.length; i += 2) x.put(f[i], f[i + 1]);
        s.insert("transactions", x);
        return ok("Transaction added", one(transactionJson(x)));
    }

    private JsonObject transactions(Map<String, String> d, Map<String, String> p) {
        List<Map<String, String>> l = new ArrayList<>(filter("transactions", "driver_id", id(d)));
        Collections.reverse(l);
        int off = Math.min(l.size(), (int) num(p.get("offset"))), lim = (int) num(p.get("limit"));
        int end = lim > 0 ? Math.min(l.size(), off + lim) : l.size();
        JsonArray a = new JsonArray();
        for (Map<String, String> x : l.subList(off, end)) a.add(transactionJson(x));
        JsonObject o = ok("Transactions", a);
        o.addProperty("next_offset", String.valueOf(end));
        return o;
    }

    /** {"Transaction": wallet entry (trans_type CR|DR), "DriverTransaction": what it was for (trans_type Trip|Subscription|...)}. */
    private static JsonObject transactionJson(Map<String, String> x) {
        JsonObject t = new JsonObject(), dt = new JsonObject();
        for (String k : new String[]{"transaction_id", "amount", "card_amt", "wallet_amt", "current_bal", "created"}) t.addProperty(k, x.get(k));
        t.addProperty("trans_drv_id", x.get("transaction_id"));
        t.addProperty("trans_type", x.get("cr_dr"));
        dt.addProperty("trans_drv_id", x.get("transaction_id"));
        for (String k : new String[]{"driver_id", "trip_id", "trans_type", "trans_description", "trans_pay_mode", "commission_amt", "currency", "ref_id", "ref_type", "created"})
            dt.addProperty(k, x.get(k));
        JsonObject o = new JsonObject();
        o.add("Transaction", t);
        o.add("DriverTransaction", dt);
        return o;
    }
}
