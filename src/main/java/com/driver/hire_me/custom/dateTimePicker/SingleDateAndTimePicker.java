/*
 * Builds six NumberPicker wheels in a row, all reading and writing one shared Calendar, date. Each
 * wheel listener changes one field of date and calls refresh. refresh raises date to the minimum
 * (minDate, or the current moment when mustBeOnFuture is set) and then moves every wheel to match
 * date, including the year range and the number of days in the month. The day wheel lists 365 days
 * starting at midnight of the day the view was built. By default only the day, hour and minute
 * wheels are visible.
 */
package com.driver.hire_me.custom.dateTimePicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A row of wheels (day, day of month, month, year, hour, minute) that together pick one date and
 * time. Each wheel can be shown or hidden; a minimum date, or "must be on future", keeps the pick
 * from going below it.
 */
public class SingleDateAndTimePicker extends LinearLayout {

    /**
     * Day wheel indexes run from 0 (firstDay) to 364.
     */
    private static final int DAYS_SHOWN = 365;
    /**
     * Years spanned by the year wheel beyond its first year.
     */
    private static final int YEARS_SHOWN = 50;

    /**
     * Starts at the current moment. Wheel listeners set only their own fields, so seconds and
     * milliseconds come from construction, setDefaultDate or the minimum.
     */
    private final Calendar date = Calendar.getInstance();
    /**
     * Midnight of the day the view was built; it is index 0 of the day wheel and never changes
     * afterwards.
     */
    private final Calendar firstDay = Calendar.getInstance();
    private final NumberPicker daysPicker;
    private final NumberPicker daysOfMonthPicker;
    private final NumberPicker monthPicker;
    private final NumberPicker yearsPicker;
    private final NumberPicker hoursPicker;
    private final NumberPicker minutesPicker;
    private Date minDate;
    private boolean mustBeOnFuture;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        startOfDay(firstDay);

        daysPicker = addWheel(0, DAYS_SHOWN - 1);
        String[] dayLabels = new String[DAYS_SHOWN];
        // One label per day in the device locale, giving the weekday, the day and the short month.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        Calendar day = (Calendar) firstDay.clone();
        for (int i = 0; i < DAYS_SHOWN; i++) {
            dayLabels[i] = dayFormat.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        daysPicker.setDisplayedValues(dayLabels);
        daysPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
            Calendar picked = (Calendar) firstDay.clone();
            // Index n is firstDay plus n days, so 0 is the build day and 1 the day after. Only the
            // year, month and day are copied into date, so the hour and minute stay as they were.
            picked.add(Calendar.DAY_OF_MONTH, newValue);
            date.set(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
            refresh();
        });

