package com.driver.hire_me.modules.subscriptionModule;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Works out from a subscription's end date (the server's "yyyy-MM-dd HH:mm:ss", GMT) whether it ran out and how many days are left. */
public class SubCalculater {

    private static final long DAY = 24L * 60 * 60 * 1000;

    public static class SubData {
        public boolean isExpired;
        /** Whole days left, a part of a day counting as one. */
        public int daysInt;
        public String days;
    }

    public SubData dateCheck(String endDate) {
        SubData subData = new SubData();
        Date end = parse(endDate);
        // A missing or unreadable date counts as no time left, so it reads as expired.
        long left = end == null ? 0 : end.getTime() - System.currentTimeMillis();
        subData.isExpired = left <= 0;
        // This rounds up: 1.5 days left gives 2, and a single millisecond gives 1.
        subData.daysInt = left <= 0 ? 0 : (int) ((left + DAY - 1) / DAY);
        subData.days = String.valueOf(subData.daysInt);
        return subData;
    }

    private static Date parse(String date) {
        if (date == null) return null;
        // More than 10 characters means a time part is present. A bare date is read as midnight
        // GMT.
        SimpleDateFormat format = new SimpleDateFormat(date.trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
