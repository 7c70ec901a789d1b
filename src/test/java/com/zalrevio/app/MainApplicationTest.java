/*
 * Checks what MainApplication sets up when Robolectric creates it before each test: the singleton,
 * a request queue, a user id, and the Beaconstac SDK's filter UUID, region identifier, developer
 * token and organisation id. It then checks that a screen-off broadcast starts MSBLEService and a
 * screen-on broadcast stops it. No setUp is needed; tearDown resets singletons so the next test's
 * application starts fresh.
 */
package com.zalrevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zalrevio.testing.TestSupport;
import com.zensadex.beaconstac.core.Beaconstac;
import com.zensadex.beaconstac.core.MSBLEService;
import com.zensadex.beaconstac.utils.MSSharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start, and the screen turning off and on. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void startSetsUpQueueDataAndBeaconSdkFromResources() {
        Application app = RuntimeEnvironment.getApplication();
        // MainApplication.getInstance must return the very application object Robolectric created.
        assertSame(app, MainApplication.getInstance());
        assertNotNull(MainApplication.getInstance().getRequestQueue());
        assertEquals(36, MainApplication.getInstance().data.userMain.getUserId().length());

        // The SDK's shared preferences are read with "" as the default, so a value that was never
        // written fails here.
        assertEquals("3b9e2c4a-7d1f-4e8b-9a6c-5f0d2e1b7c84", MSSharedPreference.getString(app, "filter_uuid", ""));
        assertEquals("zalrevio-stores", MSSharedPreference.getString(app, "region_identifier", ""));
        Beaconstac beaconstac = Beaconstac.getInstance(app);
        assertEquals("zt-7f3c9a1e5b2d", beaconstac.getDevToken());
        assertEquals(7, beaconstac.getOrgId());
    }

    @Test
    public void screenOffStartsRangingAndScreenOnStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Bluetooth LE is reported as present, so the screen-off handling can start ranging.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // peekNextStartedService does not consume the intent, so getNextStartedService below still
        // returns it.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        assertEquals(MSBLEService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // The service stopped on screen-on is the same MSBLEService started on screen-off.
        assertEquals(MSBLEService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
