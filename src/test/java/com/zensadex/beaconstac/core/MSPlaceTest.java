/*
 * Checks that geofences of the synced places raise enter and exit broadcasts as GPS fixes arrive.
 * Before each test, setUp starts the stub server, grants location permissions, builds the
 * Beaconstac singleton and waits until its place sync reports success, and tearDown drops the
 * singletons again. A test feeds fixes through moveTo, which goes through Robolectric's shadow
 * LocationManager, then reads what was broadcast with places(). Broadcasts are not cleared inside
 * a test, so each later assertion sees every broadcast sent so far.
 */
package com.zensadex.beaconstac.core;

import static com.zensadex.beaconstac.core.Broadcasts.await;
import static com.zensadex.beaconstac.core.Broadcasts.received;
import static com.zensadex.beaconstac.core.Broadcasts.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Geofences of the synced places, watched through the platform's location updates. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.beaconstac")
public class MSPlaceTest {
    private Application app;
    private Beaconstac beaconstac;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted on the shadow application before the library
        // instance is built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        beaconstac = Beaconstac.getInstance(app);
        beaconstac.syncPlaces();
        // Blocks until the sync broadcast arrives, so every test starts with the places already
        // stored; without it a fix could be checked against no places.
        await("PLACE_SYNC_SUCCESS");
    }

    @After
    public void tearDown() throws Exception {
        // Lets the next setUp get a new Beaconstac from getInstance instead of one with geofences
        // still enabled.
        TestSupport.resetSingletons();
    }

    /** A GPS fix at the given point, some time after the last one; broadcasts are delivered. */
    private void moveTo(double latitude, double longitude) {
        // Advances Robolectric's virtual clock by 31 seconds and runs any tasks that fall due, so
        // each fix comes later than the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // Under Robolectric this elapsed time follows the looper clock that idleFor just moved
        // forward.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Hands the fix to whatever listeners are registered with the shadow LocationManager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the work the fix posted, so its broadcasts are already sent when moveTo returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Integer> places(String action) {
        List<Integer> ids = new ArrayList<>();
        // Collects IDs in the order of the intents and of the places in each, so a list comparison
        // checks both order and repeats.
        for (android.content.Intent i : sent(action)) {
            ArrayList<MSPlace> places = i.getParcelableArrayListExtra("places");
            for (MSPlace place : places) {
                ids.add(place.getPlaceID());
            }
        }
        return ids;
    }

    @Test
    public void enteringAndLeavingAPlacesRadius() {
        // Enabled before the first fix; fixes that arrive while geofences are off raise nothing,
        // as the end of the test shows.
        beaconstac.enableGeofences(true);
        // About 150 m north of Cafe Lumen (radius 100 m): outside.
        moveTo(12.9770, 77.6050);
        assertTrue(sent("ENTERED_GEOFENCE").isEmpty());
        // About 50 m from it: inside, and staying inside sends nothing more.
        moveTo(12.9760, 77.6050);
        // A second fix inside the place still leaves ENTERED_GEOFENCE at a single broadcast for
        // place 1.
        moveTo(12.9757, 77.6051);
        assertEquals(List.of(1), places("ENTERED_GEOFENCE"));
        assertTrue(received().contains("Entered Geofence: 12 MG Road, Bengaluru"));

        moveTo(12.9352, 77.6245);
        assertEquals(List.of(1), places("EXITED_GEOFENCE"));
        // The far fix leaves place 1 and enters place 2, so the entered list grows from [1] to [1,
        // 2].
        assertEquals(List.of(1, 2), places("ENTERED_GEOFENCE"));
        assertTrue(received().contains("Exited Geofence: 12 MG Road, Bengaluru"));

        beaconstac.enableGeofences(false);
        // A fix back inside place 1 with geofences off adds nothing, so both lists stay as they
        // were.
        moveTo(12.9756, 77.6050);
        assertEquals(List.of(1), places("EXITED_GEOFENCE"));
        assertEquals(List.of(1, 2), places("ENTERED_GEOFENCE"));
    }
}
