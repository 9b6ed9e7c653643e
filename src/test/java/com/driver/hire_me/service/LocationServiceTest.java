/*
 * Checks LocationService for a logged-in, available driver: a location fix is posted to the
 * backend and stored on the device, two starts leave a single update registration that destroy
 * removes, and losing location access while the app is in the background takes the driver offline
 * and stops the service. Google Play services do not run under Robolectric, so the tests use
 * reflection to read or replace the service's locationCallback and fusedLocationClient fields and
 * to call startLocationUpdates. setUp marks the driver available in both the store and the
 * controller's Driver before each test.
 */
package com.driver.hire_me.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.driver.hire_me.TestSupport;
import com.driver.hire_me.activities.SlideMainActivity;
import com.driver.hire_me.model.Driver;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.StandInServer;
import standin.Store;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    /**
     * The three location permissions are granted and denied together.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    private Store store;

    @Before
    public void onlineDriver() {
        Driver driver = TestSupport.logIn("1", "5550100", "secret123");
        store = StandInServer.start().store();
        // Availability is set in the backend and in the controller's logged-in Driver so both
        // records agree that the driver is online.
        store.update("drivers", "1", Map.of("d_is_available", "1"));
        driver.setD_is_available("1");
        TestSupport.controller().setLoggedDriver(driver);
        // Granted here so each test starts with full location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
    }

    private String driverField(String key) {
        return store.row("drivers", "1").get(key);
    }

    @Test
    public void eachFixIsPostedAsTheDriversPosition() throws Exception {
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Play services do not run here: the fused provider's callback is handed the fix, as they would.
        Field field = LocationService.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        // If start-up did not create the callback, startLocationUpdates is called directly so the
        // field is set before it is used.
        if (field.get(service.get()) == null) {
            java.lang.reflect.Method start = LocationService.class.getDeclaredMethod("startLocationUpdates");
            start.setAccessible(true);
            start.invoke(service.get());
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.7201);
        fix.setLongitude(-74.0102);
        fix.setAccuracy(5);
        fix.setBearing(90);
        ((LocationCallback) field.get(service.get())).onLocationResult(LocationResult.create(Collections.singletonList(fix)));

        TestSupport.idleUntil(() -> "40.7201".equals(driverField("d_lat")));
        // The backend keeps values as strings; the float bearing is stored as "90.0".
        assertEquals("-74.0102", driverField("d_lng"));
        assertEquals("90.0", driverField("d_degree"));
        assertEquals("40.7201", TestSupport.controller().pref.getDriver_Lat());
        // The fix also reaches the preferences and the logged-in driver's d_latZero, which may
        // happen later, hence its own wait.
        TestSupport.idleUntil(() -> "40.7201".equals(TestSupport.controller().getLoggedDriver().getD_latZero()));
        service.destroy();
    }

    @Test
    public void noLocationUpdatesAreLeftAfterTheServiceStartedTwiceStops() throws Exception {
        List<LocationCallback> registered = new ArrayList<>();
        // Only created; the starts come after the client is swapped, so every registration goes
        // through the recording client.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        // The fused provider as play services keep it: the callbacks that receive fixes.
        Field client = LocationService.class.getDeclaredField("fusedLocationClient");
        client.setAccessible(true);
        // Records each registered callback and drops it on removeLocationUpdates, so registered
        // holds the callbacks that would still receive fixes.
        client.set(service.get(), new FusedLocationProviderClient(service.get()) {
            @Override
            public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
                registered.add(callback);
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> removeLocationUpdates(LocationCallback callback) {
                registered.remove(callback);
                return Tasks.forResult(null);
            }
        });
        // Play services do not run here: for each start, what its settings check then does is called by hand.
        java.lang.reflect.Method start = LocationService.class.getDeclaredMethod("startLocationUpdates");
        start.setAccessible(true);
        service.startCommand(0, 1);
        start.invoke(service.get());
        service.startCommand(0, 2);
        start.invoke(service.get());
        // Two starts, each followed by startLocationUpdates, must leave one callback; a second
        // registration without removing the first would make the count 2.
        assertEquals(1, registered.size());

        service.destroy();
        // Destroying the service must remove the last callback.
        assertTrue(registered.isEmpty());
    }

    @Test
    public void losingLocationAccessInTheBackgroundTakesTheDriverOffline() {
        // Created but never started.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        // The driver leaves the app (its last screen goes to the background), then location access goes.
        Robolectric.buildActivity(SlideMainActivity.class).setup().pause().stop();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        // The loss of access is announced with PROVIDERS_CHANGED_ACTION.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));

        // The driver goes offline in the backend, then the service stops itself.
        TestSupport.idleUntil(() -> "0".equals(driverField("d_is_available")));
        TestSupport.idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
        // The local driver record is made unavailable too.
        assertEquals("0", TestSupport.controller().getLoggedDriver().getD_is_available());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
