/*
 * Serializable copy of a map LatLng's latitude and longitude, so route points can be written with
 * Java serialization.
 */
package com.driver.hire_me.model.mapHelper.track_route;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

class AppLatLng implements Serializable {
    final double lat;
    final double lng;
    public AppLatLng(LatLng latLng) {
        lat = latLng.latitude;
        lng = latLng.longitude;
    }
}
