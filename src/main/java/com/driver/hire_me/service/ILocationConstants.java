package com.driver.hire_me.service;

/**
 * The local broadcast that LocationService sends with each location fix, and its distance extra.
 */
public interface ILocationConstants {
	String LOCATION_ACTION = "com.technosavy.showmedistance.LOCATION_ACTION";
	/**
	 * This is the key of the distance extra on a LOCATION_ACTION broadcast.
	 */
	String LOCATION_DATA = "com.technosavy.showmedistance.LOCATION_DATA";
}
