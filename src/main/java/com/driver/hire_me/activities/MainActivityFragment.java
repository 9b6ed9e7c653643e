/*
 * Copies the trip's pickup and drop coordinates, type, trip id and pickup flag from the starting
 * Intent into a Bundle. It then shows a PickupDetailsFragment in frame_fragment with that Bundle
 * as its arguments. String extras that are absent arrive as null and are passed on as null.
 * isForPickup defaults to true when the extra is absent. The framework android.app FragmentManager
 * is used rather than the support library one.
 */
package com.driver.hire_me.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.driver.hire_me.R;
import com.driver.hire_me.fragments.PickupDetailsFragment;

public class MainActivityFragment extends BaseCompatActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fragment);
        Intent intent=getIntent();
        String latitude=intent.getStringExtra("latitude");
        String longitude= intent.getStringExtra("longitude");
        String drop_latitude=intent.getStringExtra("droplatitude");
        String drop_longitude=intent.getStringExtra("droplongitude");
        String type=intent.getStringExtra("type");
        String trip_id=intent.getStringExtra("trip_id");
        // Defaults to true when the caller gives no isForPickup extra.
        boolean isPickpLocation=intent.getBooleanExtra("isForPickup",true);
        FragmentManager fragmentManager = getFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("latitude",latitude);
        bundle.putString("longitude",longitude);
        bundle.putString("droplatitude",drop_latitude);
        bundle.putString("droplongitude",drop_longitude);
        bundle.putString("type",type);
        bundle.putString("trip_id",trip_id);
        bundle.putBoolean("isForPickup",isPickpLocation);
        // After a configuration change the system restores the fragment it had, so none is added.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            PickupDetailsFragment pickupDetailsFragment = new PickupDetailsFragment();
            ft.add(R.id.frame_fragment, pickupDetailsFragment);
            // Arguments are set after add but before the transaction runs, while the fragment is
            // not yet attached, so it has them when it is created.
            pickupDetailsFragment.setArguments(bundle);
            ft.commit();
        }
    }
}
