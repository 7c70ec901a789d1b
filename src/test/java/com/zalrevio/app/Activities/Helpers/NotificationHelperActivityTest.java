/*
 * Pushes a VendorNotification and builds NotificationHelperActivity from the intent a tap on it
 * would send. It then checks the Notification_Opened hit carrying the vendor id, and the
 * VendorActivity started next with that same id.
 */
package com.zalrevio.app.Activities.Helpers;

import static com.zalrevio.app.AppFixtures.awaitHit;
import static com.zalrevio.app.AppFixtures.notifications;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zalrevio.app.Activities.VendorScreens.VendorActivity;
import com.zalrevio.app.Handlers.Notifications.VendorNotification;
import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening a notification logs it with the notification's props and opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperActivityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void openedNotificationIsLoggedThenOpensItsTarget() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        new VendorNotification(app, "Cafe Lumen", "Fresh croissants", "101").push();

        // The PendingIntent's saved intent is the one a tap on the notification would deliver.
        Intent tapped = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        // The activity is only created; that is enough for it to log the hit and start the next
        // screen.
        Activity helper = Robolectric.buildActivity(NotificationHelperActivity.class, tapped).create().get();

        // The vendor id "101" given to the notification must appear as the hit's
        // dimensions[vendor_id].
        assertEquals("101", awaitHit("Notification_Opened", "dimensions[vendor_id]"));
        Intent next = shadowOf(helper).getNextStartedActivity();
        assertEquals(VendorActivity.class.getName(), next.getComponent().getClassName());
        // The vendor id is passed on to VendorActivity as the "vendor_id" extra.
        assertEquals("101", next.getStringExtra("vendor_id"));
    }
}
