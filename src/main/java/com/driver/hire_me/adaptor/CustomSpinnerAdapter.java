/*
 * Shows an array of strings in a spinner, using ArrayAdapter's own rows and only swapping the
 * typeface, both on the selected view and on each drop-down row.
 */
package com.driver.hire_me.adaptor;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter over plain strings, one per row, shown in the app's Karla font.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    private final Typeface font;

    public CustomSpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
        // Loaded once per adapter; createFromAsset throws a RuntimeException if the asset is
        // missing.
        font = Typeface.createFromAsset(context.getAssets(), "Karla-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the resource's root view to be a TextView.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(font);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(font);
        return view;
    }
}
