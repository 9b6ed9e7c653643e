/*
 * Fragment base class whose incomingData and onBackPressed hooks do nothing, so subclasses
 * override only the hooks they need; onActivityResult only forwards to Fragment.
 */
package com.driver.hire_me.modules.phoneAuthModule.pages;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void incomingData(Bundle bundle) {

    }
    public void onBackPressed() {

    }
}
