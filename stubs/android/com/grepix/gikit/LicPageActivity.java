// Stand-in for the app maker's kit (GIKit): the page shown when the app has no licence.
package com.grepix.gikit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class LicPageActivity extends Activity {

    public static boolean isActivityOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("This app has no valid licence.");
        text.setPadding(48, 48, 48, 48);
        setContentView(text);
    }
}
