package com.driver.hire_me.model;

import com.driver.hire_me.modules.subscriptionModule.DriverSubscriptionModel;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A car category with its prices (categoryapi/getcategories); field names are the server's JSON
 * keys. A category may hold the driver's subscription to it ("DriverSubscription").
 */
public class CategoryActors extends BaseModel {

    private String category_id;
    private String cat_name;
    private String cat_base_price;
    private String cat_base_includes;
    private String cat_fare_per_km;
    private String cat_fare_per_min;
    private String cat_is_fixed_price;
    private String cat_prime_time_percentage;
    private String wait_per_min;
    private String cat_special_price;
    private String show_fare;
    private String show_paymode;
    private String sort_order;
    private String cat_sub_prices;
    /**
     * transient, so Gson neither reads nor writes it and Java serialization skips it. It is set
     * only by parseCarCategoriesResponse or the setter.
     */
    private transient DriverSubscriptionModel driverSubscriptionModel;

    /**
     * The categories of a raw categoryapi/getcategories reply ({"status":..,"response":[..]});
     * an empty list when there are none or the JSON is malformed, never null.
     */
    public static ArrayList<CategoryActors> parseCarCategoriesResponse(String json) {
        ArrayList<CategoryActors> list = new ArrayList<>();
        try {
            // If "response" is absent or not an array, the resulting NullPointerException or
            // ClassCastException is caught below.
            for (JsonElement element : new JsonParser().parse(json).getAsJsonObject().getAsJsonArray("response")) {
                CategoryActors categoryActors = new Gson().fromJson(element, CategoryActors.class);
                JsonObject object = element.getAsJsonObject();
                // Only an object value is converted. A JSON null, string or array leaves the
                // subscription null.
                if (object.has("DriverSubscription") && object.get("DriverSubscription").isJsonObject()) {
                    // The Gson element goes back to text to build the org.json JSONObject that
                    // DriverSubscriptionModel takes.
                    categoryActors.driverSubscriptionModel = new DriverSubscriptionModel(new JSONObject(object.get("DriverSubscription").toString()));
                }
                list.add(categoryActors);
            }
        } catch (RuntimeException | JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getCategory_id() {
        return category_id;
    }

    public String getCat_name() {
        return cat_name;
    }

    public String getCat_base_price() {
        return cat_base_price;
    }

    /** The distance included in the base price. */
    public String getCat_base_includes() {
        return cat_base_includes;
    }

    public String getCat_fare_per_km() {
        return cat_fare_per_km;
    }

    public String getCat_fare_per_min() {
        return cat_fare_per_min;
    }

    /** "0" when prime-time pricing applies. */
    public String getCat_is_fixed_price() {
        return cat_is_fixed_price;
    }

    public String getCat_prime_time_percentage() {
        return cat_prime_time_percentage;
    }

    /** The waiting charge per minute; 0 when absent. */
    public double getWait_per_min() {
        try {
            // parseDouble trims whitespace, so " 1.5" gives 1.5. null and "" give 0.
            return Double.parseDouble(wait_per_min);
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /** The special prices by time of day, as GetPriceJson reads them; empty when there are none. */
    public String getCat_special_price() {
        return cat_special_price;
    }

    /** "1" when the fare is shown to the driver. */
    public String getShow_fare() {
        return show_fare;
    }

    public String getShow_paymode() {
        return show_paymode;
    }

    /** The display position; categories without one come first. */
    public Integer getSort_order() {
        try {
            // e.g. " 3 " gives 3. Missing or non-numeric values count as 0.
            return Integer.valueOf(sort_order.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /** The subscription plans, JSON text [{"days":..,"amount":..,"desc":..}]; null when there are none. */
    public String getCat_sub_prices() {
        return cat_sub_prices;
    }

    /**
     * null unless the reply held a DriverSubscription object or the setter was called.
     */
    public DriverSubscriptionModel getDriverSubscriptionModel() {
        return driverSubscriptionModel;
    }

    public void setDriverSubscriptionModel(DriverSubscriptionModel driverSubscriptionModel) {
        this.driverSubscriptionModel = driverSubscriptionModel;
    }
}
