/*
 * Sends the boot-completed and shutdown broadcasts to the test application and checks the first
 * line each manifest receiver logs under its own tag. logged() sends the broadcast, drains the
 * main looper so the receiver runs, then reads the log. tearDown drops the singletons between
 * tests.
 */
package com.zalrevio.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Boot and shutdown reach the manifest's receivers, which log them. */
@RunWith(RobolectricTestRunner.class)
public class PhoneReceiversTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private static String logged(String action, String tag) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // sendBroadcast only queues delivery; without idling, the tag's log would still be empty
        // and get(0) would throw.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).get(0).msg;
    }

    @Test
    public void bootAndShutdownAreLogged() {
        assertEquals("boot done", logged(Intent.ACTION_BOOT_COMPLETED, "PhoneStartupReceiver"));
        assertEquals("shutting down", logged(Intent.ACTION_SHUTDOWN, "PhoneShutdownReceiver"));
    }
}
