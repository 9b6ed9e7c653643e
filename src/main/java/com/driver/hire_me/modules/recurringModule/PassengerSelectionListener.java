/*
 * Callbacks an adapter uses to report that a passenger was selected or clicked.
 */
package com.driver.hire_me.modules.recurringModule;

import com.driver.hire_me.modules.recurringModule.model.Passenger;

public interface PassengerSelectionListener {
    void onPassengerSelected(Passenger passenger);

    void onPassengerClicked(Passenger passenger);
}
