/*
 * Callback pair reporting a Firebase sign-in result: the auth instance on success, the exception
 * on failure.
 */
package com.driver.hire_me.utils;

import com.google.firebase.auth.FirebaseAuth;

public interface FirebaseLoginResponseListener
{
    void onResponseSuccess(FirebaseAuth user);

    void onResponseFailure(Exception e);
}
