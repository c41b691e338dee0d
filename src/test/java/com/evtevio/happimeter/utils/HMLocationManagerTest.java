/*
 * Grants fine location to the Robolectric application before each test, then calls
 * HMLocationManager.updateLocation. Each test feeds a simulated fix to the shadow LocationManager
 * and checks that PreferenceData.getLastPosition returns its latitude. In one test, a second of
 * main-looper time passes before the fix arrives. In the other, updateLocation runs on a plain
 * thread that has no Looper, and that thread is joined first.
 */
package com.evtevio.happimeter.utils;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.os.Looper;

import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The static location update, which keeps the next fix as the last position. */
public class HMLocationManagerTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void allowLocation() {
        // Without this grant the shadow application denies ACCESS_FINE_LOCATION.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void keepsAFixThatComesASecondAfterTheUpdate() {
        HMLocationManager.updateLocation(app);
        // idleFor advances the main looper's clock by one second and runs any delayed posts that
        // fall due, before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(TestSupport.location(46.5, 6.6));
        // Idling again runs whatever the simulated fix posted to the main looper before the stored
        // position is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(46.5, PreferenceData.getLastPosition().getLatitude(), 0.001);
    }

    @Test
    public void keepsAFixAfterAnUpdateFromAThreadWithoutALooper() throws Exception {
        Thread thread = new Thread(() -> HMLocationManager.updateLocation(app));
        thread.start();
        // join makes sure updateLocation has returned on the looper-less thread before the main
        // looper is idled and the fix is simulated.
        thread.join();
        // Any work that updateLocation posted to the main looper runs here, before the fix.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(TestSupport.location(45.4, 9.2));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(45.4, PreferenceData.getLastPosition().getLatitude(), 0.001);
    }
}
