package com.driver.hire_me.model;

import java.io.Serializable;

/** A point of TripModel.route (serialised with the trip); nothing reads its content. */
public class MyLatLng implements Serializable {
}
