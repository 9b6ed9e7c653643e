/*
 * Callback with a single no-argument method, onCancel, for a location permission flow.
 */
package com.driver.hire_me.utils;

public interface LocationPermissionListener {
    void onCancel();
}
