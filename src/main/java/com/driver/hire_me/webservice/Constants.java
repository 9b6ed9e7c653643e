package com.driver.hire_me.webservice;

/**
 * Fixed values sent to the backend.
 */
public class Constants {

	/**
	 * Texts of the pushes sent to the rider through APIInterface.sendRiderNotrification.
	 */
	public static class Message {
		/**
		 * These texts are fixed English and not taken from the localizer.
		 */
		public static final String AASSIGNED = "A driver has been assigned to your trip.";
		public static final String DRIVER_CANCEL = "The driver has cancelled your trip.";
	}
}