        // The range 1..31 is only a start; refresh narrows the maximum to the current month's
        // length.
        daysOfMonthPicker = addWheel(1, 31);
        daysOfMonthPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
            date.set(Calendar.DAY_OF_MONTH, newValue);
            refresh();
        });

        monthPicker = addWheel(0, 11);
        // getShortMonths returns 13 entries, so it is cut to the 12 that the wheel's range of
        // 0..11 shows.
        monthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols(Locale.getDefault()).getShortMonths(), 12));
        monthPicker.setOnValueChangedListener((picker, oldValue, newValue) -> setKeepingDay(Calendar.MONTH, newValue));

        // The starting range from this year; refresh replaces it on every call.
        yearsPicker = addWheel(date.get(Calendar.YEAR), date.get(Calendar.YEAR) + YEARS_SHOWN);
        yearsPicker.setOnValueChangedListener((picker, oldValue, newValue) -> setKeepingDay(Calendar.YEAR, newValue));

        hoursPicker = addWheel(0, 23);
        hoursPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
            date.set(Calendar.HOUR_OF_DAY, newValue);
            refresh();
        });

        minutesPicker = addWheel(0, 59);
        // Pads minutes to two digits, so 5 shows as 05.
        minutesPicker.setFormatter(value -> String.format(Locale.US, "%02d", value));
        minutesPicker.setOnValueChangedListener((picker, oldValue, newValue) -> {
            date.set(Calendar.MINUTE, newValue);
            refresh();
        });

        setDisplayDays(true);
        setDisplayDaysOfMonth(false);
        setDisplayMonth(false);
        setDisplayYears(false);
        setDisplayHours(true);
        setDisplayMinutes(true);
        refresh();
    }

    private NumberPicker addWheel(int min, int max) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        // Blocks focus on the wheel's inner text field, so values change only by scrolling.
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The margins are raw pixels, not dp.
        params.setMargins(8, 0, 8, 0);
        addView(wheel, params);
        return wheel;
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /** Changes the month or the year; a day that the new month lacks becomes its last day. */
    private void setKeepingDay(int field, int value) {
        // Moving to day 1 before changing the field keeps the month from rolling over. The saved
        // day is then capped, so day 31 moved into a 28-day month becomes day 28.
        int day = date.get(Calendar.DAY_OF_MONTH);
        date.set(Calendar.DAY_OF_MONTH, 1);
        date.set(field, value);
        date.set(Calendar.DAY_OF_MONTH, Math.min(day, date.getActualMaximum(Calendar.DAY_OF_MONTH)));
        refresh();
    }

    /** The earliest date that may be picked, or null when any date may. */
    private Date minimum() {
        if (minDate != null) {
            return minDate;
        }
        // minDate wins when both are set. With mustBeOnFuture alone, the minimum is taken fresh on
        // each call, so it moves forward while the picker stays open.
        return mustBeOnFuture ? new Date() : null;
    }

    /** Keeps the date at or above the minimum and moves every wheel to it. */
    private void refresh() {
        Date min = minimum();
        // A date below the minimum is raised to exactly the minimum, time of day included.
        if (min != null && date.getTime().before(min)) {
            date.setTime(min);
        }
        // Without a minimum the year wheel starts 50 years before the current year, or at date's
        // year if that is earlier.
        int firstYear = min != null ? yearOf(min) : Math.min(date.get(Calendar.YEAR), Calendar.getInstance().get(Calendar.YEAR) - YEARS_SHOWN);
        yearsPicker.setMinValue(firstYear);
        // Spans 50 years past the first year, widened when date's year lies beyond that.
        yearsPicker.setMaxValue(Math.max(firstYear + YEARS_SHOWN, date.get(Calendar.YEAR)));
        yearsPicker.setValue(date.get(Calendar.YEAR));
        monthPicker.setValue(date.get(Calendar.MONTH));
        // The month's length is set before the value, or day 31 would be clamped by an older
        // maximum of 30. A 30-day month gives a maximum of 30.
        daysOfMonthPicker.setMaxValue(date.getActualMaximum(Calendar.DAY_OF_MONTH));
        daysOfMonthPicker.setValue(date.get(Calendar.DAY_OF_MONTH));
        hoursPicker.setValue(date.get(Calendar.HOUR_OF_DAY));
        minutesPicker.setValue(date.get(Calendar.MINUTE));
        Calendar day = (Calendar) date.clone();
        startOfDay(day);
        // Counts whole days from firstDay and rounds them, so a 23- or 25-hour day at a clock
        // change still counts as one day.
        long offset = Math.round((day.getTimeInMillis() - firstDay.getTimeInMillis()) / 86_400_000.0);
        // Dates outside the 365-day window pin the day wheel to its first or last entry.
        daysPicker.setValue((int) Math.max(0, Math.min(DAYS_SHOWN - 1, offset)));
    }

    private static int yearOf(Date value) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(value);
        return calendar.get(Calendar.YEAR);
    }

    public Date getDate() {
        return date.getTime();
    }

    public void setDefaultDate(Date defaultDate) {
        // A null default keeps the current date, but the minimum is still applied.
        if (defaultDate != null) {
            date.setTime(defaultDate);
        }
        refresh();
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        refresh();
    }

    public void setMustBeOnFuture(boolean mustBeOnFuture) {
        this.mustBeOnFuture = mustBeOnFuture;
        refresh();
    }

    /** A curved picker fades its wheels out more strongly towards their top and bottom. */
    public void setCurved(boolean curved) {
        NumberPicker[] wheels = {daysPicker, daysOfMonthPicker, monthPicker, yearsPicker, hoursPicker, minutesPicker};
        for (NumberPicker wheel : wheels) {
            // Fading is switched on for every wheel either way; curved only picks a longer fade in
            // pixels.
            wheel.setVerticalFadingEdgeEnabled(true);
            wheel.setFadingEdgeLength(curved ? 120 : 40);
        }
    }

    public void setDisplayDays(boolean display) {
        daysPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayDaysOfMonth(boolean display) {
        daysOfMonthPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayMonth(boolean display) {
        monthPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayYears(boolean display) {
        yearsPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayHours(boolean display) {
        hoursPicker.setVisibility(display ? VISIBLE : GONE);
    }

    public void setDisplayMinutes(boolean display) {
        minutesPicker.setVisibility(display ? VISIBLE : GONE);
    }
}
