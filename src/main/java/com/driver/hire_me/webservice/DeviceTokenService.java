/*
 * Builds the parameter map for the driver profile update service and posts it through
 * WebServiceUtil.excuteRequestWithNoAlert. The six overloads differ in three ways. The driver
 * comes either from controller.getLoggedDriver() or from a parameter, and in the second case the
 * Controller is taken from Controller.getInstance(). The map is either built fresh with
 * d_device_token or is the caller's map filled in place. The result either goes to a
 * DeviceTokenServiceListener or is only logged. When the driver is null, nothing is sent and no
 * callback fires, and the caller-map overloads also send nothing while
 * controller.isUpdaingLocation is true.
 */
package com.driver.hire_me.webservice;

import android.os.Build;
import android.util.Log;

import com.android.volley.VolleyError;
import com.driver.hire_me.BuildConfig;
import com.driver.hire_me.app.Controller;
import com.driver.hire_me.grepixutils.WebServiceUtil;
import com.driver.hire_me.model.Driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the device token and device details of the driver to the profile update service.
 */
public class DeviceTokenService
{
    private static final String TAG = DeviceTokenService.class.getSimpleName();

    /**
     * Listener variant for the logged-in driver: the listener receives exactly what WebServiceUtil
     * reports, including its VolleyError on failure.
     */
    public static void sendDeviceTokenToServer(final Controller controller, final String deviceToken, final DeviceTokenServiceListener listener)
    {
        final Driver dr = controller.getLoggedDriver();

        
        // Without a driver there is no api_key or driver_id to send, so the method returns
        // silently and the listener is never called; callers must not wait on it in that case.
        if(dr != null)
        {
            Map<String, String> map = new HashMap<>();
            map.put( "api_key",  dr.getApiKey());
            map.put( "driver_id", dr.getDriver_id());
            // The device type is fixed to Android here and in every overload.
            map.put( "d_device_type",  "Android");
            map.put( "d_device_token", deviceToken);
            // Joins brand, product and model with single spaces into one value, so a field that is
            // empty on a device still leaves its separating space.
            map.put("dev_type" , Build.BRAND +" "+Build.PRODUCT +" "+Build.MODEL);
            // Appending an empty string turns the int API level into text, e.g. 30 becomes "30".
            map.put("os_ver", Build.VERSION.SDK_INT+"");
            // The version name of this build.
            map.put("app_ver",BuildConfig.VERSION_NAME);


            // Every overload posts to the same update path through this WebServiceUtil method; the
            // anonymous class adapts WebServiceUtil's listener type to this class's own interface.
            WebServiceUtil.excuteRequestWithNoAlert(controller, map, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {

                @Override
                public void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error)
                {
                    listener.onUpdateDeviceTokenOnServer(json, isSuccess, error);
                }

            });
        }
    }

    /**
     * Caller-map variant: the map is written into, so afterwards the caller's map holds these keys
     * too, and any api_key, driver_id, d_device_type, dev_type, os_ver or app_ver it already had
     * is overwritten. It adds no d_device_token, so every field to be updated must already be in
     * the map.
     */
    public static void sendDeviceTokenToServer(final Controller controller, final Map<String, String> map, final DeviceTokenServiceListener listener)
    {
        final Driver dr = controller.getLoggedDriver();

        // Skips the whole request, with no listener call, while isUpdaingLocation is set, so the
        // update is dropped rather than deferred; a caller that needs it sent must call again
        // later.
        if(controller != null && ! controller.isUpdaingLocation)
        {
            if(dr != null)
            {
                map.put( "api_key",  dr.getApiKey());
                map.put( "driver_id", dr.getDriver_id());
                map.put( "d_device_type",  "Android");
                map.put("dev_type" , Build.BRAND +" "+Build.PRODUCT +" "+Build.MODEL);
                map.put("os_ver", Build.VERSION.SDK_INT+"");
                map.put("app_ver",BuildConfig.VERSION_NAME);


                WebServiceUtil.excuteRequestWithNoAlert(controller, map, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {

                    @Override
                    public void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error)
                    {
                        listener.onUpdateDeviceTokenOnServer(json, isSuccess, error);
                    }

                });
            }
        }
    }

    /**
     * No-listener variant: the outcome is only written to the debug log.
     */
    public static void sendDeviceTokenToServer(final Controller controller, final String deviceToken)
    {
        final Driver dr = controller.getLoggedDriver();


        if(dr != null)
        {
            Map<String, String> map = new HashMap<>();
            map.put( "api_key",  dr.getApiKey());
            map.put( "driver_id", dr.getDriver_id());
            map.put( "d_device_type",  "Android");
            map.put( "d_device_token", deviceToken);
            map.put("dev_type" , Build.BRAND +" "+Build.PRODUCT +" "+Build.MODEL);
            map.put("os_ver", Build.VERSION.SDK_INT+"");
            map.put("app_ver",BuildConfig.VERSION_NAME);

            WebServiceUtil.excuteRequestWithNoAlert(controller, map, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {

                @Override
                public void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error)
                {
                    Log.d(DeviceTokenService.class.getSimpleName(),"onUpdateDeviceTokenOnServer: " + json);
                }
            });
        }
    }

    /**
     * Same as the Controller-based listener variant but uses the given driver instead of the
     * logged one, so the token can be sent for a driver who is not the one stored as logged in.
     */
    public static void sendDeviceTokenToServer(final Driver driver,final String deviceToken, final DeviceTokenServiceListener listener)
    {
        // The Controller serves here only as the first argument to the request helper.
        Controller controller = Controller.getInstance();
        

        if(driver != null)
        {
            Map<String, String> map = new HashMap<>();
            map.put( "api_key",  driver.getApiKey());
            map.put( "driver_id", driver.getDriver_id());
            map.put( "d_device_type",  "Android");
            map.put( "d_device_token", deviceToken);
            map.put("dev_type" , Build.BRAND +" "+Build.PRODUCT +" "+Build.MODEL);
            map.put("os_ver", Build.VERSION.SDK_INT+"");
            map.put("app_ver",BuildConfig.VERSION_NAME);


            WebServiceUtil.excuteRequestWithNoAlert(controller, map, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {

                @Override
                public void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error)
                {
                    listener.onUpdateDeviceTokenOnServer(json, isSuccess, error);
                }

            });
        }
    }

    /**
     * Driver-based counterpart of the caller-map variant; the same in-place writes and
     * isUpdaingLocation check apply.
     */
    public static void sendDeviceTokenToServer(final Driver driver, final Map<String, String> map, final DeviceTokenServiceListener listener)
    {

        Controller controller = Controller.getInstance();
        if(controller != null && !controller.isUpdaingLocation)
        {
            if(driver != null)
            {
                map.put( "api_key",  driver.getApiKey());
                map.put( "driver_id", driver.getDriver_id());
                map.put( "d_device_type",  "Android");
                map.put("dev_type" , Build.BRAND +" "+Build.PRODUCT +" "+Build.MODEL);
                map.put("os_ver", Build.VERSION.SDK_INT+"");
                map.put("app_ver",BuildConfig.VERSION_NAME);


                WebServiceUtil.excuteRequestWithNoAlert(controller, map, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {

                    @Override
                    public void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error)
                    {
                        listener.onUpdateDeviceTokenOnServer(json, isSuccess, error);
                    }

                });
            }
        }
    }

    /**
     * Driver-based variant without a listener; the response is only logged.
     */
    public static void sendDeviceTokenToServer(final Driver driver, final String deviceToken)
    {

        Controller controller = Controller.getInstance();
        

        if(driver != null)
        {
            Map<String, String> map = new HashMap<>();
            map.put( "api_key",  driver.getApiKey());
            map.put( "driver_id", driver.getDriver_id());
            map.put( "d_device_type",  "Android");
            map.put( "d_device_token", deviceToken);
            map.put("dev_type" , Build.BRAND +" "+Build.PRODUCT +" "+Build.MODEL);
            map.put("os_ver", Build.VERSION.SDK_INT+"");
            map.put("app_ver",BuildConfig.VERSION_NAME);

            WebServiceUtil.excuteRequestWithNoAlert(controller, map, "https://api.example/ver5.1/webservices/1.0.9/index.php/driverapi/updatedriverprofile?", new WebServiceUtil.DeviceTokenServiceListener() {

                @Override
                public void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error)
                {
                    Log.d(DeviceTokenService.class.getSimpleName(),"onUpdateDeviceTokenOnServer: " + json);
                }
            });
        }
    }

    /**
     * Its single method has the same signature as WebServiceUtil.DeviceTokenServiceListener's,
     * which lets each overload forward the three values unchanged.
     */
    public interface DeviceTokenServiceListener
    {
        void onUpdateDeviceTokenOnServer(Object json, boolean isSuccess, VolleyError error);
    }

}
