/*
 * Shows a single trip point on a Google map, with its coordinates as text. onCreateView reads the
 * arguments into pickup, drop and isForPickup, fills the labels, then places a fresh MapFragment
 * and asks it for the map. onMapReady runs later and reads those same fields to place markers and
 * the camera, so the fields must be set before getMapAsync is called.
 */
package com.driver.hire_me.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.driver.hire_me.R;
import com.driver.hire_me.utils.Localizer;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

/**
 * A trip's pickup, or (isForPickup false) its drop-off, on the map, as MainActivityFragment hands
 * it over: arguments latitude/longitude (the pickup), droplatitude/droplongitude, type (the title),
 * trip_id. The marker of the point shown is put on the map once the map is ready.
 */
public class PickupDetailsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Each is null when its argument strings are missing or not numbers (see latLng), so every
     * later use checks for null first.
     */
    private LatLng pickup, drop;
    /**
     * Defaults to true when the flag is absent, so the fragment shows the pickup unless told
     * otherwise.
     */
    private boolean isForPickup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pickup_details, container, false);
        // With no arguments set, every read below goes to an empty Bundle and gets its default
        // (null, or true for the flag) instead of failing.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        isForPickup = args.getBoolean("isForPickup", true);
        pickup = latLng(args.getString("latitude"), args.getString("longitude"));
        drop = latLng(args.getString("droplatitude"), args.getString("droplongitude"));
        String tripId = args.getString("trip_id");

        ((TextView) view.findViewById(R.id.tv_pickup_title)).setText(args.getString("type"));
        TextView tvTrip = view.findViewById(R.id.tv_pickup_trip);
        // Example: trip_id "42" gives the localized trip word followed by " #42"; with no trip_id
        // the text is empty and the view is hidden just below.
        tvTrip.setText(tripId == null ? "" : String.format("%s #%s", Localizer.getLocalizerString("k_8_s11_trip"), tripId));
        tvTrip.setVisibility(tripId == null ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.tv_pickup_point_label)).setText(Localizer.getLocalizerString("k_1_s11_pickup_n_loc"));
        ((TextView) view.findViewById(R.id.tv_pickup_point)).setText(text(pickup));
        ((TextView) view.findViewById(R.id.tv_drop_point_label)).setText(Localizer.getLocalizerString("k_11_s8_search_drop_location"));
        ((TextView) view.findViewById(R.id.tv_drop_point)).setText(text(drop));
        // The drop block appears only in drop-off mode, and only when the drop coordinates parsed.
        view.findViewById(R.id.layout_drop_point).setVisibility(isForPickup || drop == null ? View.GONE : View.VISIBLE);
        // Back closes the whole hosting activity, not just this fragment.
        view.findViewById(R.id.iv_pickup_back).setOnClickListener(v -> getActivity().finish());

        MapFragment mapFragment = MapFragment.newInstance();
        // Using replace rather than add keeps a single map in the container if the view is created
        // again.
        getChildFragmentManager().beginTransaction().replace(R.id.pickup_map_container, mapFragment).commit();
        mapFragment.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The camera targets the drop only in drop-off mode with a parsed drop; otherwise it
        // targets pickup, which may itself be null.
        LatLng point = isForPickup || drop == null ? pickup : drop;
        if (pickup != null) {
            // The pickup marker is added in both modes. In drop-off mode the map shows both
            // markers but centres on the drop.
            googleMap.addMarker(new MarkerOptions().position(pickup).icon(BitmapDescriptorFactory.fromResource(R.drawable.source11)));
        }
        if (!isForPickup && drop != null) {
            googleMap.addMarker(new MarkerOptions().position(drop).icon(BitmapDescriptorFactory.fromResource(R.drawable.destination11)));
        }
        if (point != null) {
            // The camera moves only when there is a point; otherwise the map keeps its default
            // view.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        }
    }

    private static String text(LatLng latLng) {
        // Locale.US keeps a decimal point whatever the device language. Example: 12.9716, 77.5946
        // gives "12.971600, 77.594600".
        return latLng == null ? "" : String.format(Locale.US, "%.6f, %.6f", latLng.latitude, latLng.longitude);
    }

    private static LatLng latLng(String lat, String lng) {
        try {
            // Double.parseDouble throws NullPointerException for a null string and
            // NumberFormatException for text like "abc". Either error on either coordinate makes
            // the whole point null.
            return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
        } catch (NullPointerException | NumberFormatException e) {
            return null;
        }
    }
}
