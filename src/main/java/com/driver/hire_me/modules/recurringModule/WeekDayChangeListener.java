/*
 * Callback telling a listener that a particular week day changed.
 */
package com.driver.hire_me.modules.recurringModule;

import com.driver.hire_me.modules.recurringModule.model.WeekDay;

public interface WeekDayChangeListener {
    void onWeekDayChange(WeekDay weekDay);
}
