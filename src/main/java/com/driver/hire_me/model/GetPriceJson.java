// Shape: [{"start_time":"HH:mm","end_time":"HH:mm","price_per_km":"<percent>"}, ...]; a window whose end is not after its start runs past midnight.
package com.driver.hire_me.model;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** A category's special prices by time of day; getPrice picks the window that holds a moment. */
public class GetPriceJson {

    private final String json;
    /**
     * Empty until parseJsonFile runs, so getPrice returns null before that.
     */
    private List<GetPriceBeanClass> prices = new ArrayList<>();

    public GetPriceJson(String json) {
        this.json = json;
    }

    /** Reads the windows; malformed text leaves none. */
    public void parseJsonFile() {
        try {
            GetPriceBeanClass[] beans = new Gson().fromJson(json, GetPriceBeanClass[].class);
            // Gson gives null for null or empty text, which leaves no windows.
            prices = beans == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(beans));
        } catch (JsonParseException e) {
            e.printStackTrace();
            prices = new ArrayList<>();
        }
    }

    /** The first window whose start is at or before the date's local time of day and whose end is after it; null if none. */
    public GetPriceBeanClass getPrice(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Minutes since midnight in the device's time zone, seconds dropped, e.g. 14:30 gives 870.
        int now = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        for (GetPriceBeanClass bean : prices) {
            int start = minutes(bean.start_time), end = minutes(bean.end_time);
            if (start < 0 || end < 0) continue;
            // e.g. 22:00 to 06:00 is start 1320, end 360, so 23:00 (1380) and 05:59 (359) are
            // inside and 06:00 is not. An equal start and end covers the whole day.
            boolean inside = start < end ? now >= start && now < end : now >= start || now < end;
            // When windows overlap, the earlier one in the list wins.
            if (inside) return bean;
        }
        return null;
    }

    /** Minutes since midnight of "HH:mm"; -1 if it is not that. */
    private static int minutes(String time) {
        try {
            String[] parts = time.trim().split(":");
            // e.g. "9:05" gives 545. There is no range check, so "25:99" gives 1599. A missing ":"
            // part throws and gives -1.
            return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
