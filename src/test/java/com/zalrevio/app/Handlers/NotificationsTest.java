/*
 * Checks that NotificationController shows and hides a standard notification, and that
 * GiftNotification, VendorNotification and GeoNotification post through push(). Posted
 * notifications are read from the shadow NotificationManager in posting order. opened() gives the
 * intent a notification's content PendingIntent would send. For the gift and vendor notifications,
 * the screen to open travels inside that intent as a "target" extra. GeoNotification posts only
 * when a location is known and lies within the given radius of the point it was given.
 * locateAtCafe supplies that location.
 */
package com.zalrevio.app.Handlers;

import static com.zalrevio.app.AppFixtures.notifications;
import static com.zalrevio.app.AppFixtures.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.zalrevio.app.Activities.GiftBoxScreen.GiftBoxActivity;
import com.zalrevio.app.Activities.HomeScreens.HomeActivity;
import com.zalrevio.app.Handlers.Notifications.GeoNotification;
import com.zalrevio.app.Handlers.Notifications.GiftNotification;
import com.zalrevio.app.Handlers.Notifications.VendorNotification;
import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The notifications API - NotificationController, GiftNotification, GeoNotification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only fine location is granted; no StubServer is started for these tests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** The device was last seen at Cafe Lumen (12.9756, 77.605). */
    private void locateAtCafe() {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(12.9756);
        loc.setLongitude(77.605);
        loc.setTime(System.currentTimeMillis());
        // The shadow LocationManager records this as the device's latest fix, which
        // GeoNotification compares against.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
    }

    private static Intent opened(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void notificationsAreShownAndOpenTheirScreens() {
        NotificationController controller = NotificationController.getInstance(app);
        controller.showNotification("Your visit", "Thanks!", "Thanks for visiting Cafe Lumen.",
                NotificationController.STANDARD_NOTIFICATION);
        Notification shown = notifications().get(0);
        // The standard notification opens HomeActivity directly, without a wrapped target.
        assertEquals(HomeActivity.class.getName(), opened(shown).getComponent().getClassName());
        controller.hideNotification(NotificationController.STANDARD_NOTIFICATION);
        // Hiding by the same id it was shown with removes it.
        assertTrue(notifications().isEmpty());

        new GiftNotification(app, "A gift for you", "Open your gift box").push();
        new VendorNotification(app, "Hunt Plaza", "A new clue", "102").push();
        // Each notification keeps its own target.
        Intent target = opened(notifications().get(0)).getParcelableExtra("target");
        assertEquals(GiftBoxActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("102", opened(notifications().get(1)).<Intent>getParcelableExtra("target").getStringExtra("vendor_id"));

        locateAtCafe();
        // About 50 m away from the device, radius 100 m.
        new GeoNotification(app, "Cafe Lumen is near", "Drop in", "12.9760", "77.6050", "100", "101").push();
        // The standard notification was hidden earlier, so only the three pushed ones remain.
        assertEquals(List.of("A gift for you", "Hunt Plaza", "Cafe Lumen is near"), titles());
    }

    @Test
    public void geoNotificationOnlyWithinRadiusOfAKnownLocation() {
        // No fix has been sent yet, so there is no known location and nothing is posted.
        new GeoNotification(app, "No location yet", "", "12.9756", "77.605", "100", "101").push();
        locateAtCafe();
        // Hunt Plaza is about 5 km away.
        new GeoNotification(app, "Far away", "", "12.9352", "77.6245", "100", "102").push();
        assertTrue(notifications().isEmpty());
    }
}
