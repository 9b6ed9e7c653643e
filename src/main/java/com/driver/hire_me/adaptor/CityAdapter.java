/*
 * Shows each City by its name in a spinner, in both the closed view and the drop-down.
 * ArrayAdapter builds each row, then fill replaces its text and typeface.
 */
package com.driver.hire_me.adaptor;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.driver.hire_me.model.City;

import java.util.List;

/**
 * Spinner adapter over cities, one row per city showing its name (a placeholder row shows its
 * "select" text the same way).
 */
public class CityAdapter extends ArrayAdapter<City> {

    private final Typeface font;

    public CityAdapter(Context context, int resource, List<City> cities) {
        super(context, resource, cities);
        // Read from assets once per adapter and shared by every row.
        font = Typeface.createFromAsset(context.getAssets(), "Karla-Regular.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the constructor's resource to be a layout whose root is a TextView.
        return fill((TextView) super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return fill((TextView) super.getDropDownView(position, convertView, parent), position);
    }

    private TextView fill(TextView view, int position) {
        City city = getItem(position);
        // A null item gets empty text instead of a stale name from a recycled view.
        view.setText(city == null ? "" : city.getCity_name());
        view.setTypeface(font);
        return view;
    }
}
