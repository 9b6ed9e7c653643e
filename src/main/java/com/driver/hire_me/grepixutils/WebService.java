package com.driver.hire_me.grepixutils;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.driver.hire_me.app.Controller;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the app's one Volley queue (WebServiceUtil and the screens add their requests here) and
 * answers the feature switches that the licence data turns on.
 */
public class WebService {

	private static RequestQueue requestQueue;
	/**
	 * The Application the current queue was made for. It is compared by identity.
	 */
	private static Context queueContext;

	public interface DeviceTokenServiceListener {
		void onUpdateDeviceTokenOnServer(Object response, boolean isSuccess, VolleyError error);
	}

	/**
	 * The queue lives as long as the Application; a new Application (as each Robolectric test
	 * makes) gets a new queue.
	 */
	static synchronized RequestQueue getQueue(Context context) {
		// The application context keeps the long-lived queue from holding an Activity.
		Context app = context.getApplicationContext();
		if (requestQueue == null || queueContext != app) {
			// Stopping the old queue ends its dispatcher threads before it is replaced. Requests
			// still waiting in it are not sent.
			if (requestQueue != null) requestQueue.stop();
			requestQueue = Volley.newRequestQueue(app);
			queueContext = app;
		}
		return requestQueue;
	}

	public static RequestQueue addToRequestQueue(Context context, Request<?> request) {
		RequestQueue queue = getQueue(context);
		// The queue is returned so the caller can cancel by tag on the same queue.
		queue.add(request);
		return queue;
	}

	public static void cancelRequestInQueue(Context context, String tag) {
		getQueue(context).cancelAll(tag);
	}

	/**
	 * A form POST tagged "tag", sent and answered exactly as WebServiceUtil.excuteRequest does.
	 */
	public static RequestQueue excuteRequest(Context context, Map<String, String> params, String url,
											 final DeviceTokenServiceListener listener) {
		return WebServiceUtil.excuteRequest(context, params, url, listener::onUpdateDeviceTokenOnServer);
	}

	/**
	 * Feature switches ("e1", "adv", "ebi", "erf"). They come from the licence data that
	 * license.LicenseManager stores under "cns_jsn" in the "lic" preferences: a switch is on only
	 * when that JSON holds the code with the value true or "1". No licence data means all are off.
	 */
	public static boolean check(String code) {
		Context context = Controller.getInstance();
		// Before the Application exists, or for a null code, every switch is off.
		if (context == null || code == null) return false;
		SharedPreferences prefs = context.getSharedPreferences("lic", Context.MODE_PRIVATE);
		String data = prefs.getString("cns_jsn", null);
		if (data == null) return false;
		try {
			Object value = new JSONObject(data).opt(code);
			// A JSON boolean is used as is. Numbers and strings go through their text, so 1, "1"
			// and " TRUE " are on, while 0 and "yes" are off.
			if (value instanceof Boolean) return (Boolean) value;
			if (value == null) return false;
			String text = value.toString().trim();
			return text.equals("1") || text.equalsIgnoreCase("true");
		} catch (JSONException e) {
			// Malformed licence JSON turns every switch off instead of throwing.
			return false;
		}
	}
}
