/*
 * Collects options in a Builder. On display() it creates a new SingleDateAndTimePicker, applies
 * the options to it and wraps it in an AlertDialog whose OK button reports picker.getDate() to the
 * Listener. The optional title is a TextView coloured with mainColor, and the OK button's text
 * takes the same colour. The DisplayListener gets the live picker after the dialog is shown, so
 * the caller can still adjust it.
 */
package com.driver.hire_me.custom.dateTimePicker.dailog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.driver.hire_me.custom.dateTimePicker.SingleDateAndTimePicker;

import java.util.Date;

/**
 * A dialog holding a SingleDateAndTimePicker under a coloured title, with an OK button that hands
 * the picked date to the listener. Made with its Builder, shown with display().
 */
public class SingleDateAndTimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface DisplayListener {
        void onDisplayed(SingleDateAndTimePicker picker);
    }

    private final Builder builder;

    private SingleDateAndTimePickerDialog(Builder builder) {
        this.builder = builder;
    }

    /**
     * Each call builds a new picker and dialog from the Builder's current values.
     */
    public void display() {
        Context context = builder.context;
        SingleDateAndTimePicker picker = new SingleDateAndTimePicker(context);
        picker.setDisplayDays(builder.displayDays);
        picker.setDisplayDaysOfMonth(builder.displayDaysOfMonth);
        picker.setDisplayMonth(builder.displayMonth);
        picker.setDisplayYears(builder.displayYears);
        picker.setDisplayHours(builder.displayHours);
        picker.setDisplayMinutes(builder.displayMinutes);
        picker.setCurved(builder.curved);
        // Each of these setters runs the picker's refresh, so a default date before the minimum is
        // shown as the minimum instead.
        picker.setMustBeOnFuture(builder.mustBeOnFuture);
        // A null minDate leaves only the mustBeOnFuture rule, if that is set.
        picker.setMinDate(builder.minDate);
        // A null defaultDate keeps the picker's starting time, which is the moment it was created.
        picker.setDefaultDate(builder.defaultDate);

        // The dialog is not cancelable unless Builder.setCancelable was called, so by default the
        // back key does not dismiss it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setView(picker)
                .setCancelable(builder.cancelable)
                .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int which) -> {
                    // The listener is skipped when null; AlertDialog itself closes the dialog
                    // after OK either way.
                    if (builder.listener != null) {
                        builder.listener.onDateSelected(picker.getDate());
                    }
                });
        // Without a title, no title area is set at all.
        if (builder.title != null) {
            TextView titleView = new TextView(context);
            titleView.setText(builder.title);
            titleView.setTextColor(Color.WHITE);
            titleView.setTextSize(16);
            titleView.setGravity(Gravity.CENTER);
            // Padding values are raw pixels.
            titleView.setPadding(24, 32, 24, 32);
            titleView.setBackgroundColor(builder.mainColor);
            dialogBuilder.setCustomTitle(titleView);
        }
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        // getButton returns the button only once the dialog has been shown, so colouring it must
        // follow show().
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(builder.mainColor);
        if (builder.displayListener != null) {
            // Runs last, with the dialog already on screen.
            builder.displayListener.onDisplayed(picker);
        }
    }

    public static class Builder {
        private final Context context;
        private Listener listener;
        private DisplayListener displayListener;
        private String title;
        /**
         * Used as both the title background and the OK button's text colour.
         */
        private int mainColor = Color.DKGRAY;
        private boolean curved;
        private boolean mustBeOnFuture;
        /**
         * False unless setCancelable() is called.
         */
        private boolean cancelable;
        private Date minDate;
        private Date defaultDate;
        /**
         * These defaults match the picker's own: the day, hour and minute wheels are on and the
         * rest are off.
         */
        private boolean displayDays = true;
        private boolean displayDaysOfMonth;
        private boolean displayMonth;
        private boolean displayYears;
        private boolean displayHours = true;
        private boolean displayMinutes = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder displayListener(DisplayListener displayListener) {
            this.displayListener = displayListener;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder mainColor(int mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        public Builder curved() {
            this.curved = true;
            return this;
        }

        public Builder mustBeOnFuture() {
            this.mustBeOnFuture = true;
            return this;
        }

        public Builder setCancelable() {
            this.cancelable = true;
            return this;
        }

        /**
         * Stored as the picker's minimum date, below which no date can be picked.
         */
        public Builder minDateRange(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder defaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder displayDays(boolean displayDays) {
            this.displayDays = displayDays;
            return this;
        }

        public Builder displayDaysOfMonth(boolean displayDaysOfMonth) {
            this.displayDaysOfMonth = displayDaysOfMonth;
            return this;
        }

        public Builder displayMonth(boolean displayMonth) {
            this.displayMonth = displayMonth;
            return this;
        }

        public Builder displayYears(boolean displayYears) {
            this.displayYears = displayYears;
            return this;
        }

        public Builder displayHours(boolean displayHours) {
            this.displayHours = displayHours;
            return this;
        }

        public Builder displayMinutes(boolean displayMinutes) {
            this.displayMinutes = displayMinutes;
            return this;
        }

        public SingleDateAndTimePickerDialog build() {
            // The dialog keeps this Builder itself, so setters called after build() still affect
            // later display() calls.
            return new SingleDateAndTimePickerDialog(this);
        }
    }
}
