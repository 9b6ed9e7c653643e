package com.driver.hire_me.activities;

import androidx.appcompat.app.AppCompatActivity;

import com.driver.hire_me.custom.CustomProgressDialog;

/**
 * Base of the app's screens: one progress dialog that a screen shows while it waits for the
 * backend.
 */
public class BaseCompatActivity extends AppCompatActivity {

    private CustomProgressDialog progressDialog;

    public void showProgressBar() {
        // Created on first use and then reused, so a screen holds at most one dialog.
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(this);
        }
        progressDialog.showDialog();
    }

    public void hideProgressBar() {
        // Hiding before any show does nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
