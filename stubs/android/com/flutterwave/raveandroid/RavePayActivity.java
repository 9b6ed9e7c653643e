// Stand-in for the Flutterwave Rave SDK's payment screen: it takes no payment. It finishes at once with
// RESULT_CANCELLED, and with RESULT_SUCCESS only after a test's own call answerPaid(true)
// (StandInServer.reset() switches it back off). The result carries the extra "response" (JSON text).
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class RavePayActivity extends Activity {

    public static final int RESULT_SUCCESS = 111;
    public static final int RESULT_ERROR = 222;
    public static final int RESULT_CANCELLED = 333;

    private static volatile boolean paid;

    /** The only switch between the cancelled answer (false, the default) and a successful payment. */
    public static void answerPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        JSONObject response = new JSONObject();
        try {
            response.put("status", paid ? "success" : "cancelled");
            JSONObject data = new JSONObject();
            data.put("txRef", request.getStringExtra("txRef"));
            data.put("amount", request.getStringExtra("amount"));
            data.put("currency", request.getStringExtra("currency"));
            data.put("status", paid ? "successful" : "cancelled");
            response.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Never RESULT_ERROR here, unlike the Rave SDK, which can end a failed payment with it.
        setResult(paid ? RESULT_SUCCESS : RESULT_CANCELLED, new Intent().putExtra("response", response.toString()));
        finish();
    }
}
