/*
 * Makes code-driven selection of the already selected position still reach the item-selected
 * listener. Each setSelection overload checks whether the position equals the current one before
 * calling the base method. If it does, it calls the registered listener by hand with the selected
 * view, position and item id.
 */
package com.driver.hire_me.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that tells its listener about a selection even when the same position is selected
 * again (a plain Spinner stays silent then).
 */
public class NDSpinner extends Spinner {

    public NDSpinner(Context context) {
        super(context);
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setSelection(int position) {
        // The comparison must run before super.setSelection, because afterwards the positions
        // always match and every call would look like a repeat.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            notifySameSelection(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            notifySameSelection(position);
        }
    }

    /**
     * Does nothing when no listener is registered; a repeat selection then goes unnoticed as on a
     * plain Spinner.
     */
    private void notifySameSelection(int position) {
        if (getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
