/*
 * Drives the app's beacon receiver end to end against StubServer. In some tests rules are synced
 * through the SDK and a camp-on is forced into its rule processor; in others a custom trigger is
 * injected. The test then reads the posted notifications, the intents behind their taps and the
 * analytics hits that awaitHit reports. The ranged-beacon and geofence tests instead feed the
 * SDK's broadcast or a simulated location. tearDown resets singletons and cancels queued requests,
 * so late answers do not reach the next test.
 */
package com.zalrevio.app.Receivers;

import static com.zalrevio.app.AppFixtures.ENTRANCE;
import static com.zalrevio.app.AppFixtures.FOUNTAIN;
import static com.zalrevio.app.AppFixtures.UUID_STORES;
import static com.zalrevio.app.AppFixtures.awaitHit;
import static com.zalrevio.app.AppFixtures.notifications;
import static com.zalrevio.app.AppFixtures.titles;
import static com.zalrevio.app.AppFixtures.triggerCustom;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zalrevio.app.Handlers.PlaceContextHandler;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;
import com.zensadex.beaconstac.core.Beaconstac;
import com.zensadex.beaconstac.core.MSBLEService;
import com.zensadex.beaconstac.core.MSRuleProcessor;
import com.zensadex.beaconstac.models.MSBeacon;
import com.zensadex.beaconstac.utils.MSSharedPreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Store entry, treasure hunt and analytics: the SDK's broadcasts reach the manifest's
 * BeaconReceiver, which asks the stand-in for the vendor's rewards.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconReceiverTest {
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

    /** Rules synced from the stand-in; the SDK's rule processor sees a camp-on at the beacon. */
    private void campOnThroughSdk(String beaconKey) throws Exception {
        // The sync must finish first, because processRule works from the locally stored rules;
        // without the RULE_SYNC_SUCCESS wait it would find no rule for the beacon.
        Beaconstac.getInstance(app).syncRules();
        TestSupport.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> i.getAction().endsWith("RULE_SYNC_SUCCESS")), 10000);
        MSBLEService service = Robolectric.buildService(MSBLEService.class).create().get();
        // The nearbeacon and lastEvent facts are set on the created service so the processor sees
        // a camp-on at beaconKey; the event is stored as the enum's ordinal.
        MSSharedPreference.setFact(service, "nearbeacon", beaconKey);
        MSSharedPreference.setFact(service, "lastEvent", MSRuleProcessor.MSEventType.MSEventTypeCampOn.ordinal());
        new MSRuleProcessor(service).processRule();
        // Delivers the broadcasts the processor queued, so BeaconReceiver handles them before the
        // caller starts polling.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RewardsObject reward(PendingIntent tap) {
        // A notification's PendingIntent wraps an intent whose target extra is the intent that
        // opens the reward; the RewardsObject travels serialized inside that inner intent.
        Intent target = shadowOf(tap).getSavedIntent().getParcelableExtra("target");
        return (RewardsObject) target.getSerializableExtra("reward");
    }

    private static List<String> actions(Notification n) {
        List<String> labels = new ArrayList<>();
        for (Notification.Action a : n.actions) {
            labels.add(a.title.toString());
        }
        return labels;
    }

    @Test
    public void storeEntryRuleOffersTheVendorsUnlockedRewards() throws Exception {
        campOnThroughSdk(ENTRANCE);
        // The offer is posted only after the rewards answer comes back from StubServer off the
        // main thread, so the test polls with a 10 s limit instead of idling once.
        TestSupport.waitFor(() -> !notifications().isEmpty(), 10000);

        Notification offer = notifications().get(0);
        assertEquals("Welcome to Cafe Lumen", offer.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Unlocked in server order: coffee, pastry, (cake is locked), photo; the last two are offered.
        assertEquals(List.of("Share your ...", "Pastry of t..."), actions(offer));
        // Each button opens its own reward, and the body the first one's.
        assertEquals("r101-pastry", reward(offer.actions[1].actionIntent).rewardId);
        // The body reports button_position "1" and opens the first button's reward, r101-photo,
        // while actions[1] opens r101-pastry.
        Intent body = shadowOf(offer.contentIntent).getSavedIntent();
        assertEquals("1", ((Map<?, ?>) body.getSerializableExtra("props")).get("button_position"));
        assertEquals("r101-photo", reward(offer.contentIntent).rewardId);
        // The receiver also records where the user is: region holds the vendor id, 101, and
        // region_bcn the beacon key that triggered the entry.
        PlaceContextHandler pch = PlaceContextHandler.getInstance(app);
        assertEquals("101", pch.region);
        assertEquals(ENTRANCE, pch.region_bcn);
        // The Beacon_Notification hit for this rich offer carries version v2; the plain
        // notification in the next test reports rich_text false instead.
        assertEquals("v2", awaitHit("Beacon_Notification", "dimensions[version]"));
    }

    @Test
    public void storeWithoutUnlockedOffersOrUnknownGetsTheSimpleNotification() throws Exception {
        // A custom trigger for vendor 103 bypasses the SDK; with nothing unlocked for that vendor,
        // the receiver shows a plain notification with the trigger's own title.
        triggerCustom("{\"type\":\"STORE_ENTRY\",\"vendor_id\":\"103\",\"beacon_id\":\"" + ENTRANCE
                + "\",\"title\":\"Corner Books\",\"message\":\"Have a look around\",\"action\":\"Open\"}");
        TestSupport.waitFor(() -> titles().contains("Corner Books"), 10000);
        assertEquals("false", awaitHit("Beacon_Notification", "dimensions[rich_text]"));

        // No such vendor at the stand-in: the error answer falls back too, replacing the first.
        triggerCustom("{\"type\":\"STORE_ENTRY\",\"vendor_id\":\"999\",\"beacon_id\":\"" + ENTRANCE
                + "\",\"title\":\"Somewhere new\",\"message\":\"Welcome\",\"action\":\"Open\"}");
        // Comparing with a one-element list checks that the first plain notification is gone and
        // only the new title remains.
        TestSupport.waitFor(() -> titles().equals(List.of("Somewhere new")), 10000);
    }

    @Test
    public void treasureHuntBeaconPostsEachUnlockedClueOfThatBeacon() throws Exception {
        campOnThroughSdk(FOUNTAIN);
        TestSupport.waitFor(() -> notifications().size() == 2, 10000);
        // One more second of looper time lets any delayed post arrive, so the exact list below
        // also shows that no third notification follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The statue clue is locked and the gate belongs to another beacon.
        assertEquals(List.of("You've solved: The Fountain", "You've solved: The Silent Clock"), titles());
        // The hunt's beacon sets region to 102, where the store entrance gave 101.
        assertEquals("102", PlaceContextHandler.getInstance(app).region);
    }

    @Test
    public void rangedBeaconsSendAnalytics() throws Exception {
        // RANGED_BEACON is sent directly with a parcelled MSBeacon list, without scanning; the
        // resulting Beacon_Ranged hit names the beacon as uuid:major:minor, here
        // UUID_STORES:100:2.
        Intent ranged = new Intent("com.zensadex.beaconstac.intent.action.RANGED_BEACON");
        ArrayList<MSBeacon> beacons = new ArrayList<>();
        beacons.add(new MSBeacon(UUID.fromString(UUID_STORES), 100, 2));
        ranged.putParcelableArrayListExtra("beacons", beacons);
        app.sendBroadcast(ranged);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(UUID_STORES + ":100:2", awaitHit("Beacon_Ranged", "dimensions[beacon_id]"));
    }

    private void locate(double lat, double lng) {
        // The location carries current wall-clock and elapsed-realtime stamps so it reads as
        // fresh; idling then delivers it to the registered listeners.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-in is up before the app starts, which syncs the places and watches them. */
    @Test
    @LazyApplication(LazyLoad.ON)
    public void geofenceEntryAndExitFromTheAppsStartSendAnalytics() throws Exception {
        // With LazyApplication the app is created only by the getApplication call in setUp, after
        // StubServer.start, so its startup place sync can succeed; the test waits for that sync
        // before moving.
        TestSupport.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> i.getAction().endsWith("PLACE_SYNC_SUCCESS")), 10000);
        // This point lies inside geofence 1 of the synced places.
        locate(12.9756, 77.605);
        assertEquals("1", awaitHit("Geofence_Entry", "dimensions[geofence_id]"));
        // Thirty-one seconds of looper time pass before moving away, so the exit comes well after
        // the entry; the next position lies outside the fence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        locate(12.99, 77.65);
        assertEquals("1", awaitHit("Geofence_Exit", "dimensions[geofence_id]"));
    }
}
