/*
 * Holds one trip decoded by Gson from the server's JSON, together with the objects nested in it,
 * and hands its values out through plain getters. parseJson is the entry point: Gson fills each
 * field by reflection, matching a JSON key to the field name or to its @SerializedName, and builds
 * the nested User, Driver, RecurringTrip, ExtraCharges and Image objects the same way. Almost
 * every value is kept as text, so callers parse numbers, coordinates and flags themselves. A few
 * getters return a value passed through an inherited helper instead of the raw field.
 */
package com.driver.hire_me.model;

import com.driver.hire_me.modules.recurringModule.model.RecurringTrip;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;

import java.io.Serializable;
import java.util.List;

/**
 * One trip as the server sends it, with its rider ("User"), its driver ("Driver", once assigned),
 * a delivery's receiver ("Receiver") and images ("image"), its recurring series ("RecurringTrip")
 * and extra charges ("ExtraCharges"); field names are the server's JSON keys.
 */
public class Trip extends BaseModel {

    /**
     * Every scalar is a String. Gson's String adapter also reads JSON numbers and booleans as
     * their text, so 12.5 and "12.5" both arrive as "12.5". A key missing from the reply leaves
     * its field null.
     */
    private String trip_id;
    private String trip_status;
    private String trip_type;
    private String trip_date;
    private String trip_end_date;
    private String trip_pickup_time;
    private String trip_drop_time;
    private String trip_from_loc;
    private String trip_to_loc;
    private String actual_from_loc;
    private String actual_to_loc;
    /**
     * There are two coordinate pairs for each end, scheduled and actual, each kept as decimal
     * text. Callers must parse them, and a null or empty value makes Double.parseDouble throw.
     */
    private String trip_scheduled_pick_lat;
    private String trip_scheduled_pick_lng;
    private String trip_scheduled_drop_lat;
    private String trip_scheduled_drop_lng;
    private String trip_actual_pick_lat;
    private String trip_actual_pick_lng;
    private String trip_actual_drop_lat;
    private String trip_actual_drop_lng;
    private String trip_distance;
    /**
     * Money fields are text and are neither summed nor checked here; any total is worked out by
     * the caller.
     */
    private String trip_pay_amount;
    private String trip_pay_mode;
    private String trip_pay_status;
    private String trip_promo_amt;
    private String trip_promo_code;
    private String trip_tax_amt;
    private String tax_amt;
    private String trip_tip;
    private String trip_base_fare;
    private String trip_currency;
    private String trip_driver_commision;
    private String toll_charges;
    /**
     * Flag fields stay text; nothing here converts them to boolean, so a check must compare the
     * string.
     */
    private String is_share;
    private String is_delivery;
    private String is_oneway;
    private String is_ride_later;
    private String category_id;
    private String cat_name;
    private String pkg_cat_name;
    private String city_id;
    private String driver_id;
    private String m_trip_id;
    private String recurring_trip_id;
    private String otp;
    private String pickup_notes;
    private String delivery_notes;
    private String paid_by;
    private String seats;
    private String trip_customer_details;
    private String trip_members;
    private String trip_add_details;
    private String wait_duration;
    private String tm_arr;
    private String tm_acc;

    /**
     * Gson builds each nested object from the object under its key; a key absent from the reply
     * leaves the reference null.
     */
    @SerializedName("User")
    private User user;
    @SerializedName("Driver")
    private Driver driver;
    @SerializedName("Receiver")
    private User receiver;
    @SerializedName("RecurringTrip")
    private RecurringTrip recurringTrip;
    @SerializedName("ExtraCharges")
    private ExtraCharges extraCharges;
    /**
     * Null, not an empty list, when the reply has no "image" key.
     */
    @SerializedName("image")
    private List<Image> image;

    /** One trip object (its nested objects included). */
    public static Trip parseJson(String json) throws JSONException {
        // A new Gson is made on each call; it keeps no state between parses.
        try {
            // Gson throws JsonParseException on bad input (JsonSyntaxException for malformed
            // text). For null or empty input it returns null rather than a Trip.
            return new Gson().fromJson(json, Trip.class);
        } catch (JsonParseException e) {
            // Rethrown as org.json's JSONException so callers handle a single checked exception
            // type. Only the message is kept, not the cause.
            throw new JSONException(e.getMessage());
        }
    }

    public String getTrip_id() {
        return trip_id;
    }

    public String getTrip_status() {
        return trip_status;
    }

    /** normal, outstation, rental, recurring, delivery, ... */
    public String getTrip_type() {
        return trip_type;
    }

    /** Server time, "yyyy-MM-dd HH:mm:ss". */
    public String getTrip_date() {
        return trip_date;
    }

    public String getTrip_end_date() {
        return trip_end_date;
    }

    public String getTrip_pickup_time() {
        return trip_pickup_time;
    }

    public String getTrip_drop_time() {
        return trip_drop_time;
    }

    public String getTrip_from_loc() {
        return trip_from_loc;
    }

