// Stand-in for every server the driver app calls (its backend, images, Google Directions/Distance Matrix, Stripe, the licence server): one HTTPS server on 127.0.0.1:443.
package standin;

/*
 * Routing is by path alone (host ignored); parameters are the query string merged with an
 * x-www-form-urlencoded body. Backend replies are always {"status":"OK"|"FAIL","code":200|400,
 * "message":"...","response":...} with HTTP 200, except the routes marked [400], whose callers see
 * failures only through an HTTP error: there a FAIL comes with HTTP 400 (never 401/403).
 * Backend paths: /ver5.1/webservices/<any version>/index.php/<api>/<method>[?].
 * "key" = the driver's api_key, given at login/registration (login issues a new one); with
 * driver_id the key must be that driver's, without it the key names the driver; a wrong or missing
 * key gives FAIL "Invalid api key". [driver] = a driver object (d_password never sent), trips are
 * trip objects with "User" (always an object), "Driver" (when assigned) and "RecurringTrip".
 *
 * Public (no key):
 *  constantapi/getconstants                      -> response [{ckey,cvalue}]
 *  settingapi/getsettings                        -> response [{key,value}] (driver_docs and legal values are JSON text)
 *  languageapi/getlanguages                      -> response [{lang_id,code,name,active,is_default,direction}]
 *  languageapi/getlocalize  lang                 -> response {key:text} in lang, English for keys it lacks;
 *                                                   without lang: {key:{lang:text}} for all languages (the app's Localizer form)
 *  cityapi/getcities                             -> response [{city_id,city_name,city_key,city_tax,city_currency,city_pg_currency,city_dunit,...}]
 *  categoryapi/getcategories  city_id|city_key [driver_id+key] -> response [category sorted by sort_order]; with a driver each
 *                                                   category holds "DriverSubscription" {subscription_id,start_date,end_date,...} if any
 *  constantapi/validatereferral  ref_id (app_prefix+driver_id) -> response {ref_code,from_type,from_id,name}; FAIL response null
 *  driverapi/login [400]  d_email,d_password[,d_is_available]  -> response [driver with api_key]
 *  driverapi/phlogin [400]  d_phone,c_code[,d_password]        -> response [driver with api_key]; without d_password the
 *                                                   phone alone logs in (the app checks the OTP itself)
 *  driverapi/phdrivervalidate  d_phone,c_code[,d_email] -> new phone: OK response true; registered phone: FAIL with response
 *                                                   {driver with api_key,is_test}; email taken: FAIL response false
 *  driverapi/registration | phregistration  d_phone,c_code,d_email,d_fname,d_lname[,d_password,d_bank_info,ref_id,fire_id,
 *                                                   city_id,category_id,driver_image..] -> response [driver with api_key]
 *  driverapi/forgetpassword  d_email             -> response "sent" (a notification is stored); FAIL if unknown
 *  driverapi/forgetpassword  driver_id,api_key,new_password -> the reset after the app checked its SMS code: as
 *                                                   updatedriverpassword without d_password -> response [driver]
 *  tw_sms [400]  msg,ph                          -> response {sms_id}; the SMS is stored (Store.smsSent())
 *  push/RiderAndroidIosPushNotification.php  any (message,trip_id,trip_status,delivery_id,android|ios) -> response {push_id};
 *                                                   stored as received (Store.pushes())
 * With key:
 *  driverapi/updatedriverprofile [400]  any driver fields (d_fname,d_lat,d_is_available,d_device_token,pay_method,car_*,
 *                                   city_id,category_id,d_is_verified..); Base64 driver_image|car_image|car_image_back
 *                                   (+image_type) are stored as d_profile_image_path|d_car_image_path|d_car_back_image_path
 *                                                -> response [driver]
 *  driverapi/updatedriverpassword [400]  new_password[,d_password (current; wrong -> "Password Not Match"), profile fields]
 *                                   (without d_password: the reset after an OTP) -> response [driver]
 *  driverapi/logout                              -> offline, device token and api_key cleared; response null
 *  tripapi/gettrips  trip_id                     -> response [trip] (open or the driver's own; else FAIL response [])
 *  tripapi/gettrips  driver_id,trip_status(csv)[,offset,limit,sort_type asc|desc] -> the driver's trips, newest first
 *  tripapi/gettrips  (no driver_id) category_id,lat,lng,miles,hours,trip_status,next_offset,limit,city_id -> open trips
 *  tripapi/getrevisedtrips  category_id(csv),lat,lng,miles,trip_status(request),next_offset,limit[,hours,is_share,city_id]
 *                                                -> open unassigned trips within miles of lat,lng, never one this driver
 *                                                   rejected; response [trip], next_offset, last_offset
 *  tripapi/getpendingtrips  [limit]              -> the driver's trips in accept/arrive/begin/assigned
 *  tripapi/updatetrip  trip_id|trip_ids(csv),trip_status + the app's fields (TripModel.getParams) -> response [trip..]
 *        accept|assigned: only an open request (else FAIL "This trip is no longer available"); arrive, begin (otp checked
 *        if sent), completed (fare from trip_distance,trip_total_time,wait_duration,toll_charges; commission; wallet;
 *        transaction; referral bonus), p_cancel_pickup, paid (driver_rating 1-5 rates the rider: averaged into the user's
 *        rating; the trip stays "completed" with trip_pay_status "Paid"): only by the trip's driver; cancel: on an open request it
 *        rejects it for this driver, on the driver's trip it cancels it. A repeated post changes nothing.
 *        An accepted shared ride (is_share 1) joins the driver's ongoing shared ride: both get one m_trip_id.
 *  tripapi/shortstat                             -> response {Today:[{trip_status,total_trips,total_pay_amt}],Month:[..]}
 *                                                   ("paid" counts as "completed"; by drop time, else trip date, GMT)
 *  triprequestapi/rejecttriprequest [400]  trip_id,status -> response {trip_id,driver_id,status}; not offered again
 *  recurringapi/acceptrecurringtrip [400]  trip_id,recurring_trip_id,trip_status -> the trip and the open trips of its
 *                                                   series become "assigned" to the driver; response [trip]
 *  mtripapi/getmtrips  m_trip_id | trip_id       -> response {m_trip fields.., trips:[trip..]}
 *  deliveryapi/getdeliveries  trip_id            -> response [trip..] of the same m_trip_id
 *  tripdataapi/gettripdata  trip_id,user_id      -> response [{trip_id,route_data:"[{lat,lng}..]"}] (pickup->drop)
 *  userapi/getnearbyuserlists  lat,lng,miles     -> response [user]
 *  driverassetapi/adddriverasset  asset_type,is_front,driver_image(Base64),image_type[,driver_asset_id (replace),
 *                                   expire_date,image_description] -> response [asset]
 *  driverassetapi/getdriverassets                -> response [{driver_asset_id,driver_id,asset_type,is_front,img_path,
 *                                                   expire_date,image_description,created}], code, next_offset, last_offset
 *  driverpayoutapi/getpayouts                    -> response the latest {driver_payout_id,driver_id,amount,status,created} or null
 *  driverpayoutapi/addpayout [400]  amount       -> refused if one is pending, amount <= 0 or above the wallet; response payout
 *  notificationapi/getnotification  to_type,to_id -> response [{id,from_type,to_type,from_id,to_id,ref_type,ref_id,
 *                                                   ref_status,title,url,message,status,created}], newest first
 *  referralapi/getreferrals  from_id,from_type,offset,limit -> response [{ref_id,reward_id,from_id,to_id,from_type,to_type,
 *                                                   status joined|Completed,st_dt,et_dt,reward_type,reward_discount,reward_desc,To}]
 *  subscriptionapi/success [400]  cat_id,days,amount,pay_mode,is_recurring -> response {subscription_id,driver_id,category_id,
 *                                                   start_date,end_date,days,amount,..}; starts at the end of a running one
 *  transactionapi/addtranswithouttrip [400]  total_amt,driver_wallet_amt,driver_card_amt,trans_type,trans_description,
 *                                   currency,ref_id,ref_type,pay_response -> wallet debited; response [transaction]
 *  transactionapi/gettransactions  [offset,limit] -> response [{Transaction:{transaction_id,trans_drv_id,trans_type CR|DR,
 *                                                   amount,card_amt,wallet_amt,current_bal,created},DriverTransaction:{trans_type
 *                                                   Trip|Subscription|Referral,trans_description,trans_pay_mode,commission_amt,trip_id,..}}]
 * Other paths:
 *  GET .../images/originals/<name>               -> the stored image bytes (uploads get generated names), 404 if none
 *  GET .../pages/<name>                          -> an HTML page from the data file ("pages"), for the legal/terms URLs
 *  /maps/api/directions/json  origin,destination[,waypoints,units] -> straight-line route (see MapsStandIn)
 *  /maps/api/distancematrix/json  origins,destinations[,units] -> great-circle distances (see MapsStandIn)
 *  /v1/...  (api.stripe.com)                     -> see StripeStandIn (declines unless StripeStandIn.answerPaid(true))
 *  /licence/<anything>  any parameters           -> always refuses: {"status":"OK","response":[{"status":"0","json":"{}",..}]}
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {
    /** Every host the app names; the certificate covers them all and stubs/hosts maps them to 127.0.0.1. */
    public static final String[] HOSTS = {"api.example", "backend.example", "app.example", "api.backend.example", "api.rentals.example",
            "images.example", "app-host.example", "maps.googleapis.com", "api.stripe.com", "licence.example"};
    private static final String PASSWORD = "changeit";
    private static StandInServer running;

    private final Store store;
    private final Backend backend;
    private final HttpsServer server;
    private final ExecutorService pool;

    /**
     * Starts the server once per JVM (per class loader) and returns it. Properties: standin.data,
     * standin.keystore, standin.port (default 443). When the keystore is missing it is made here,
     * so call this before the JVM's first HTTPS use: the default trust store is read only once.
     */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer(System.getProperty("standin.data", "stubs/data/backend.json"),
                        System.getProperty("standin.keystore", "target/standin.jks"), Integer.getInteger("standin.port", 443));
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start: " + e, e);
            }
        }
        return running;
    }

    /** Stops the running server (if any); start() makes a new one. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
    }

    public Store store() { return store; }

    /** Reloads the starting data, forgets Stripe payment methods and answers unpaid again (Stripe and the Flutterwave stand-in). */
    public void reset() {
        store.reload();
        StripeStandIn.clear();
        StripeStandIn.answerPaid(false);
        com.flutterwave.raveandroid.RavePayActivity.answerPaid(false);
    }

    private StandInServer(String data, String keystore, int port) throws Exception {
        store = new Store(data);
        backend = new Backend(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(keystore(keystore), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        Thread starter = new Thread(server::start);   // the dispatcher thread inherits daemon status, so it never keeps the JVM alive
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    /** Makes the keystore with keytool when it is missing. */
    private static File keystore(String path) throws IOException, InterruptedException {
        File f = new File(path);
        if (f.exists()) return f;
        if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
        String home = System.getenv("JAVA_HOME");
        File keytool = new File(home == null ? "" : home, "bin/keytool");
        if (!keytool.canExecute()) keytool = new File(System.getProperty("java.home"), "bin/keytool");
        StringBuilder san = new StringBuilder("SAN=");
        for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
        san.append(",ip:127.0.0.1");
        Process p = new ProcessBuilder(keytool.getPath(), "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=api.example", "-ext", san.toString(), "-keystore", f.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD, "-noprompt").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0 || !f.exists()) throw new IOException("keytool failed: " + out);
        return f;
    }

    // ---------------------------------------------------------------- HTTP

    /** A reply: HTTP code, content type and body. */
    static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }

        static Reply json(int code, JsonElement e) { return new Reply(code, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8)); }
    }

    private void serve(HttpExchange x) throws IOException {
        Reply r;
        try {
            String path = URLDecoder.decode(x.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            Map<String, String> p = new LinkedHashMap<>();
            parse(x.getRequestURI().getRawQuery(), p);
            byte[] body;
            try (InputStream in = x.getRequestBody()) { body = in.readAllBytes(); }
            String ct = x.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (ct == null || ct.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded")))
                parse(new String(body, StandardCharsets.UTF_8), p);
            r = route(x.getRequestMethod().toUpperCase(Locale.ROOT), path, p);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Every path gets the backend's FAIL envelope here, including the Maps and Stripe
            // paths, not Google's status object or Stripe's error object.
            r = Reply.json(500, Backend.env("FAIL", 500, "Stand-in error: " + e, null));
        }
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(r.body); }
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    private Reply route(String method, String path, Map<String, String> p) {
        int i = path.indexOf("/index.php/");
        if (i >= 0) {
            String[] seg = path.substring(i + "/index.php/".length()).split("/");
            return backend.handle((seg[0] + "/" + (seg.length > 1 ? seg[1] : "")).toLowerCase(Locale.ROOT), p);
        }
        if (path.endsWith("/tw_sms")) return backend.handle("tw_sms", p);
        if (path.endsWith("/push/RiderAndroidIosPushNotification.php")) return backend.handle("push", p);
        if ((i = path.indexOf("/images/originals/")) >= 0) {
            String name = path.substring(i + "/images/originals/".length());
            byte[] img = store.image(name);
            if (img == null) return Reply.json(404, Backend.env("FAIL", 404, "No image " + name, null));
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            return new Reply(200, ext.equals("png") ? "image/png" : ext.equals("gif") ? "image/gif" : "image/jpeg", img);
        }
        if ((i = path.indexOf("/pages/")) >= 0) {
            String page;
            synchronized (store) { page = store.page(path.substring(i + "/pages/".length())); }
            return page == null ? Reply.json(404, Backend.env("FAIL", 404, "No page", null))
                    : new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        // Only the json output form is answered; Google's /xml form of these paths falls through
        // to the 404 below.
        if (path.startsWith("/maps/api/directions/json")) return Reply.json(200, MapsStandIn.directions(p));
        if (path.startsWith("/maps/api/distancematrix/json")) return Reply.json(200, MapsStandIn.matrix(p));
        if (path.startsWith("/v1/")) return StripeStandIn.handle(method, path, p);
        if (path.startsWith("/licence/")) return licenceRefusal();
        return Reply.json(404, Backend.env("FAIL", 404, "Unknown path " + path, null));
    }

    /** The licence server stand-in: whatever is asked, the single licence entry says status "0" (not licensed). */
    private static Reply licenceRefusal() {
        JsonObject lic = new JsonObject();
        lic.addProperty("status", "0");
        lic.addProperty("json", "{}");
        lic.addProperty("message", "No licence for this app");
        JsonArray list = new JsonArray();
        list.add(lic);
        return Reply.json(200, Backend.env("OK", 200, "Licence refused", list));
    }

    /** Starts the server and waits (for manual runs): java -cp ... standin.StandInServer */
    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start();
        System.out.println("stand-in serving on 127.0.0.1:" + s.server.getAddress().getPort());
        Thread.currentThread().join();
    }
}
