/*
 * Before each test, setUp starts StubServer and broadcasts a STORE_ENTRY custom action for vendor
 * 101 at the entrance beacon, as a beacon rule would. The tests then broadcast CAMPED_BEACON for
 * beacons of the store UUID. They read back the place PlaceContextHandler saved as JSON under
 * "locationData", along with the fields of its singleton. They check four things: the region, its
 * beacon and an exit time are saved; another beacon of the same store leaves the exit time alone;
 * a newly built singleton reloads the place; and an expired region is cleared and not restored by
 * camping.
 */
package com.zalrevio.app.Handlers;

import static com.zalrevio.app.AppFixtures.ENTRANCE;
import static com.zalrevio.app.AppFixtures.UUID_STORES;
import static com.zalrevio.app.AppFixtures.triggerCustom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalrevio.app.Storage.SharedPrefs;
import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;
import com.zensadex.beaconstac.models.MSBeacon;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.UUID;

/** The place context kept from beacon entries and camps, saved in SharedPrefs. */
@RunWith(RobolectricTestRunner.class)
public class PlaceContextHandlerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Entering Cafe Lumen: the store entry rule's action reaches BeaconReceiver.
        triggerCustom("{\"type\":\"STORE_ENTRY\",\"vendor_id\":\"101\",\"beacon_id\":\"" + ENTRANCE
                + "\",\"title\":\"Cafe Lumen\",\"message\":\"Hi\",\"action\":\"Open\"}");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private void campOn(int major, int minor) {
        Intent camped = new Intent("com.zensadex.beaconstac.intent.action.CAMPED_BEACON");
        // Major 100 and minor 1 of UUID_STORES form ENTRANCE, "UUID:100:1".
        camped.putExtra("beacon", new MSBeacon(UUID.fromString(UUID_STORES), major, minor));
        app.sendBroadcast(camped);
        // Idling lets the receiver handle the broadcast before the saved state is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject saved() throws Exception {
        // When nothing is saved, the "{}" default makes any getString on a missing key throw
        // JSONException.
        return new JSONObject(app.getSharedPreferences("zalrevio", Context.MODE_PRIVATE).getString("locationData", "{}"));
    }

    @Test
    public void campingOnTheEntryBeaconKeepsThePlaceForFiveMinutes() throws Exception {
        // Taken before camping, so it is a lower bound for the exit time the handler computes.
        long before = System.currentTimeMillis();
        campOn(100, 1);
        JSONObject state = saved();
        assertEquals("101", state.getString("region"));
        assertEquals(ENTRANCE, state.getString("region_beacon"));
        long exit = state.getLong("region_exit_time");
        // The exit time lies at least REGION_EXIT_DELAY after camping began.
        assertTrue(exit >= before + PlaceContextHandler.REGION_EXIT_DELAY);

        // Another beacon of the store does not move the exit time.
        campOn(100, 2);
        assertEquals(exit, saved().getLong("region_exit_time"));

        // A new process loads the saved place.
        TestSupport.resetSingletons();
        PlaceContextHandler reloaded = PlaceContextHandler.getInstance(app);
        assertTrue(reloaded.isInRegion());
        assertEquals("101", reloaded.region);
    }

    @Test
    public void regionExpiresAtItsExitTimeAndCampingDoesNotReviveIt() throws Exception {
        campOn(100, 1);
        PlaceContextHandler pch = PlaceContextHandler.getInstance(app);
        // The exit time is set 1 ms in the past directly on the field, instead of waiting out the
        // delay.
        pch.region_exit_time = new Date(System.currentTimeMillis() - 1);

        // Calling isInRegion after expiry also clears the region in memory and in the saved state,
        // as the next two checks show.
        assertFalse(pch.isInRegion());
        assertEquals("", pch.region);
        assertEquals(0, saved().getInt("region_exists"));
        // Camping on the entrance again after expiry does not bring the region back.
        campOn(100, 1);
        assertFalse(pch.isInRegion());
        assertEquals("", saved().getString("region"));
    }
}
