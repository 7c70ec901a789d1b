/*
 * Builds the push listener service with a receive intent carrying from and message extras, runs
 * one start command, and checks the two lines it logs under NotificationListenerSvc, in order.
 */
package com.zalrevio.app.Services;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** A push message reaches the app's listener service, which logs it. */
@RunWith(RobolectricTestRunner.class)
public class GCMListenerServiceTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void pushMessageIsLogged() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("from", "1234567890");
        push.putExtra("message", "A gift is waiting for you");
        // startCommand(0, 1) passes the intent with flags 0 and start id 1; no looper is idled, so
        // the assertion relies on the service logging within that call.
        Robolectric.buildService(GCMListenerService.class, push).create().startCommand(0, 1);

        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NotificationListenerSvc")) {
            lines.add(item.msg);
        }
        // The list is compared whole, so any extra line under the tag fails the test.
        assertEquals(List.of("From: 1234567890", "Message: A gift is waiting for you"), lines);
    }
}
