// Stand-in for the app maker's kit (GIKit), which creates the LicenseManager: only the request
// queue that LicenseManager sends its licence requests on.
package com.grepix.gikit;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class GIKit {

    private final RequestQueue queue;

    public GIKit(Context context) {
        queue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public RequestQueue getQueue() {
        return queue;
    }
}
