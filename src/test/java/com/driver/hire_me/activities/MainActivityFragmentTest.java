/*
 * Starts MainActivityFragment with coordinate extras passed as strings and reads the views of the
 * fragment placed in frame_fragment. open keeps the started activity in a field so that the
 * back-arrow check can ask whether it is finishing. Coordinates are shown with six decimals, so
 * "40.745" and "-74.0" read "40.745000, -74.000000". The drop-off case passes drop coordinates, a
 * trip id and isForPickup false; the pickup case leaves all three out. The second test turns the
 * screen and checks that the details are shown only once.
 */
package com.driver.hire_me.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.TestSupport;
import com.driver.hire_me.utils.Localizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A trip's pickup or drop-off shown by PickupDetailsFragment, from the extras MainActivityFragment is given. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFragmentTest {

    private MainActivityFragment activity;

    /**
     * Uses the platform android.app fragment manager to find the fragment in frame_fragment and
     * returns its root view; the activity is stored for the finishing check.
     */
    private View open(Intent intent) {
        activity = TestSupport.start(MainActivityFragment.class, intent);
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.frame_fragment);
        return fragment.getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void dropOffAndPickupDetails() {
        View drop = open(new Intent().putExtra("latitude", "40.7").putExtra("longitude", "-74.0").putExtra("droplatitude", "40.745")
                .putExtra("droplongitude", "-74.0").putExtra("trip_id", "7").putExtra("type", "Drop-off details").putExtra("isForPickup", false));
        assertEquals("Drop-off details", text(drop, R.id.tv_pickup_title));
        // The trip line is the localized k_8_s11_trip label followed by " #" and the trip_id
        // extra.
        assertEquals(Localizer.getLocalizerString("k_8_s11_trip") + " #7", text(drop, R.id.tv_pickup_trip));
        assertEquals("40.745000, -74.000000", text(drop, R.id.tv_drop_point));
        assertEquals(View.VISIBLE, drop.findViewById(R.id.layout_drop_point).getVisibility());

        // Without trip_id or drop extras, the drop layout and the trip line are hidden.
        View pickup = open(new Intent().putExtra("latitude", "40.7").putExtra("longitude", "-74.0").putExtra("type", "Pickup details"));
        assertEquals("40.700000, -74.000000", text(pickup, R.id.tv_pickup_point));
        assertEquals(View.GONE, pickup.findViewById(R.id.layout_drop_point).getVisibility());
        assertEquals(View.GONE, pickup.findViewById(R.id.tv_pickup_trip).getVisibility());
        // The fragment's back arrow finishes the hosting activity.
        pickup.findViewById(R.id.iv_pickup_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aTurnedScreenShowsTheDetailsOnce() {
        ActivityController<MainActivityFragment> screen = Robolectric.buildActivity(MainActivityFragment.class,
                new Intent().putExtra("latitude", "40.7").putExtra("longitude", "-74.0").putExtra("type", "Pickup details")).setup();
        // recreate destroys and rebuilds the activity from its saved state, so a fragment added
        // again on every create would leave two children in the frame.
        screen.recreate();
        ViewGroup frame = screen.get().findViewById(R.id.frame_fragment);
        assertEquals(1, frame.getChildCount());
        assertEquals("40.700000, -74.000000", text(frame, R.id.tv_pickup_point));
    }
}
