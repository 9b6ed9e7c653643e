/*
 * Mostly static helpers that turn GMT server timestamps into device-local display text, map trip,
 * payment and trip-type codes to localized labels through Localizer, and measure distances and
 * bearings between coordinates. They also resize, rotate and Base64-encode bitmaps, and lead the
 * user through location settings and permission dialogs. Date strings pass through the stringTo*
 * parsers, which read GMT, into the private *ToString formatters, which write in the device zone;
 * getTimeForNotification chooses among those formatters by comparing a job time with the current
 * GMT time. The only shared state is three static AlertDialog fields, one per dialog kind, and
 * each show method dismisses the open one before replacing it. Several helpers read app-wide
 * values from the Controller singleton. applyAppLanguage changes the JVM default Locale, which
 * every helper that formats with Locale.getDefault or with no explicit locale then picks up.
 */
package com.driver.hire_me.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.icu.text.TimeZoneNames;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.driver.hire_me.BuildConfig;
import com.driver.hire_me.R;
import com.driver.hire_me.app.Controller;
import com.hbb20.CCPCountry;
import com.driver.hire_me.grepixutils.ConnectionManager;
import com.driver.hire_me.model.TripModel;
import com.driver.hire_me.modules.recurringModule.model.WeekDay;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * Same pattern as SERVER_DATE_FORMAT; stringToDate and stringToDate1 parse with this one and
     * the other parsers with the public constant, so changing only one of them splits the accepted
     * formats.
     */
    private static final String SERVER_DATE_FORMAT1 = "yyyy-MM-dd HH:mm:ss";
    /**
     * Display patterns use hh with the a marker, so they render a 12-hour clock such as 02:30 PM.
     * They are applied in the formatter's default zone, and that is what turns GMT server instants
     * into device-local text.
     */
    private static final String APP_DATE_FORMAT = "MMM, dd yyyy hh:mm a";
    private static final String APP_TIME_FORMAT = "hh:mm a";
    private static final String APP_TIME_FORMAT_WITH_MD = "MMM, dd hh:mm a";
    private static final String APP_DATE_ONLY_FORMAT = "MMM, dd yyyy";
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String SERVER_DATE_ONLY_FORMAT = "yyyy-MM-dd";
    private static final String APP_MONTH_DAY_ONLY_FORMAT = "dd MMM";

    /**
     * Most recent dialog of each kind; the show methods dismiss one that is still visible before
     * creating its replacement, so repeated calls don't stack dialogs.
     */
    static AlertDialog permissionDialog;
    static AlertDialog locationDisabledDialog;
    static AlertDialog locationDeniedDialog;
    /**
     * Request codes passed to ActivityCompat.requestPermissions; the activity's permission-result
     * callback tells a foreground request (483) from a background one (484, one above) by these
     * values.
     */
    public static final int PERMISSION_REQUEST_CODE_LOCATION = 483;
    public static final int PERMISSION_REQUEST_CODE_BACKGROUND_LOCATION =  PERMISSION_REQUEST_CODE_LOCATION+1;

    /**
     * True only when both coordinates are exactly 0.0; a point that lies only on the equator or
     * only on the prime meridian returns false.
     */
    public static boolean isLatLngZero(Location location) {
        return location.getLatitude() == 0 && location.getLongitude() == 0;
    }

    /**
     * Check if network connection exist
     *
     * @param context --current context of app
     * @return true if exist else false
     */
    public static boolean net_connection_check(Context context) {
        // Delegates the check to ConnectionManager. When offline it also shows a short toast near
        // the top of the screen, 70 px down, so callers need no message of their own.
        ConnectionManager connectionManager = new ConnectionManager(context);
        boolean isInternetPresent = connectionManager.isConnectingToInternet(); // true or false
        if (!isInternetPresent) {
            Toast toast = Toast.makeText(context.getApplicationContext(), "There is no network please connect.", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 70);
            toast.show();
        }
        return isInternetPresent;
    }

    /**
     * Builds a new list without the indices in the half-open range [fromIndex, toIndex) and leaves
     * the input untouched. Example: five points with 1 and 3 keep indices 0, 3 and 4. An empty or
     * inverted range keeps every point.
     */
    public static List<LatLng> removeRange(List<LatLng> from, int fromIndex, int toIndex) {
        List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < from.size(); i++) {
            if (!inRange(i, fromIndex, toIndex)) {
                points.add(from.get(i));
            }
        }
        return points;
    }

    /**
     * Lower bound inclusive, upper bound exclusive, the same convention as List.subList.
     */
    private static boolean inRange(int index, int min, int max) {
        return index >= min && index < max;
    }

    /**
     * Start-of-trip OTP applies only when the server constant otp_start is 1 and the trip is
     * neither a delivery nor a shared ride; a null trip gives false. The constant value and the
     * is_delivery and is_share getters are dereferenced directly, so they must be non-null.
     */
    public static boolean isTripOtpEnabled(TripModel currentTrip) {
        return Controller.getInstance().getConstantsValueForKey("otp_start").equalsIgnoreCase("1") && (currentTrip.trip != null && !currentTrip.trip.getIs_delivery().equalsIgnoreCase("1") && !currentTrip.trip.getIs_share().equalsIgnoreCase("1"));
    }

    /**
     * Same rule as isTripOtpEnabled, but gated on the otp_end constant.
     */
    public static boolean isTripEndOtpEnabled(TripModel currentTrip) {
        return Controller.getInstance().getConstantsValueForKey("otp_end").equalsIgnoreCase("1") && (currentTrip.trip != null && !currentTrip.trip.getIs_delivery().equalsIgnoreCase("1") && !currentTrip.trip.getIs_share().equalsIgnoreCase("1"));
    }

    /**
     * Converts dp to pixels
     *
     * @param dp --dp value to be converted
     * @return --coverted  value in pixels
     */
    public static int dpToPx(int dp, Context context) {
        // Scales by the screen's physical horizontal dpi over the 160 dpi baseline rather than by
        // the density bucket. For example, xdpi 320 turns 10 dp into 20 px, and Math.round rounds
        // halves up.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }


    /**
     * Finds distance between two LatLng
     *
     * @param p1 one location
     * @param p2 other location
     * @return --distance between two locations in meters
     */
    public static float distanceBetweenLocation(LatLng p1, LatLng p2) {
        // A null point on either side yields 0 rather than an exception, so 0 can also mean a
        // missing endpoint. Otherwise the result is Location.distanceTo in meters.
        if (p1 != null && p2 != null) {
            return setLocationData(p1.latitude, p1.longitude, 0).distanceTo(setLocationData(p2.latitude, p2.longitude, 0));
        }
        return 0;
    }

    /**
     * set the values to car location
     *
     * @param lat     lat of driver
     * @param lng     lng of driver
     * @param bearing the bearing /or angle of car in which it rotate in degrees
     */
    public static Location setLocationData(double lat, double lng, float bearing) {
        // The empty provider name is only a label. The bearing is stored as given, and Location
        // normalizes it into [0, 360).
        Location carLocation = new Location("");
        carLocation.setLatitude(lat);
        carLocation.setLongitude(lng);
        carLocation.setBearing(bearing);
        return carLocation;
    }

    /**
     * set the values to car location
     *
     * @param lat     lat of driver
     * @param lng     lng of driver
     * @param bearing the bearing /or angle of car in which it rotate in degrees
     */
    public static Location setLocationData(String lat, String lng, float bearing) {
        // A null or unparseable string is logged and leaves the affected field at Location's
        // default of 0.0; if only the longitude fails, the latitude is still set. The bearing is
        // applied either way, so a failed parse can only be told from a real 0,0 with
        // isLatLngZero.
        Location carLocation = new Location("");
        try {
            carLocation.setLatitude(Double.parseDouble(lat));
            carLocation.setLongitude(Double.parseDouble(lng));
        } catch (Exception e) {
            Log.e(TAG, "setLocationData: " + e.getMessage(), e);
        }
        carLocation.setBearing(bearing);
        return carLocation;
    }

    private static String dateToString(Date date) {
        // Formats in the device zone with English month names, whatever the app language is.
        SimpleDateFormat sdf = new SimpleDateFormat(APP_DATE_FORMAT, Locale.ENGLISH);
        return sdf.format(date);
    }
    public static String timeFormat(Date date) {
        if (date == null)
            return null;
        // Unlike the other formatters this one has no explicit locale, so the text of the a marker
        // follows the default Locale that applyAppLanguage sets.
        SimpleDateFormat sdf = new SimpleDateFormat(APP_TIME_FORMAT);
        return sdf.format(date);
    }
    public static Date stringToDate(String stringDate) {
        if (stringDate == null)
            return null;
        // The server string is read as GMT, so the Date holds the true instant. Formatting it
        // later in the device zone shifts the clock time: 14:30 GMT shows as 08:00 PM on a device
        // at GMT+5:30.
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT1, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date;
        try {
            date = dateFormat.parse(stringDate);
        } catch (ParseException e) {
            // A malformed string yields null instead of throwing, and callers branch on that null.
            date = null;
            e.printStackTrace();
        }
        return date;
    }

    public static Date stringToDateOnly(String stringDate) {
        if (stringDate == null)
            return null;
        // Date-only strings are taken as midnight GMT. In zones west of GMT the local date
        // formatted from that instant therefore falls on the previous day.
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_ONLY_FORMAT, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date;
        try {
            date = dateFormat.parse(stringDate);
        } catch (ParseException e) {
            date = null;
            e.printStackTrace();
        }
        return date;
    }

    /*Strip all leading zeros from a phone number*/
    public static String removedFirstZeroMobileNumber(String phoneNumber) {
        // Recurses until the first character is not 0, stripping one zero per call: 007 becomes
        // 07, then 7. An empty string comes back unchanged and a null one throws.
        if (phoneNumber.startsWith("0"))

            return removedFirstZeroMobileNumber(phoneNumber.replaceFirst("0", ""));
        else

            return phoneNumber;
    }


    /**
     * Picks a relative label by age. Under an hour gives minutes ago, the same calendar day gives
     * the local time, the previous day gives the localized yesterday, the same year gives day and
     * month, and anything else gives the full date. Any failure returns null, including an
     * unparseable jobDate, which makes setTime receive null.
     */
    public static String getTimeForNotification(String jobDate) {
        if (jobDate == null) return null;
        try {
            Calendar BookedAt = Calendar.getInstance();
            BookedAt.setTime(Utils.stringToDate(jobDate));
            Calendar CurrentDate = Calendar.getInstance();
            // The current time is built as a GMT string and parsed back as GMT, so both Dates are
            // on the same basis.
            CurrentDate.setTime(Utils.stringToDate(AppUtil.getCurrentDateInGMTZeroInServerFormat()));
            // Seconds from the booking to now. A job time in the future gives a negative value
            // that still takes the minutes branch; -120 s prints -2 mn ago.
            long interval = Utils.getDateInterval(BookedAt.getTime(), CurrentDate.getTime());
            if (interval < 3600) {
                // Integer division truncates: 150 s becomes 2 mn ago, and 59 s becomes 0 mn ago.
                int minutes = (int) (interval / 60);
                return String.format(Locale.ENGLISH, "%d mn ago", minutes);
            } else if (isSameDay(BookedAt, CurrentDate)) {
                return Utils.convertServerDateToAppLocalTime(jobDate);
            } else if (isYesterday(BookedAt, CurrentDate)) {
                return Localizer.getLocalizerString("k_6_s16_yesterday");
            } else if (isSameYear(BookedAt, CurrentDate)) {
                return Utils.convertServerDateToAppLocalMonthDayOnly(jobDate);
            } else {
                return Utils.convertServerDateToAppLocalDateOnly(jobDate);
            }
        } catch (Exception e) {
            return null;
        }
    }
    private static String monthDayOnlyToString(Date date) {
        // Day of month, then the abbreviated English month name, with no year or time.
        SimpleDateFormat sdf = new SimpleDateFormat(APP_MONTH_DAY_ONLY_FORMAT, Locale.ENGLISH);
        return sdf.format(date);
    }

    public static String convertServerDateToAppLocalMonthDayOnly(String stringDate) {
        if (stringDate == null)
            return null;
        try {
            Date date = stringToMonthDayOnly(stringDate);
            Log.e("dateformated", "" + date);
            return (date != null) ? monthDayOnlyToString(date) : null;
        } catch (Exception e) {
            return null;
        }

    }
    /**
     * Despite its name, it parses the full server date-time in GMT; monthDayOnlyToString drops the
     * year and time afterwards.
     */
    public static Date stringToMonthDayOnly(String stringDate) {
        if (stringDate == null)
            return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date;
        try {
            date = dateFormat.parse(stringDate);
        } catch (ParseException e) {
            date = null;
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Seconds from fromDat to toDate, negative when toDate is earlier. The division truncates
     * toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
     */
    public static long getDateInterval(Date fromDat, Date toDate) {
        long timediff = toDate.getTime() - fromDat.getTime();
        return timediff / 1000;
    }

    /**
     * The same difference without the division, in milliseconds.
     */
    public static long getDateIntervalMiliSecond(Date fromDat, Date toDate) {
        return toDate.getTime() - fromDat.getTime(); // Date Difference in millisecond
    }


    /**
     * Fields are read in each Calendar's own time zone, so two Calendars in different zones can
     * disagree on the day for one instant.
     */
    public static boolean isSameDay(Calendar date1, Calendar date2) {
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) && date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Moves date2 back one day in place before comparing, which changes the caller's Calendar.
     * DAY_OF_YEAR rolls over month and year, so the first of a month becomes the last day of the
     * previous one.
     */
    public static boolean isYesterday(Calendar date1, Calendar date2) {
        date2.add(Calendar.DAY_OF_YEAR, -1);
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH) && date1.get(Calendar.DAY_OF_MONTH) == date2.get(Calendar.DAY_OF_MONTH);
    }

    public static boolean isSameYear(Calendar date1, Calendar date2) {
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR);
    }

    public static boolean isSameMonth(Calendar date1, Calendar date2) {
        return date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR) && date1.get(Calendar.MONTH) == date2.get(Calendar.MONTH);
    }


    public static void applyAppLanguage(Context context) {
        // Reads the localeString entry from the default shared preferences, using en when it is
        // absent. It then applies that language both to the JVM default Locale and to this
        // Context's resources.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String lang = pref.getString("localeString", "en");
        Locale locale = new Locale(lang);
        // Changing the default Locale also changes timeFormat, the parsing in getAge and every
        // String.format call here that passes Locale.getDefault().
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // Layout direction, which is right-to-left for languages such as Arabic, is only available
        // from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Full date and time in the device zone in the MMM, dd yyyy hh:mm a pattern; a parse failure
     * gives null.
     */
    public static String convertServerDateToAppLocalDate(String stringDate) {
        if (stringDate == null)
            return null;
        Date date = Utils.stringToDate(stringDate);
        Log.e("dateformated", "" + date);
        return (date != null) ? dateToString(date) : null;
    }

    /**
     * Takes a full server date-time but keeps only the local date. Because the zone conversion
     * happens first, a late GMT time can land on the next local day.
     */
    public static String convertServerDateToAppLocalDateOnly(String stringDate) {
        if (stringDate == null)
            return null;
        try {
            Date date = Utils.stringToDate(stringDate);
            Log.e("dateformated", "" + date);
            if (date != null) return dateOnlyToString(date);
        } catch (Exception e) {
            return null;
        }
        return null;
    }
    /**
     * For server strings without a time part, which stringToDateOnly reads as midnight GMT.
     */
    public static String convertServerDateOnlyToAppLocalDateOnly(String stringDate) {
        if (stringDate == null)
            return null;
        try {
            Date date = Utils.stringToDateOnly(stringDate);
            Log.e("dateformated", "" + date);
            if (date != null) return dateOnlyToString(date);
        } catch (Exception e) {
            return null;
        }
        return null;
    }
    /**
     * Local hh:mm a for a full server date-time; getTimeForNotification uses it for jobs on the
     * same day.
     */
    public static String convertServerDateToAppLocalTime(String stringDate) {
        if (stringDate == null)
            return null;
        Date date = Utils.stringToTime(stringDate);
        Log.e("dateformated", "" + date);
        return (date != null) ? timeToString(date) : null;
    }
    /**
     * Adds the abbreviated month and the day to the local time, but no year.
     */
    public static String convertServerDateToAppLocalTimeWithMD(String stringDate) {
        if (stringDate == null)
            return null;
        Date date = Utils.stringToTime(stringDate);
        Log.e("dateformated", "" + date);
        return (date != null) ? timeToStringWithMD(date) : null;
    }
    private static String timeToStringWithMD(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(APP_TIME_FORMAT_WITH_MD, Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * Same parse as stringToDate, using the public pattern constant.
     */
    public static Date stringToTime(String stringDate) {
        if (stringDate == null)
            return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date;
        try {
            date = dateFormat.parse(stringDate);
        } catch (ParseException e) {
            date = null;
            e.printStackTrace();
        }
        return date;
    }

    private static Date stringToDate1(String stringDate) {
        if (stringDate == null)
            return null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(SERVER_DATE_FORMAT1, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date;
        try {
            date = dateFormat.parse(stringDate);
        } catch (ParseException e) {
            date = null;
            e.printStackTrace();
        }
        return date;
    }


    private static String dateOnlyToString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(APP_DATE_ONLY_FORMAT, Locale.ENGLISH);
        return sdf.format(date);
    }

    private static String timeToString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(APP_TIME_FORMAT, Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * this Method rerurns the angel ins degrees of cricle of a specific lat long
     *
     * @param p1 first latlang
     * @param p2 second lat long
     */
    public static float getBearing(LatLng p1, LatLng p2) {
        // Computes a compass-style angle by quadrant: atan(dLng/dLat) gives the angle from the
        // north-south axis, and each branch maps it into its own 90-degree sector. From (0,0) to
        // (1,1) takes the first branch, atan(1) = 45. From (1,0) to (0,1) the latitude falls and
        // the longitude rises, giving 90 - 45 + 90 = 135. It works on plain degree differences,
        // not a spherical formula.
        double dLat = Math.abs(p1.latitude - p2.latitude);
        double dLng = Math.abs(p1.longitude - p2.longitude);

        // A zero dLat makes the ratio infinite and atan returns 90 degrees, so due east takes this
        // branch and returns 90 - 90 + 90 = 90. Identical points give 0/0, which is NaN, fall into
        // the third branch and return NaN.
        if (p1.latitude < p2.latitude && p1.longitude < p2.longitude) {
            return (float) (Math.toDegrees(Math.atan(dLng / dLat)));
        } else if (p1.latitude >= p2.latitude && p1.longitude < p2.longitude) {
            return (float) ((90 - Math.toDegrees(Math.atan(dLng / dLat))) + 90);
        } else if (p1.latitude >= p2.latitude && p1.longitude >= p2.longitude) {
            return (float) ((Math.toDegrees(Math.atan(dLng / dLat)) + 180));
        } else if (p1.latitude < p2.latitude && p1.longitude >= p2.longitude) {
            return (float) ((90 - Math.toDegrees(Math.atan(dLng / dLat)) + 270));
        }
        // Reached only when every comparison above is false, which happens with NaN coordinates.
        return -1f;
    }

    /**
     * The checks run in order: the request and ongoing groups first, then the five cancel
     * statuses, and only then payment. With payment paid, the statuses paid_cancel, completed and
     * p_cancel_drop show completed. paid_cancel with any other payment, or completed with a
     * non-paid payment, shows payment awaited. completed with a null payment, or an unpaid
     * p_cancel_drop, falls through and returns the raw status. trip_status must be non-null.
     */
    public static String getTextForStatus(String trip_status, String payment_status) {
        if (trip_status.equalsIgnoreCase("request")) {
            return Localizer.getLocalizerString("k_con_21_request");
        } else if (trip_status.equalsIgnoreCase("assign") || trip_status.equalsIgnoreCase("accept") || trip_status.equalsIgnoreCase("arrive") || trip_status.equalsIgnoreCase("begin")) {
            return Localizer.getLocalizerString("k_63_s4_ongoing");
        } else if (trip_status.equalsIgnoreCase("p_cancel") ||
                trip_status.equalsIgnoreCase("driver_cancel") ||
                trip_status.equalsIgnoreCase("p_accept_cancel") ||
                trip_status.equalsIgnoreCase("p_cancel_pickup") ||
                trip_status.equalsIgnoreCase("cancel")) {
            return Localizer.getLocalizerString("k_r8_s10_cancelled");
        } else if (payment_status != null && payment_status.equalsIgnoreCase("paid") && (trip_status.equalsIgnoreCase("paid_cancel") || trip_status.equalsIgnoreCase("completed") || trip_status.equalsIgnoreCase("p_cancel_drop"))) {
            return Localizer.getLocalizerString("k_com_18_completed");
        } else if (trip_status.equalsIgnoreCase("paid_cancel") || (payment_status != null && !payment_status.equalsIgnoreCase("paid") && trip_status.equalsIgnoreCase("completed"))) {
            return Localizer.getLocalizerString("k_con_21_trip_payment_awaited");
        }
        return trip_status;
    }


    /**
     * Converts dp  to pixels
     *
     * @return --coverted  value in pixels
     */
    public static int dpToPx(int paddingDp) {
        // Same xdpi-based conversion as the Context overload, but it takes the resources from
        // Controller, so no Context is needed.
        DisplayMetrics displayMetrics = Controller.getInstance().getResources().getDisplayMetrics();
        return Math.round(paddingDp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Converts sp  to pixels
     *
     * @return --coverted  value in pixels
     */
    public static int spToPx(float spValue) {
        // TypedValue applies the display density and the user's font scale; the int cast
        // truncates, so 14.9 px becomes 14.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
                Controller.getInstance().getResources().getDisplayMetrics());

    }

    /**
     * Unlike the other label lookups, a null status gives an empty string. Each known status maps
     * to one localized key, and anything else comes back unchanged.
     */
    public static String getTextOfStatus(String status) {
        if (status == null)
            return "";
        if (status.equalsIgnoreCase("request"))
            return Localizer.getLocalizerString("k_1_s9_accept");
        else if (status.equalsIgnoreCase("assign"))
            return Localizer.getLocalizerString("k_98_s4_arrive");
        else if (status.equalsIgnoreCase("accept"))
            return Localizer.getLocalizerString("k_19_s4_arrived");
        else if (status.equalsIgnoreCase("arrive"))
            return Localizer.getLocalizerString("k_20_s4_pick");
        else if (status.equalsIgnoreCase("begin"))
            return Localizer.getLocalizerString("k_31_s4_begin_ride");
        else if (status.equalsIgnoreCase("completed"))
            return Localizer.getLocalizerString("k_34_s4_end_ride");
        else
            return status;
    }

    /**
     * Only accept, arrive and begin count; assign is excluded here even though getTextForStatus
     * groups it with the ongoing statuses.
     */
    public static boolean isOngoingTrip(String trip_status) {
        if (trip_status == null)
            return false;
        if (trip_status.equalsIgnoreCase("accept") || trip_status.equalsIgnoreCase("arrive") || trip_status.equalsIgnoreCase("begin"))
            return true;
        else
            return false;
    }

    /**
     * Pairs subStrings[i] with myClickableSpanList[i], so the span array must be at least as long.
     * Each span covers the first occurrence of its substring. A substring that is not found gives
     * index -1, which setSpan rejects with an exception. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
     * inserted at either edge out of the span.
     */
    public static void customTextView(TextView view, String fulltext, String[] subStrings, MyClickableSpan[] myClickableSpanList) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(
                fulltext);
        int i = 0;
        for (String subString : subStrings) {

            ClickableSpan clickableSpan = myClickableSpanList[i];
            ssb.setSpan(
                    clickableSpan,
                    fulltext.indexOf(subString),
                    fulltext.indexOf(subString)
                            + subString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            i++;
        }
        view.setText(ssb);
        // LinkMovementMethod routes touches to the ClickableSpans; without it the spans are drawn
        // but never receive clicks.
        view.setMovementMethod(LinkMovementMethod
                .getInstance());
    }

    /**
     * Single-span form of the overload above, with the same first-occurrence and not-found rules.
     */
    public static void customTextView(TextView view, String fulltext, String subString, MyClickableSpan myClickableSpan) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(
                fulltext);

        ClickableSpan clickableSpan = myClickableSpan;
        ssb.setSpan(
                clickableSpan,
                fulltext.indexOf(subString),
                fulltext.indexOf(subString)
                        + subString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb);
        view.setMovementMethod(LinkMovementMethod
                .getInstance());
    }


    public static void showKeyboard(Activity context) {
        // Calls showSoftInputFromInputMethod with the focused view's window token and no flags.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = context.getCurrentFocus();

        // fall back to a fresh view when nothing has focus
        if (view == null) {
            view = new View(context);
        }
        // If no InputMethodManager is returned, the method does nothing.
        if (imm != null) {
            imm.showSoftInputFromInputMethod(view.getWindowToken(), 0);
        }

    }

    public static void showKeyboard(Activity activity, final View view) {
        // Does nothing when either argument is null. SHOW_IMPLICIT marks the request as not coming
        // directly from the user, so the system may decline it.
        if (activity != null && view != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Turns digits written in the device locale into a plain number string using US formatting.
     * Input containing U+066B, the Arabic decimal separator, is split there: the whole part is
     * parsed, the fraction is converted digit by digit so its leading zeros stay, and the two are
     * joined with '.'. If parsing fails, the input is returned unchanged.
     */
    public static String getUSNumber(String input) {
        String convertedInput = input;
        if (input != null && !input.isEmpty()) {
            NumberFormat usFormat = NumberFormat.getInstance(Locale.US);
            try {
                Number number;
                if (input.contains("\u066b")) {
                    // split drops trailing empty parts, so input that ends at the separator has no
                    // index 1. The resulting ArrayIndexOutOfBoundsException lands in the catch and
                    // the input is returned unchanged.
                    convertedInput = usFormat.parse(input.split("\u066b")[0].trim()) + "." + getUSNumberForOTP(input.split("\u066b")[1].trim());
                } else {
                    // NumberFormat.parse stops at the first character it cannot read, so trailing
                    // text is dropped rather than rejected. US grouping commas are accepted: 1,250
                    // gives 1250.
                    number = usFormat.parse(input);
                    // Number.toString prints a Long for whole values and a Double otherwise, so
                    // 12.50 becomes 12.5.
                    convertedInput = number.toString();
                }
            } catch (Exception e) {
                Log.e(TAG, "getUSNumber: " + e.getMessage(), e);
            }
        }
        return convertedInput;
    }

    /**
     * Converts one character at a time through getUSNumber so that leading zeros survive: 0042
     * comes back as 0042, where getUSNumber on the whole string would give 42. A character that
     * does not parse stays as it is, and null or empty input is returned unchanged.
     */
    public static String getUSNumberForOTP(String input) {
        String convertedInput = input;
        if (input != null && !input.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < input.length(); i++) {
                builder.append(getUSNumber(input.charAt(i) + ""));
            }
            convertedInput = builder.toString();
        }
        return convertedInput;
    }

    /**
     * True when either destination getter is non-null; trip.trip itself must be non-null.
     */
    public static boolean isDropAvailable(TripModel trip) {
        return trip.trip.getActual_to_loc() != null || trip.trip.getTrip_to_locNull() != null;
    }

    /*
    * Method to resize the bitmap
    * */

    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        // Scales down so the longer side equals maxSize, keeping the aspect ratio; an image
        // already within the limit is returned as the same instance. Example: 2000x1000 with
        // maxSize 500 gives ratio min(0.25, 0.5) = 0.25 and a 500x250 result. The int casts
        // truncate, so a side can end one pixel short.
        int width = image.getWidth();
        int height = image.getHeight();

        if (width <= maxSize && height <= maxSize) {
            return image;
        }

        float ratio = Math.min(maxSize / (width * 1f), maxSize / (height * 1f));
        width = (int) (width * ratio);
        height = (int) (height * ratio);

        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Rotate an image if required.
     *
     * @param img           The image bitmap
     * @param selectedImage Image URI
     * @return The resulted Bitmap after manipulation
     */
    public static Bitmap rotateImageIfRequired(Bitmap img, Context context, Uri selectedImage) throws IOException {

        // Content URIs read the MediaStore orientation column, which already holds degrees. Any
        // other scheme is treated as a file path, and its EXIF tag is mapped to 90, 180 or 270.
        // The URI must have a scheme, because a switch on a null String throws.
        String uriScheme = selectedImage.getScheme();

        switch (uriScheme) {

            case "content":
                String[] filePathColumn = {MediaStore.Images.ImageColumns.ORIENTATION};
                Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // A null cursor from query fails here with a NullPointerException rather than
                // later at moveToFirst.
                Objects.requireNonNull(cursor);
                if (cursor.moveToFirst()) {
                    int orientation = cursor.getInt(0);
                    cursor.close();
                    return rotateImage(img, orientation);
                }
                cursor.close();
                // A content query with no row leaves the switch and returns the bitmap unrotated.
                break;
            default:
                // ExifInterface throws IOException for an unreadable path, and the method passes
                // it on to the caller as declared.
                ExifInterface ei = new ExifInterface(selectedImage.getPath());
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return rotateImage(img, 90);

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return rotateImage(img, 180);

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return rotateImage(img, 270);

                    // Normal, undefined and mirrored orientations return the input unchanged.
                    default:
                        return img;
                }
        }
        return img;
    }

    /*
 * get bitmap from storage
@param path is the path of the uri
* */
    public static Bitmap getImageFromStorage(String path) {
        // Decodes the file at path; a missing file, or a stream that BitmapFactory cannot decode,
        // gives null.
        File f = new File(path);
        try {
            if (f.exists()) {
                return BitmapFactory.decodeStream(new FileInputStream(f));
            } else {
                Log.d(TAG, "User Local Image not found!");
                return null;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "getImageFromStorage: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Reads the orientation with ORIENTATION_UNDEFINED as the default and rotates only for 90, 180
     * and 270; any other value returns the decoded bitmap as it is. ExifInterface throws
     * IOException when the path cannot be opened.
     */
    public static Bitmap getRotatedImage(String path) throws IOException {
        Bitmap img = null;
        img = getImageFromStorage(path);
        ExifInterface ei = new ExifInterface(path);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

        switch (orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                img = rotateImage(img, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                img = rotateImage(img, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                img = rotateImage(img, 270);
                break;
        }
        return img;
    }

    /*
    * Used to scale the bitmap to a desired width and height
    * */
    public static Bitmap getScaledBitmap(Bitmap bitmap) {
        // Width is fixed at 728 and height keeps the aspect ratio, so images narrower than 728 are
        // enlarged too; 1456x1000 becomes 728x500.
        double desiredWidth = 728; //desired imageWidth
        double desiredHeight = bitmap.getHeight() * (desiredWidth / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, (int) desiredWidth, (int) desiredHeight, true);
    }

    /**
     * postRotate turns the image about the origin, and createBitmap sizes the result to the
     * rotated bounds, so 90 or 270 swap width and height; filter true smooths the resampling.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * A portrait image wider than 800 gets width 800: 1000x2000 (ratio 0.5) becomes 800x1600, so
     * its height stays above 800. Otherwise a height over 800 becomes 800: 2000x1000 (ratio 2)
     * gives 1600x800. A new scaled bitmap is created even when the size does not change.
     */
    public static Bitmap getResizedBitmap(Bitmap bm) {   // max = size limit on larger side, say 800px
        int width = bm.getWidth();
        int height = bm.getHeight();

        float ratio = ((float) width) / ((float) height);
        if (ratio < 1 && width > 800) {
            width = 800;
            height = (int) (width / ratio);
        } else if (height > 800) {
            height = 800;
            width = (int) (height * ratio);
        }

        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Compresses as JPEG at quality 100, and Base64.DEFAULT inserts line breaks into the encoded
     * text.
     */
    public static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteFormat = stream.toByteArray();
        return Base64.encodeToString(byteFormat, Base64.DEFAULT);
    }

    /**
     * Same encoding in a chosen format; PNG ignores the quality value.
     */
    public static String getEncoded64ImageStringFromBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, 100, stream);
        byte[] byteFormat = stream.toByteArray();
        return Base64.encodeToString(byteFormat, Base64.DEFAULT);
    }

    /**
     * Minutes are converted to milliseconds for TimePeriodMillis, whose day, hour, minute and
     * second parts drive the output. Each part is a %d%s segment with no space between number and
     * unit, using the singular key for 1 and the plural above it (days have one key). A space
     * follows each non-empty stage. Seconds are added only when no larger unit produced text.
     */
    public static String getDurationText(long durationInMins) {
        String text = "";
        String format = "%d%s";
        TimePeriodMillis duration = new TimePeriodMillis(durationInMins * 60 * 1000);
        if (duration.getDays() > 0) {
            text += String.format(Locale.getDefault(), format, duration.getDays(), Localizer.getLocalizerString("k_s3_day"));
        }
        if (!text.isEmpty()) {
            text += " ";
        }
        if (duration.getHours() > 0) {
            String localizeKey = "";
            if (duration.getHours() > 1) {
                localizeKey = "k_s3_hrs";
            } else {
                localizeKey = "k_s3_hr";
            }
            text += String.format(Locale.getDefault(), format, duration.getHours(), Localizer.getLocalizerString(localizeKey));
        }
        if (!text.isEmpty()) {
            text += " ";
        }
        if (duration.getMinutes() > 0) {
            String localizeKey = "";
            if (duration.getMinutes() > 1) {
                localizeKey = "k_17_s4_mins";
            } else {
                localizeKey = "k_17_s4_min";
            }
            text += String.format(Locale.getDefault(), format, duration.getMinutes(), Localizer.getLocalizerString(localizeKey));
        }
        if (text.isEmpty() && duration.getSeconds() > 0) {
            String localizeKey = "";
            if (duration.getSeconds() > 1) {
                localizeKey = "k_17_s4_secs";
            } else {
                localizeKey = "k_17_s4_sec";
            }
            text += String.format(Locale.getDefault(), format, duration.getSeconds(), Localizer.getLocalizerString(localizeKey));
        }
        return text;
    }

    /**
     * Pads the minutes to two digits for display but parses them back to choose singular or
     * plural; hours also switch to plural above 1. Example: 125 gives hours 2 and minutes 05, so
     * the text is 2 with the hrs key, then 05 with the mins key, then the remaining-to-start text.
     * 60 gives 1 with the hr key and 00 with the min key, since 0 is not above 1.
     */
    public static String formatHoursAndMinutes(int totalMinutes) {
        String minutes = Integer.toString(totalMinutes % 60);
        minutes = minutes.length() == 1 ? "0" + minutes : minutes;
        int mins = Integer.parseInt(minutes);
        int hours = totalMinutes / 60;
        return "" + hours + "" + Localizer.getLocalizerString(hours > 1 ? "k_s3_hrs" : "k_s3_hr")
                + " " + minutes + "" + Localizer.getLocalizerString(
                mins > 1 ? "k_17_s4_mins" : "k_17_s4_min") + " " + Localizer.getLocalizerString(
                "k_1_s8_rmn_to_strt");
    }

    /**
     * Same suffix as formatHoursAndMinutes, but without zero padding; getDurationTextHourMinsOnly
     * leaves out empty parts.
     */
    public static String formatHoursAndMinutesUnpadded(int totalMinutes) {
        return getDurationTextHourMinsOnly(totalMinutes) + " "
                + Localizer.getLocalizerString("k_1_s8_rmn_to_strt");
    }

    /**
     * Like getDurationText without the day and second stages, so any day portion that
     * TimePeriodMillis reports is not shown.
     */
    public static String getDurationTextHourMinsOnly(long durationInMins) {
        String text = "";
        String format = "%d%s";
        TimePeriodMillis duration = new TimePeriodMillis(durationInMins * 60 * 1000);
        if (duration.getHours() > 0) {
            String localizeKey = "";
            if (duration.getHours() > 1) {
                localizeKey = "k_s3_hrs";
            } else {
                localizeKey = "k_s3_hr";
            }
            text += String.format(Locale.getDefault(), format, duration.getHours(), Localizer.getLocalizerString(localizeKey));
        }
        if (!text.isEmpty()) {
            text += " ";
        }
        if (duration.getMinutes() > 0) {
            String localizeKey = "";
            if (duration.getMinutes() > 1) {
                localizeKey = "k_17_s4_mins";
            } else {
                localizeKey = "k_17_s4_min";
            }
            text += String.format(Locale.getDefault(), format, duration.getMinutes(), Localizer.getLocalizerString(localizeKey));
        }
        return text;
    }

    /**
     * Any type other than the four listed, matched in any case, is shown as a regular booking;
     * tripType must be non-null.
     */
    public static String getTextForTripType(String tripType) {
        if (tripType.equalsIgnoreCase("outstation")) {
            return Localizer.getLocalizerString("k_9_s40_outstation");
        } else if (tripType.equalsIgnoreCase("rental")) {
            return Localizer.getLocalizerString("k_9_s40_rental");
        } else if (tripType.equalsIgnoreCase("recurring")) {
            return Localizer.getLocalizerString("k_9_s40_recurring");
        } else if (tripType.equalsIgnoreCase("delivery")) {
            return Localizer.getLocalizerString("k_3_s21_dlvry");
        } else
            return Localizer.getLocalizerString("k_10_s40_booking");
    }

    /**
     * Unknown payment types are returned as given rather than localized.
     */
    public static String getTextForTransType(String paymentType) {
        if (paymentType.equalsIgnoreCase("cash")) {
            return Localizer.getLocalizerString("k_r39_s9_cash");
        } else if (paymentType.equalsIgnoreCase("card")) {
            return Localizer.getLocalizerString("k_r39_s9_card");
        } else if (paymentType.equalsIgnoreCase("wallet")) {
            return Localizer.getLocalizerString("k_r39_s9_wallet");
        } else
            return paymentType;

    }

    /**
     * Red for the cancel statuses that isTripCancelled recognizes, and the default label colour
     * for everything else, including null.
     */
    public static int getTextColorForStatus(String status, Context context) {
        if (status != null && isTripCancelled(status)) {
            return context.getResources().getColor(R.color.red);
        } else
            return context.getResources().getColor(R.color.label_color_80);
    }

    /**
     * Uses the same five statuses as the cancelled group in getTextForStatus; paid_cancel and
     * p_cancel_drop are not counted.
     */
    public static boolean isTripCancelled(String trip_status) {
        return trip_status != null && (trip_status.equalsIgnoreCase("driver_cancel") || trip_status.equalsIgnoreCase("p_accept_cancel") || trip_status.equalsIgnoreCase("p_cancel") || trip_status.equalsIgnoreCase("p_cancel_pickup") || trip_status.equalsIgnoreCase("cancel"));
    }

    /**
     * Also treats the literal text null, in any case, as absent; an empty string is not null here.
     */
    public static boolean isNull(String value) {
        return value == null || value.equalsIgnoreCase("null");
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty() || value.equalsIgnoreCase("null");
    }

    /**
     * Numeric text equal to zero counts too, such as 0, 0.00 or -0. Text that is not a number is
     * logged and returns false.
     */
    public static boolean isNullOrEmptyOrZero(String value) {
        if (value == null || value.isEmpty() || value.equalsIgnoreCase("null"))
            return true;
        try {
            return Double.parseDouble(value) == 0;
        } catch (Exception e) {
            Log.e(TAG, "isNullOrEmptyOrZero: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns null for a missing value, the literal text null, or text shorter than four
     * characters, and otherwise the last four characters; 12345678 gives 5678.
     */
    public static String getLast4Digit(String value) {
        if (value == null || value.isEmpty() || value.equalsIgnoreCase("null") || value.length() < 4) {
            return null;
        } else if (value.length() == 4) {
            return value;
        } else {
            return value.substring(value.length() - 4);
        }
    }

    /**
     * GHS, KES, TZS and ZAR map to their ISO country codes, and every other code falls back to NG.
     * The match is case-sensitive, and a null currency throws in the switch.
     */
    public static String getCountryForCurrency(String currency) {
        switch (currency) {
            case "GHS":
                return "GH";
            case "KES":
                return "KE";
            case "TZS":
                return "TZ";
            case "ZAR":
                return "ZA";
            default:
                return "NG";
        }
    }

    /**
     * Only the last two digits matter, because the method recurses on count % 100, so 20, 45, 70
     * and 95 match in every hundred: 1045 reduces to 45 and returns true, and 120 reduces to 20.
     * Non-numeric input throws NumberFormatException.
     */
    public static boolean checkTwentyTrip(String jobCount) {
        int count = Integer.parseInt(jobCount);
        if (count < 100) {
            return count == 20 || count == 45 || count == 70 || count == 95;
        } else return checkTwentyTrip(String.valueOf(count % 100));
    }

    /**
     * True when the wallet is in debt by at least the city limit: a wallet of -500 with a limit of
     * 500 returns true, while -499.5 or any positive balance returns false. Both values come from
     * Controller as strings, and a non-numeric one throws.
     */
    public static boolean checkMaxSettleAmtReached() {
        Controller mController = Controller.getInstance();
        double maxSettleAmount = Double.parseDouble(mController.getMyCityMaxSettleAmount());
        double d_wallet = Double.parseDouble(mController.getLoggedDriver().getD_wallet());
        return d_wallet < 0 && d_wallet * -1 >= maxSettleAmount;

    }

    /**
     * Index 0 is the select-gender placeholder, followed by male and female. getGenderArray keeps
     * the same order, and getGenderValueFromLocalizedText maps the last two back.
     */
    public static ArrayList<String> getGenderList() {
        ArrayList<String> genderList = new ArrayList<>();
        genderList.add(Localizer.getLocalizerString("k_r33_s2_sel_gndr"));
        genderList.add(Localizer.getLocalizerString("k_r33_s2_male"));
        genderList.add(Localizer.getLocalizerString("k_r33_s2_female"));
        return genderList;
    }

    public static String[] getGenderArray() {
        return new String[]{Localizer.getLocalizerString("k_r33_s2_sel_gndr"), Localizer.getLocalizerString("k_r33_s2_male"), Localizer.getLocalizerString("k_r33_s2_female")};
    }

    /**
     * Parses yyyy-MM-dd in the default locale and zone, and an unparseable date gives 0. The age
     * is the difference in years, minus one when today's day of year is earlier than the birth day
     * of year, so a birthday still to come this year lowers the count by one.
     */
    public static int getAge(String dateOfBirth) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = dateFormat.parse(dateOfBirth);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) return 0;
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        dob.setTime(date);
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    /**
     * Any null or unparseable coordinate is logged and yields 0, so 0 can also mean invalid input;
     * otherwise the result is Location.distanceTo in meters.
     */
    public static float distance(String fromLat, String fromLng, String destLat, String destLng) {
        try {
            Location locationA = new Location("point A");

            locationA.setLatitude(Double.parseDouble(fromLat));
            locationA.setLongitude(Double.parseDouble(fromLng));

            Location locationB = new Location("point B");

            locationB.setLatitude(Double.parseDouble(destLat));
            locationB.setLongitude(Double.parseDouble(destLng));

            return locationA.distanceTo(locationB);
        } catch (Exception e) {
            Log.e(TAG, "distance: " + e.getMessage(), e);
        }
        return 0;
    }

    // calculate distance between two points
    public static float distance(double fromLat, double fromLng, double destLat, double destLng) {
        // Same as the string overload, without parsing.
        try {
            Location locationA = new Location("point A");

            locationA.setLatitude(fromLat);
            locationA.setLongitude(fromLng);

            Location locationB = new Location("point B");

            locationB.setLatitude(destLat);
            locationB.setLongitude(destLng);

            return locationA.distanceTo(locationB);
        } catch (Exception e) {
            Log.e(TAG, "distance: " + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Unlike distanceBetweenLocation, a null LatLng throws here instead of returning 0.
     */
    public static float distance(LatLng latLng1, LatLng latLng2) {
        Location locationA = new Location("point A");

        locationA.setLatitude(latLng1.latitude);
        locationA.setLongitude(latLng1.longitude);

        Location locationB = new Location("point B");

        locationB.setLatitude(latLng2.latitude);
        locationB.setLongitude(latLng2.longitude);

        return locationA.distanceTo(locationB);
    }

    /**
     * Numbers run from 0 for Sunday to 6 for Saturday, and the labels are localized from short
     * English day keys.
     */
    public static List<WeekDay> getWeekDays() {
        List<WeekDay> list = new ArrayList<>();
        list.add(new WeekDay(Localizer.getLocalizerString("Sun"), 0));
        list.add(new WeekDay(Localizer.getLocalizerString("Mon"), 1));
        list.add(new WeekDay(Localizer.getLocalizerString("Tue"), 2));
        list.add(new WeekDay(Localizer.getLocalizerString("Wed"), 3));
        list.add(new WeekDay(Localizer.getLocalizerString("Thu"), 4));
        list.add(new WeekDay(Localizer.getLocalizerString("Fri"), 5));
        list.add(new WeekDay(Localizer.getLocalizerString("Sat"), 6));
        return list;
    }

    public static void requestLocationPermission(Activity activity) {
        // Convenience form with no listener.
        requestLocationPermission(activity, null);
    }

    /**
     * If location services are off, only the settings dialog is shown. Otherwise any open
     * permission dialog is dismissed, and nothing more happens when foreground and background
     * access are both granted. If not, a non-cancelable dialog explains the need and, on agree,
     * requests fine and coarse location first. Background location is requested only once
     * foreground access is held, so two rounds are needed. Results return through the activity's
     * permission callback with the codes above.
     */
    public static void requestLocationPermission(Activity activity, final LocationPermissionListener listener) {
        try {
            if (!Controller.getInstance().isEnableLocation()) {
                buildAlertMessageNoGps(activity);
            } else {
                if (permissionDialog != null && permissionDialog.isShowing()) {
                    permissionDialog.dismiss();
                }
                boolean hasLocationPermission = hasLocationPermission(activity);
                boolean hasBackgroundLocationPermission = hasBackgroundLocationPermission(activity);
                if (hasLocationPermission && hasBackgroundLocationPermission) {
                    return;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(Localizer.getLocalizerString("k_33_s7_alert")).setCancelable(false)
                            .setMessage(hasLocationPermission ?
                                    Localizer.getLocalizerString("k_19_s40_bckgrnd_lctn_msg") :
                                    Localizer.getLocalizerString("k_19_s40_lctn_msg"))
                            .setPositiveButton(Localizer.getLocalizerString("k_19_s40_i_agree"), (dialog, which) -> {
                                if (!hasLocationPermission) {
                                    String[] permissions = new String[]{
                                            Manifest.permission.ACCESS_FINE_LOCATION,
                                            Manifest.permission.ACCESS_COARSE_LOCATION
                                    };
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission
                                            .ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission
                                            .ACCESS_COARSE_LOCATION)) {
                                        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE_LOCATION);
                                    } else {
                                        ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE_LOCATION);
                                    }
                                } else {
                                    String[] permissions = new String[]{
                                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                                    };
                                    // Requested on its own and only after foreground access is
                                    // granted, under the separate background request code.
                                    ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE_BACKGROUND_LOCATION);
                                }


                                dialog.dismiss();
                            })
                            .setNegativeButton(Localizer.getLocalizerString("k_30_s6_cancel_j"), (dialog, which) -> {
                                dialog.dismiss();

                            });
                    permissionDialog = builder.create();
                    // Kept in the static field so the next call can dismiss it.
                    permissionDialog.show();
                }
            }
        } catch (Exception e) {
            // Any failure while building or showing the dialog is only logged.
            Log.e(TAG, "requestLocationPermission: " + e.getMessage(), e);
        }
    }

    public static boolean hasLocationPermission(Context context) {
        // Before API 23 permissions are granted at install time, so this returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        // Fine and coarse must both be granted; coarse alone returns false.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission
                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission
                        .ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasBackgroundLocationPermission(Context context) {
        // Background location is a separate permission only from API 29, so older versions report
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The same pair of checks that requestLocationPermission uses to decide whether to prompt.
     */
    public static boolean hasAllLocationPermissions(Context context) {
        return hasLocationPermission(context) && hasBackgroundLocationPermission(context);
    }

    /**
     * Non-cancelable dialog whose positive button opens this app's system details page. That
     * button does not call dismiss itself and relies on AlertDialog closing on a button click.
     */
    public static void showLocationDeniedPopup(final Activity activity) {
        try {
            if (locationDeniedDialog != null && locationDeniedDialog.isShowing()) {
                locationDeniedDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(Localizer.getLocalizerString("k_33_s7_alert")).setCancelable(false)
                    .setMessage(Localizer.getLocalizerString("k_102_s4_no_gps"))
                    .setPositiveButton(Localizer.getLocalizerString("k_com_s18_check_setting"), (dialog, which) -> {
                        // BuildConfig.APPLICATION_ID points the settings page at this build's
                        // package.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + BuildConfig.APPLICATION_ID));
                        activity.startActivity(intent);
                    })
                    .setNegativeButton(Localizer.getLocalizerString("k_30_s6_cancel_j"), (dialog, which) -> {
                        dialog.dismiss();
                    });
            locationDeniedDialog = builder.create();
            locationDeniedDialog.setCanceledOnTouchOutside(false);
            locationDeniedDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "requestLocationPermission: " + e.getMessage(), e);
        }


    }


    /**
     * Shown by requestLocationPermission when Controller reports that location is disabled.
     */
    private static void buildAlertMessageNoGps(Activity activity) {
        try {
            if (locationDisabledDialog != null && locationDisabledDialog.isShowing()) {
                locationDisabledDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(Localizer.getLocalizerString("k_33_s7_alert")).setCancelable(false)
                    .setMessage(Localizer.getLocalizerString("k_com_s18_check_setting_msg"))
                    .setPositiveButton(Localizer.getLocalizerString("k_com_s18_check_setting"), (dialog, which) -> {
                        // Checks again at click time, so the settings screen opens only if
                        // location is still off.
                        if (!Controller.getInstance().isEnableLocation()) {
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }

                    })
                    .setNegativeButton(Localizer.getLocalizerString("k_30_s6_cancel_j"), (dialog, which) -> {
                        dialog.dismiss();
                    });
            locationDisabledDialog = builder.create();
            locationDisabledDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "requestLocationPermission: " + e.getMessage(), e);
        }

    }

    /**
     * Tries the SIM country first, then the network country, and the time zone only when both are
     * null or empty. A detected code with no match in the country list returns currentCountry.
     */
    public static String getDetectedCountry(Context context, String currentCountry) {
        // The return format depends on the path taken: a matched ISO code yields the country name
        // from the library list, while the time-zone fallback returns place text built from the
        // zone ID.
        String detectedCountry = null;
        detectedCountry = Utils.detectSIMCountry(context);
        if (TextUtils.isEmpty(detectedCountry)) {
            detectedCountry = Utils.detectNetworkCountry(context);
        }
        if (!TextUtils.isEmpty(detectedCountry)) {
            for (CCPCountry country : CCPCountry.getLibraryMasterCountriesEnglish()) {
                // equalsIgnoreCase is needed because TelephonyManager returns lower-case ISO
                // codes.
                if (country.getNameCode().equalsIgnoreCase(detectedCountry)) {
                    return country.getName();
                }
            }
            return currentCountry;
        } else {
            return Utils.detectTimeZoneCountry();
        }
    }

    /**
     * Any exception, including a missing telephony service, gives null, which the caller treats
     * like an empty code.
     */
    private static String detectSIMCountry(Context context) {
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getSimCountryIso();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countryCode;
    }

    /**
     * From API 24, ICU supplies the canonical zone ID and its metazone IDs, and the first ID in
     * the set's iteration order is appended as the second part. Older versions, and zones without
     * a metazone, use the zone ID alone. Errors are logged and give null.
     */
    private static String detectTimeZoneCountry() {
        try {
            final java.util.TimeZone timeZone = java.util.TimeZone.getDefault();
            final String timeZoneId = timeZone.getID();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final String canonicalID = android.icu.util.TimeZone.getCanonicalID(timeZone.getID());
                if (canonicalID != null) {
                    Set<String> metaZoneIDs = TimeZoneNames.getInstance(Locale.getDefault()).getAvailableMetaZoneIDs(canonicalID);
                    String[] strings = metaZoneIDs.toArray(new String[metaZoneIDs.size()]);
                    if (strings != null && strings.length > 0) {
                        return getCityAndCountryName(timeZoneId, strings[0]);
                    } else {
                        return getCityAndCountryName(timeZoneId, "");
                    }
                } else
                    return getCityAndCountryName(timeZoneId, "");
            }
            return getCityAndCountryName(timeZoneId, "");
        } catch (Exception e) {
            Log.e(TAG, "detectTimeZoneCountry: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Splits the zone ID on slashes. Two parts give the city, so Europe/Paris gives Paris. Three
     * parts give the last part plus the middle one, so America/Argentina/Cordoba gives Cordoba,
     * Argentina, or Cordoba plus countryName when one is given. Other counts use the first part,
     * and an ID with no slash, such as UTC, comes back whole. A countryName that isNullOrEmpty
     * rejects, including the text null, is left off.
     */
    private static String getCityAndCountryName(String timeZoneId, String countryName) {
        if (timeZoneId.contains("/")) {
            String[] split = timeZoneId.split("/");
            if (split.length == 2) {
                if (isNullOrEmpty(countryName)) {
                    return split[1];
                } else
                    return split[1] + ", " + countryName;
            } else if (split.length == 3) {
                if (isNullOrEmpty(countryName)) {
                    return split[2] + ", " + split[1];
                } else
                    return split[2] + ", " + countryName;
            } else if (split.length > 0) {
                if (isNullOrEmpty(countryName)) {
                    return split[0];
                } else
                    return split[0] + ", " + countryName;
            }
        }
        if (isNullOrEmpty(countryName)) {
            return timeZoneId;
        } else
            return timeZoneId + ", " + countryName;
    }


    /**
     * Like detectSIMCountry, but it reads the registered network, so the result can differ from
     * the SIM while roaming.
     */
    private static String detectNetworkCountry(Context context) {
        String countryCode = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            countryCode = tm.getNetworkCountryIso();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countryCode;
    }

    /**
     * Reads the country of the first configured locale, using getLocales from API 24 and the
     * single locale field before that; errors give null.
     */
    private static String detectLocaleCountry(Context context) {
        String countryCode = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                countryCode = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                countryCode = context.getResources().getConfiguration().locale.getCountry();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return countryCode;
    }

    /**
     * An instance method, unlike the rest. It is the inverse of dpToPx with the same xdpi-over-160
     * ratio, so xdpi 320 turns 20 px into 10 dp.
     */
    public int pxToDp(int px, Context context) {
        DisplayMetrics displayMetrics = Controller.getInstance().getResources().getDisplayMetrics();
        return Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Compares against the current localized strings, so it only maps back text produced under the
     * same app language. Unmatched text, including the placeholder, is returned unchanged.
     */
    public static String getGenderValueFromLocalizedText(String gender) {
        if (gender == null)
            return gender;
        if (gender.equalsIgnoreCase(Localizer.getLocalizerString("k_r33_s2_male")))
            return "Male";
        else if (gender.equalsIgnoreCase(Localizer.getLocalizerString("k_r33_s2_female")))
            return "Female";
        else return gender;
    }

    /**
     * Inverse of the method above; matching Male and Female ignores case.
     */
    public static String getGenderLocalizedTextFromValue(String gender) {
        if (gender == null)
            return gender;
        if (gender.equalsIgnoreCase("Male"))
            return Localizer.getLocalizerString("k_r33_s2_male");
        else if (gender.equalsIgnoreCase("Female"))
            return Localizer.getLocalizerString("k_r33_s2_female");
        else return gender;
    }

    /**
     * Width steps with zoom: up to 10 gives 15, up to 16 gives 20, up to 18 gives 30, up to 19
     * gives 35, and anything above that gives 40. For example, zoom 17.5 gives 30.
     */
    public static int getPolylineWidth(float zoom) {
        if (zoom <= 10) {
            return 15;
        } else if (zoom <= 14 || zoom <= 16) {
            return 20;
        } else if (zoom <= 18) {
            return 30;
        } else if (zoom <= 19) {
            return 35;
        } else {
            return 40;
        }
    }

}
