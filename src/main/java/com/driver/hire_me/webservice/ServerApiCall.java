/*
 * Builds the parameter map for each server call and hands it to WebServiceUtil, which runs the
 * request. Each map starts with the stored driver's api key, read through AppData.Bulder, and the
 * driver id for the DriverId variants. The caller's parameters are then merged on top. The
 * variants differ in whether WebServiceUtil's alerting or no-alert path runs, whether a tag is
 * forwarded, and whether the RequestQueue is returned. handleError turns a failed Volley request
 * into a toast.
 */
package com.driver.hire_me.webservice;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.grepixutils.WebServiceUtil.DeviceTokenServiceListener;
import com.driver.hire_me.utils.Localizer;
import com.driver.hire_me.webservice.model.AppData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerApiCall {


    public static void callWithApiKey(final Context context, Map<String, String> hashMap, String url, DeviceTokenServiceListener deviceTokenServiceListener) {


        // If no driver is stored, the builder adds nothing, so the map starts empty and only the
        // caller's entries are sent.
        HashMap<String, String> temp = new AppData.Bulder(context).addApiKey().build();


        // A null map sends only the credentials. putAll runs after the builder, so a caller entry
        // named "api_key" or "driver_id" replaces the stored value.
        if (hashMap != null) {

            temp.putAll(hashMap);

        }

        WebServiceUtil.excuteRequest(context, temp, url, deviceTokenServiceListener);

    }

    public static RequestQueue callWithApiKeyWithNoAlert(final Context context, Map<String, String> hashMap, String url, DeviceTokenServiceListener deviceTokenServiceListener) {

        HashMap<String, String> temp = new AppData.Bulder(context).addApiKey().build();

        if (hashMap != null) {

            temp.putAll(hashMap);
        }

        return WebServiceUtil.excuteRequestWithNoAlert(context, temp, url, deviceTokenServiceListener);

    }


    public static void callWithApiKeyAndDriverId(final Context context, Map<String, String> hashMap, String url, DeviceTokenServiceListener deviceTokenServiceListener) {


        // Forwards the fixed tag "tag" and discards the returned RequestQueue.
        callWithApiKeyAndDriverId(context, hashMap, url, deviceTokenServiceListener, "tag");

    }

    public static RequestQueue callWithApiKeyAndDriverId(final Context context, Map<String, String> hashMap, String url, DeviceTokenServiceListener deviceTokenServiceListener, String tag) {


        HashMap<String, String> temp = new AppData.Bulder(context).addApiKey().addDriverId().build();

        if (hashMap != null) {

            temp.putAll(hashMap);
        }


        return WebServiceUtil.excuteRequest(context, temp, url, deviceTokenServiceListener, tag);

    }

    public static void callWithApiKeyAndDriverIdWithNoAlert(final Context context, Map<String, String> hashMap, String url, DeviceTokenServiceListener deviceTokenServiceListener) {


        HashMap<String, String> temp = new AppData.Bulder(context).addApiKey().addDriverId().build();


        if (hashMap != null) {

            temp.putAll(hashMap);
        }

        WebServiceUtil.excuteRequestWithNoAlert(context, temp, url, deviceTokenServiceListener);

    }


    public static RequestQueue callWithApiKeyAndDriverIdWithNoAlert(final Context context, Map<String, String> hashMap, String url, DeviceTokenServiceListener deviceTokenServiceListener, String tag) {


        HashMap<String, String> temp = new AppData.Bulder(context).addApiKey().addDriverId().build();

        if (hashMap != null) {

            temp.putAll(hashMap);

        }

        return WebServiceUtil.excuteRequestWithNoAlert(context, temp, url, deviceTokenServiceListener, tag);

    }


    /**
     * Only no-connection and server errors produce feedback; any other VolleyError, such as a
     * timeout, is silently ignored.
     */
    public static void handleError(final Context context, VolleyError error) {

        if (error instanceof NoConnectionError) {

            Toast.makeText(context, Localizer.getLocalizerString("k_38_s4_internet_connection_failed"), Toast.LENGTH_SHORT).show();


        } else if (error instanceof ServerError) {

            // The error body is decoded with the platform default charset and must be a JSON
            // object with a "message" field for its text to be shown.
            String response = new String(error.networkResponse.data);


            try {

                JSONObject json = new JSONObject(response);

                Toast.makeText(context, "" + json.getString("message"), Toast.LENGTH_LONG).show();


            } catch (JSONException e) {
                e.printStackTrace();
                // Reached when the body is not JSON or has no "message" key, so a server fault is
                // shown as a connectivity message.
                Toast.makeText(context, "No internet available", Toast.LENGTH_SHORT).show();
            }

        }

    }

}
