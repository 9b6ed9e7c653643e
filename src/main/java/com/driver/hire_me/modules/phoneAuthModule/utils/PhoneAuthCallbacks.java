/*
 * Callback for handing on an entered phone number and its country code.
 */
package com.driver.hire_me.modules.phoneAuthModule.utils;

public interface PhoneAuthCallbacks {
    void onPhoneEntered(String phone_number, String countryCode);

}
