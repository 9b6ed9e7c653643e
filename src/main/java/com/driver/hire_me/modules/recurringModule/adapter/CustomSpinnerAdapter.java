package com.driver.hire_me.modules.recurringModule.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over plain strings, one row each in the given text layout.
 */
public class CustomSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * The resource must be a layout whose root is a TextView, because ArrayAdapter puts each
     * string straight into it.
     */
    public CustomSpinnerAdapter(Context context, int resource, String[] items) {
        super(context, resource, items);
    }
}
