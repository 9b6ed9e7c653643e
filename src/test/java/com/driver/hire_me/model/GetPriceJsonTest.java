/*
 * Tests how GetPriceJson picks a price window by time of day. The JSON is parsed, getPrice is
 * asked for a given hour and minute, and the matching bean's price_per_km is returned. The result
 * is null when no window holds that time or the text is not JSON.
 */
package com.driver.hire_me.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class GetPriceJsonTest {

    /**
     * The date part is fixed so that only the hour and minute vary between cases.
     */
    private static Date at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.MARCH, 2, hour, minute, 0);
        return calendar.getTime();
    }

    private static String percentAt(String json, int hour, int minute) {
        GetPriceJson prices = new GetPriceJson(json);
        prices.parseJsonFile();
        GetPriceBeanClass bean = prices.getPrice(at(hour, minute));
        return bean == null ? null : bean.getPrice_per_km();
    }

    @Test
    public void picksTheWindowThatHoldsTheTimeOfDay() {
        String json = "[{\"start_time\":\"06:00\",\"end_time\":\"10:00\",\"price_per_km\":\"10\"},"
                + "{\"start_time\":\"22:00\",\"end_time\":\"05:00\",\"price_per_km\":\"25\"}]";
        assertEquals("10", percentAt(json, 6, 0));
        assertEquals("10", percentAt(json, 9, 59));
        // Windows include their start and exclude their end: 06:00 and 09:59 match, but 10:00 does
        // not.
        assertNull(percentAt(json, 10, 0));
        assertEquals("25", percentAt(json, 23, 30));
        // The 22:00 to 05:00 window crosses midnight, so both 23:30 and 03:00 fall inside it,
        // while 12:00 falls in no window.
        assertEquals("25", percentAt(json, 3, 0));
        assertNull(percentAt(json, 12, 0));
        assertNull(percentAt("not json", 8, 0));
    }
}
