/*
 * Checks the camera receiver. A NEW_PICTURE broadcast yields no analytics hit while no shop has
 * been entered. After a store-entry trigger for vendor 101, the same broadcast yields a
 * Photo_Taken hit and a notification whose tap opens that vendor's check-in reward. The
 * store-entry notification is cancelled in between, so the later wait and titles() see only the
 * photo offer. setUp starts StubServer and tearDown resets singletons.
 */
package com.zalrevio.app.Receivers;

import static com.zalrevio.app.AppFixtures.ENTRANCE;
import static com.zalrevio.app.AppFixtures.awaitHit;
import static com.zalrevio.app.AppFixtures.notifications;
import static com.zalrevio.app.AppFixtures.titles;
import static com.zalrevio.app.AppFixtures.triggerCustom;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.stub.AppApi;
import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A photo taken while in a shop offers the shop's Facebook check-in reward. */
@RunWith(RobolectricTestRunner.class)
public class CameraReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private void takePhoto() {
        // Robolectric registers manifest receivers with their filters' actions only, so the
        // camera's picture URI and type are left out here.
        app.sendBroadcast(new Intent("android.hardware.action.NEW_PICTURE"));
        // Broadcast delivery is queued; idling runs the receiver before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoInAShopOffersItsFacebookCheckin() throws Exception {
        takePhoto();
        // Right after the first photo, with no store entered yet, no hit has reached the API.
        assertTrue(AppApi.hits().isEmpty());

        triggerCustom("{\"type\":\"STORE_ENTRY\",\"vendor_id\":\"101\",\"beacon_id\":\"" + ENTRANCE
                + "\",\"title\":\"Cafe Lumen\",\"message\":\"Hi\",\"action\":\"Open\"}");
        TestSupport.waitFor(() -> !notifications().isEmpty(), 10000);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        takePhoto();
        // The Photo_Taken hit carries the region that the store entry set, 101.
        assertEquals("101", awaitHit("Photo_Taken", "dimensions[region]"));
        TestSupport.waitFor(() -> !notifications().isEmpty(), 10000);
        // The expected title keeps its trailing space exactly as the receiver builds it.
        assertEquals(List.of("Share your photo! "), titles());
        Notification offer = notifications().get(0);
        assertEquals("Share your visit", offer.actions[0].title.toString());
        // As with the beacon offers, the reward is serialized inside the intent held in the
        // content intent's target extra.
        Intent target = shadowOf(offer.contentIntent).getSavedIntent().getParcelableExtra("target");
        RewardsObject reward = (RewardsObject) target.getSerializableExtra("reward");
        assertEquals("facebookCheckin", reward.type);
        assertEquals("101", reward.vendorId);
    }
}
