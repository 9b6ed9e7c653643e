/*
 * Builds and enqueues Volley form POST requests whose outcome reaches callers through one listener
 * callback. Each builder logs the URL and non-image parameters, wraps the params in a
 * StringRequest, sets a retry policy (usually also a tag) and hands the request to WebService's
 * queue. Results arrive in one shape: the body with true on success, or null, false and the
 * VolleyError on failure. An authentication failure instead cancels queued "tag" requests and
 * forces a logout without calling the listener. Variants differ in timeout, tag, return value and
 * whether server errors are shown in a toast.
 */
package com.driver.hire_me.grepixutils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.driver.hire_me.app.Controller;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceUtil {
	private static final String TAG = "WebServiceUtil";

	/**
	 * Single callback for every request built here: success gives the body, true and a null error;
	 * a non-auth failure gives null, false and the error; an AuthFailureError gives no callback at
	 * all.
	 */
	public interface DeviceTokenServiceListener<T> {
		void onUpdateDeviceTokenOnServer(T response, boolean status,
										 VolleyError error);
	}


	/**
	 * Shorthand for the tagged overload with tag "tag", the same tag that cancelAllRequests and
	 * the auth-failure path cancel.
	 */
	public static RequestQueue excuteRequest(final Context context,
											 final Map<String, String> params, final String url,
											 final DeviceTokenServiceListener deviceTokenService) {
		return excuteRequest(context, params, url, deviceTokenService, "tag");
	}

	/**
	 * Delegates with tag "tag"; the delegate sets the same 60-second retry policy as excuteRequest
	 * and differs only in returning no queue.
	 */
	public static void excuteRequestWithMoreTimeout(final Context context,
													final Map<String, String> params, final String url,
													final DeviceTokenServiceListener deviceTokenService) {
		excuteRequestWithMoreTimeout(context, params, url, deviceTokenService, "tag");
	}


	/**
	 * Like the tagged excuteRequest, but failures go straight to the listener without the
	 * no-connection log or the server-message toast.
	 */
	public static RequestQueue excuteRequestWithNoAlert(final Context context,
														final Map<String, String> params, final String url,
														final DeviceTokenServiceListener deviceTokenService, final String tag) {

		Log.d(TAG, "excuteRequest: url: " + url);
		// A null params map skips logging, and getParams then returns null, so the POST carries no
		// form fields.
		if (params != null) {
			String logParams = "excuteRequest: params: ";
			for (String key : params.keySet()) {
				if (key.equals("driver_image") || key.equals("sr_meter_image") || key.equals("er_meter_image")
						|| key.equals("car_image_back") || key.equals("car_image")) {
					// image data is not logged
				} else {
					String value = params.get(key);
					logParams += "\n" + key + ":" + value;
				}
			}
			Log.d(TAG, logParams);
		}

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Status is true for any non-null body, so a body reporting a server-side
						// failure still arrives here as success; its content is not inspected.
						deviceTokenService.onUpdateDeviceTokenOnServer(response,
								(response != null) ? true : false, null);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				// Auth failure ends the session: requests queued under "tag" are cancelled
				// whatever this request's own tag is, logout is forced, and the listener gets no
				// callback.
				if (error instanceof AuthFailureError) {
					WebService.cancelRequestInQueue(context, "tag");
					Controller.getInstance().forceLogout();
				} else {
					deviceTokenService.onUpdateDeviceTokenOnServer(null,
							false, error);
				}

			}
		}) {
			// Volley calls this to form-encode the POST body, so the caller's map is sent as it
			// stands when the request runs.
			protected Map<String, String> getParams() {

				return params;
			}

		};

		try {
			request.setTag(tag);
			// First attempt times out after 60 000 ms; the one retry gets 60 000 + 60 000 × 1.0 =
			// 120 000 ms, so an unresponsive server takes about 180 s to reach the error listener.
			request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
			// Any exception while enqueuing is printed and null is returned without a listener
			// call, so a null return is the only sign the send failed.
			return WebService.addToRequestQueue(context, request);
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}
	}


	/**
	 * Main builder: same request shape as excuteRequestWithNoAlert, but on failure it also logs a
	 * NoConnectionError or shows the server's message for a ServerError before notifying the
	 * listener.
	 */
	public static RequestQueue excuteRequest(final Context context,
											 final Map<String, String> params, final String url,
											 final DeviceTokenServiceListener deviceTokenService, final String tag) {

		Log.d(TAG, "excuteRequest: url: " + url);
		if (params != null) {
			String logParams = "excuteRequest: params: ";
			for (String key : params.keySet()) {
				// Keys are compared exactly, so an image key with different casing would be logged
				// in full.
				if (key.equals("driver_image") || key.equals("sr_meter_image") || key.equals("er_meter_image")
						|| key.equals("car_image_back") || key.equals("car_image")) {
					// image data is not logged
				} else {
					String value = params.get(key);
					logParams += "\n" + key + ":" + value;
				}
			}
			Log.d(TAG, logParams);
		}

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						deviceTokenService.onUpdateDeviceTokenOnServer(response,
								(response != null) ? true : false, null);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				if (error instanceof AuthFailureError) {
					WebService.cancelRequestInQueue(context, "tag");
					Controller.getInstance().forceLogout();
				} else {
					if (error instanceof NoConnectionError) {
						Log.d(TAG, "onErrorResponse: NoConnectionError");
					} else if (error instanceof ServerError) {
						// A ServerError carries the HTTP body, decoded with the default charset;
						// if it is JSON with a "message" field that text is shown, otherwise the
						// JSONException is printed and only the listener call follows.
						String json = new String(error.networkResponse.data);
						try {
							JSONObject object = new JSONObject(json);
							Toast.makeText(context, object.getString("message"), Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Runs after any log or toast, so the listener fires for every non-auth
					// failure, including ones already shown to the user.
					deviceTokenService.onUpdateDeviceTokenOnServer(null,
							false, error);
				}
			}
		}) {
			protected Map<String, String> getParams() {

				return params;
			}

		};

		try {
			request.setTag(tag);
			request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
			return WebService.addToRequestQueue(context, request);
		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}
	}

	/**
	 * Same behaviour as the tagged excuteRequest, including the toast and the 60-second policy,
	 * but the queue is not returned, so an enqueue failure is only printed.
	 */
	public static void excuteRequestWithMoreTimeout(final Context context,
													final Map<String, String> params, final String url,
													final DeviceTokenServiceListener deviceTokenService, final String tag) {
		Log.d(TAG, "excuteRequest: url: " + url);
		if (params != null) {
			String logParams = "excuteRequest: params: ";
			for (String key : params.keySet()) {
				if (key.equals("driver_image") || key.equals("sr_meter_image") || key.equals("er_meter_image")
						|| key.equals("car_image_back") || key.equals("car_image")) {
					// image data is not logged
				} else {
					String value = params.get(key);
					logParams += "\n" + key + ":" + value;
				}
			}
			Log.d(TAG, logParams);
		}

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						deviceTokenService.onUpdateDeviceTokenOnServer(response,
								(response != null) ? true : false, null);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				if (error instanceof AuthFailureError) {
					WebService.cancelRequestInQueue(context, "tag");
					Controller.getInstance().forceLogout();
				} else {
					if (error instanceof NoConnectionError) {
						Log.d(TAG, "onErrorResponse: NoConnectionError");
					} else if (error instanceof ServerError) {
						String json = new String(error.networkResponse.data);
						try {
							JSONObject object = new JSONObject(json);
							Toast.makeText(context, object.getString("message"), Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					deviceTokenService.onUpdateDeviceTokenOnServer(null,
							false, error);
				}

			}
		}) {
			protected Map<String, String> getParams() {

				return params;
			}

		};

		try {
			request.setTag(tag);
			request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
			WebService.addToRequestQueue(context, request);
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Enqueues a request the caller built, replacing its tag with "tag" and its retry policy with
	 * the 60-second one; its listeners are the caller's own, so the auth-failure logout above does
	 * not apply.
	 */
	public static <T> RequestQueue excuteRequest(final Context context,
												 final StringRequest request) {
		try {
			request.setTag("tag");
			request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
			return WebService.addToRequestQueue(context, request);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Variant of excuteRequestWithNoAlert with the tag fixed to "tag"; failures reach the listener
	 * with no log or toast.
	 */
	public static <T> RequestQueue excuteRequestWithNoAlert(final Context context,
															final Map<String, String> params, final String url,
															final DeviceTokenServiceListener deviceTokenService) {

		Log.d(TAG, "excuteRequest: url: " + url);
		if (params != null) {
			String logParams = "excuteRequest: params: ";
			for (String key : params.keySet()) {
				if (key.equals("driver_image") || key.equals("sr_meter_image") || key.equals("er_meter_image")
						|| key.equals("car_image_back") || key.equals("car_image")) {
					// image data is not logged
				} else {
					String value = params.get(key);
					logParams += "\n" + key + ":" + value;
				}
			}
			Log.d(TAG, logParams);
		}

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						deviceTokenService.onUpdateDeviceTokenOnServer(response,
								(response != null) ? true : false, null);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				if (error instanceof AuthFailureError) {
					WebService.cancelRequestInQueue(context, "tag");
					Controller.getInstance().forceLogout();
				} else {
					deviceTokenService.onUpdateDeviceTokenOnServer(null,
							false, error);
				}

			}
		}) {
			@Override
			protected Map<String, String> getParams() {

				return params;
			}

		};
		try {
			request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
			request.setTag("tag");
			return WebService.addToRequestQueue(context, request);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * No-alert variant with a longer wait; otherwise the same as excuteRequestWithNoAlert, but it
	 * returns nothing.
	 */
	public static void excuteRequestWithNoAlertMoreTimeout(final Context context, final Map<String, String> params, final String url,
														   final DeviceTokenServiceListener deviceTokenService) {

		Log.d(TAG, "excuteRequest: url: " + url);
		if (params != null) {
			String logParams = "excuteRequest: params: ";
			for (String key : params.keySet()) {
				if (key.equals("driver_image") || key.equals("sr_meter_image") || key.equals("er_meter_image")
						|| key.equals("car_image_back") || key.equals("car_image")) {
					// image data is not logged
				} else {
					String value = params.get(key);
					logParams += "\n" + key + ":" + value;
				}
			}
			Log.d(TAG, logParams);
		}

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						deviceTokenService.onUpdateDeviceTokenOnServer(response,
								(response != null) ? true : false, null);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				if (error instanceof AuthFailureError) {
					WebService.cancelRequestInQueue(context, "tag");
					Controller.getInstance().forceLogout();
				} else {
					deviceTokenService.onUpdateDeviceTokenOnServer(null,
							false, error);
				}

			}
		}) {
			@Override
			protected Map<String, String> getParams() {

				return params;
			}

		};
		try {
			// 60 × 3000 = 180 000 ms for the first attempt; the single retry doubles that to 360
			// 000 ms, so a failure can take about nine minutes to report.
			request.setRetryPolicy(new DefaultRetryPolicy(60 * 3000, 1, 1.0f));
			request.setTag("tag");
			WebService.addToRequestQueue(context, request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * No-alert variant for short calls; unlike the other builders it sets no tag on its request.
	 */
	public static void excuteRequestWithNoAlertLessTimeout(final Context context, final Map<String, String> params, final String url,
														   final DeviceTokenServiceListener deviceTokenService) {

		Log.d(TAG, "excuteRequest: url: " + url);
		if (params != null) {
			String logParams = "excuteRequest: params: ";
			for (String key : params.keySet()) {
				if (key.equals("driver_image") || key.equals("sr_meter_image") || key.equals("er_meter_image")
						|| key.equals("car_image_back") || key.equals("car_image")) {
					// image data is not logged
				} else {
					String value = params.get(key);
					logParams += "\n" + key + ":" + value;
				}
			}
			Log.d(TAG, logParams);
		}

		StringRequest request = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						deviceTokenService.onUpdateDeviceTokenOnServer(response,
								(response != null) ? true : false, null);
					}
				}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				if (error instanceof AuthFailureError) {
					WebService.cancelRequestInQueue(context, "tag");
					Controller.getInstance().forceLogout();
				} else {
					deviceTokenService.onUpdateDeviceTokenOnServer(null,
							false, error);
				}

			}
		}) {
			@Override
			protected Map<String, String> getParams() {

				return params;
			}

		};

		try {
			// A 10 000 ms first attempt and one retry at 20 000 ms after the 1.0 backoff, so a
			// failure is reported after about 30 s.
			request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
			WebService.addToRequestQueue(context, request);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cancels the shared "tag" group used by these builders and requests tagged
	 * "upudateProfileApiTag", a name callers can pass to the tagged overloads.
	 */
	public static void cancelAllRequests(final Context context) {
		WebService.cancelRequestInQueue(context, "tag");
		WebService.cancelRequestInQueue(context, "upudateProfileApiTag");
	}

}
