/*
 * Checks a new password and its confirmation against the controller's "min_password_length"
 * constant and against each other. It stops at the first failure and shows a localized error on
 * the field that failed.
 */
package com.driver.hire_me.utils;

import android.content.Context;
import android.widget.EditText;

import com.driver.hire_me.app.Controller;

public class Validations {

    public static boolean isValidateUpdatePassword(Context context, EditText user_password,
                                                   EditText user_confirm_password) {

        // The minimum is read and parsed again for each check. Example: with a minimum of 4, "abc"
        // fails here and the confirmation is not examined.
        if (user_password.getText().toString().length() < Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))) {
            // The localized template receives the numeric minimum through String.format.
            user_password.setError(String.format(Localizer.getLocalizerString("k_41_s6_Password_should_be_at_least_4_char"), Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))));
            return false;
        } else {
            // Errors are cleared on each field that passes, so messages from an earlier attempt do
            // not remain.
            user_password.setError(null);
        }
        if (user_confirm_password.getText().toString().length() < Integer.parseInt(Controller.getInstance().getConstantsValueForKey("min_password_length"))) {
            user_confirm_password.setError(Localizer.getLocalizerString("k_23_s2_plz_enter_confirm_password"));
            return false;
        } else {
            user_confirm_password.setError(null);
        }
        // Compared only after both lengths pass, so the mismatch message never replaces a length
        // error.
        if (!user_password.getText().toString().equals(user_confirm_password.getText().toString())) {
            user_confirm_password.setError(Localizer.getLocalizerString("k_25_s2_password_not_match"));
            return false;
        } else {
            user_confirm_password.setError(null);
        }
        return true;
    }
}