    public String getTrip_to_loc() {
        return trip_to_loc;
    }

    /**
     * Filtered through the inherited nullIfEmpty helper, unlike getTrip_to_loc, which returns the
     * raw field.
     */
    public String getTrip_to_locNull() {
        return nullIfEmpty(trip_to_loc);
    }

    public String getActual_from_loc() {
        return actual_from_loc;
    }

    public String getActual_to_loc() {
        return actual_to_loc;
    }

    /**
     * Same helper applied to the actual drop location.
     */
    public String getActual_to_locNull() {
        return nullIfEmpty(actual_to_loc);
    }

    public String getTrip_scheduled_pick_lat() {
        return trip_scheduled_pick_lat;
    }

    public String getTrip_scheduled_pick_lng() {
        return trip_scheduled_pick_lng;
    }

    public String getTrip_scheduled_drop_lat() {
        return trip_scheduled_drop_lat;
    }

    public String getTrip_scheduled_drop_lng() {
        return trip_scheduled_drop_lng;
    }

    public String getTrip_actual_pick_lat() {
        return trip_actual_pick_lat;
    }

    public String getTrip_actual_pick_lng() {
        return trip_actual_pick_lng;
    }

    public String getTrip_actual_drop_lat() {
        return trip_actual_drop_lat;
    }

    public String getTrip_actual_drop_lng() {
        return trip_actual_drop_lng;
    }

    public String getTrip_distance() {
        return trip_distance;
    }

    public String getTrip_pay_amount() {
        return trip_pay_amount;
    }

    /**
     * Filtered through the inherited zeroIfEmpty helper, while getTrip_pay_amount returns the raw
     * field.
     */
    public String getTrip_pay_amountZero() {
        return zeroIfEmpty(trip_pay_amount);
    }

    public String getTrip_pay_mode() {
        return trip_pay_mode;
    }

    public String getTrip_pay_status() {
        return trip_pay_status;
    }

    public String getTrip_promo_amt() {
        return trip_promo_amt;
    }

    public String getTrip_promo_code() {
        return trip_promo_code;
    }

    public String getTrip_tax_amt() {
        return trip_tax_amt;
    }

    public String getTax_amt() {
        return tax_amt;
    }

    public String getTrip_tip() {
        return trip_tip;
    }

    public String getTrip_base_fare() {
        return trip_base_fare;
    }

    public String getTrip_currency() {
        return trip_currency;
    }

    public String getTrip_driver_commision() {
        return trip_driver_commision;
    }

    public String getToll_charges() {
        return toll_charges;
    }

    /** "1" for a shared ride. */
    public String getIs_share() {
        return is_share;
    }

    /** "1" for a delivery. */
    public String getIs_delivery() {
        return is_delivery;
    }

    public String getIs_oneway() {
        return is_oneway;
    }

    public String getIs_ride_later() {
        return is_ride_later;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCat_name() {
        return cat_name;
    }

    public String getPkg_cat_name() {
        return pkg_cat_name;
    }

    public String getCity_id() {
        return city_id;
    }

    public String getDriver_id() {
        return driver_id;
    }

    public String getM_trip_id() {
        return m_trip_id;
    }

    /**
     * Same nullIfEmpty helper applied to m_trip_id.
     */
    public String getM_trip_idNull() {
        return nullIfEmpty(m_trip_id);
    }

    public String getRecurring_trip_id() {
        return recurring_trip_id;
    }

    public String getOtp() {
        return otp;
    }

    public String getPickup_notes() {
        return pickup_notes;
    }

    public String getDeliveryNotes() {
        return delivery_notes;
    }

    public String getPaidBy() {
        return paid_by;
    }

    public String getSeats() {
        return seats;
    }

    public String getTrip_customer_details() {
        return trip_customer_details;
    }

    /** JSON text of the passengers (a list). */
    public String getTrip_members() {
        return trip_members;
    }

    public String getTrip_add_details() {
        return trip_add_details;
    }

    public String getWait_duration() {
        return wait_duration;
    }

    public String getTmArr() {
        return tm_arr;
    }

    public String getTmAcc() {
        return tm_acc;
    }

    public User getUser() {
        return user;
    }

    public Driver getDriver() {
        return driver;
    }

    /** The receiver of a delivery. */
    public User getReceiver() {
        return receiver;
    }

    public RecurringTrip getRecurringTrip() {
        return recurringTrip;
    }

    public ExtraCharges getExtraCharges() {
        return extraCharges;
    }

    /** A delivery's images. */
    public List<Image> getImage() {
        return image;
    }

    /** Charges added to the fare: {"wait_charges":..}. */
    public static class ExtraCharges implements Serializable {
        private String wait_charges;

        public String getWaitCharges() {
            return wait_charges;
        }
    }

    /** An image of a delivery: {"img_path":..,"img_description":..}. */
    public static class Image implements Serializable {
        private String img_path;
        private String img_description;

        public String getImgPath() {
            return img_path;
        }

        public String getImgDescription() {
            return img_description;
        }
    }
}
