package com.zensadex.beaconstac.core;

import static com.zensadex.beaconstac.core.Broadcasts.await;
import static com.zensadex.beaconstac.core.Broadcasts.received;
import static com.zensadex.beaconstac.core.Broadcasts.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.android.volley.VolleyError;
import com.zalrevio.stub.BeaconApi;
import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;
import com.zensadex.beaconstac.models.MSAction;
import com.zensadex.beaconstac.models.MSCard;
import com.zensadex.beaconstac.provider.MSContentProvider;
import com.zensadex.beaconstac.utils.MSException;
import com.zensadex.beaconstac.utils.MSSharedPreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Ranging, rule triggering, analytics and webhooks, driven through MSBLEService as
 * Beaconstac starts it, with iBeacon frames fed to the scan callback it registered. The SDK is
 * instrumented so that its clock is the looper's (dwell times, stale beacons, region exit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zensadex.beaconstac")
public class MSBLEServiceTest {
    static final String UUID_STORES = "3b9e2c4a-7d1f-4e8b-9a6c-5f0d2e1b7c84";
    private static final String REGION = "zalrevio-stores";

    private Application app;
    private Beaconstac beaconstac;
    private ScanCallback callback;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        beaconstac = Beaconstac.getInstance(app);
        // The SDK reads the looper's clock, which starts near 0; give it a wall-clock time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Starts ranging as the app does and runs the service Beaconstac asked for. */
    private void startRanging() throws Exception {
        beaconstac.startRangingBeacons();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(MSBLEService.class, started).create().startCommand(0, 1);
        callback = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks().iterator().next();
    }

    /** Feeds one iBeacon advertisement to the scan callback, then lets broadcasts arrive. */
    private void see(String uuid, int major, int minor, int rssi) {
        UUID id = UUID.fromString(uuid);
        ByteBuffer frame = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 26, (byte) 0xFF, 0x4C, 0, 2, 21})
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, frame.array()));
        callback.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0));
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String key(int major, int minor) {
        return UUID_STORES + ":" + major + ":" + minor;
    }

    /** The names of the rules triggered so far. */
    private static List<String> triggered() {
        List<String> names = new ArrayList<>();
        for (Intent i : sent("TRIGGERED_RULE")) {
            names.add(i.getStringExtra("ruleName"));
        }
        return names;
    }

    private static ArrayList<MSAction> actionsOf(String rule) {
        for (Intent i : sent("TRIGGERED_RULE")) {
            if (rule.equals(i.getStringExtra("ruleName"))) {
                return i.getExtras().getParcelableArrayList("actions");
            }
        }
        throw new AssertionError("rule not triggered: " + rule);
    }

    private void syncRules() throws InterruptedException {
        beaconstac.syncRules();
        await("RULE_SYNC_SUCCESS");
    }

    @Test
    public void rangingCampsExitsAndReportsRegion() throws Exception {
        startRanging();
        see("9d4f1a6e-2b7c-4c3d-8e5f-0a1b2c3d4e5f", 1, 1, -50);
        assertTrue(sent("RANGED_BEACON").isEmpty());

        see(UUID_STORES, 100, 1, -60);
        see(UUID_STORES, 100, 1, -95);
        // A minute without beacons leaves the region; the next beacon enters it again.
        idle(Duration.ofSeconds(61));
        see(UUID_STORES, 100, 2, -60);
        // A beacon heard only with a positive RSSI has no reading; it is ranged, never camped on.
        see(UUID_STORES, 100, 3, 127);
        List<String> calls = new ArrayList<>(received());
        calls.removeIf(line -> !line.matches("(Ranged|Exited|Region).*"));
        assertEquals(List.of("Ranged Beacons: 1", "Ranged: " + key(100, 1), "Ranged Place: " + key(100, 1),
                "Exited Place: " + key(100, 1), "Region exited: " + REGION, "Region entered: " + REGION,
                "Ranged Beacons: 1", "Ranged: " + key(100, 2), "Ranged Place: " + key(100, 2)), calls);

        beaconstac.stopRangingBeacons();
        assertEquals(MSBLEService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** Starting again while scanning keeps one scan loop; destroying ends it and the auto-scan. */
    @Test
    public void secondStartKeepsOneScanAndDestroyEndsEveryLoop() throws Exception {
        beaconstac.startRangingBeacons();
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 5000);
        ServiceController<MSBLEService> service = Robolectric.buildService(MSBLEService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The second start stopped the scan of the first, and its one loop starts it again.
        assertTrue(scanner.getScanCallbacks().isEmpty());
        idle(Duration.ofMillis(5100));
        assertEquals(1, scanner.getScanCallbacks().size());

        beaconstac.setIsAutoManageBluetooth(true);
        beaconstac.setIsScreenOn(false);
        service.get().startAutoScan();
        service.destroy();
        idle(Duration.ofSeconds(20));
    }

    @Test
    public void rangingNeedsRegionAndBluetoothLe() throws Exception {
        MSSharedPreference.put(app, MSConstants.BEACON_UUID, "");
        beaconstac.startRangingBeacons();
        Thread.sleep(300);
        assertNull(shadowOf(app).peekNextStartedService());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertThrows(MSException.class, () -> beaconstac.startRangingBeacons());
        assertThrows(MSException.class, () -> beaconstac.stopRangingBeacons());
    }

    @Test
    public void campingTriggersTheBeaconsRule() throws Exception {
        syncRules();
        startRanging();
        see(UUID_STORES, 100, 1, -60);

        assertEquals(List.of("Store entry"), triggered());
        ArrayList<MSAction> actions = actionsOf("Store entry");
        assertEquals(MSAction.MSActionType.MSActionTypeCustom, actions.get(0).getType());
        assertEquals("STORE_ENTRY", new JSONObject((String) actions.get(0).getMessage().get("text"))
                .getString("type"));
        assertEquals("Welcome to Cafe Lumen!", actions.get(1).getMessage().get("text"));
        assertTrue(received().stream().anyMatch(line -> line.startsWith("Triggered Rules: ")));
    }

    @Test
    public void factsCardRuleAndDwellWebhookRule() throws Exception {
        beaconstac.setUserFacts("membership", "gold");
        beaconstac.setUserFacts("visits", 3);
        syncRules();
        startRanging();
        see(UUID_STORES, 100, 2, -60);

        assertEquals(List.of("Counter offers for members"), triggered());
        ArrayList<MSAction> actions = actionsOf("Counter offers for members");
        MSCard card = (MSCard) actions.get(0).getMessage().get("card");
        assertEquals("Members' offer", card.getTitle());
        // The API's times are UTC, whatever the device's zone.
        assertEquals(Instant.parse("2016-03-02T09:00:00Z"), card.getCreated().toInstant());
        assertEquals("image/jpeg", card.getMediaArray().get(0).getContentType());
        assertEquals("https://www.zalrevio.example/cafe-lumen/menu", actions.get(1).getMessage().get("url"));

        // The webhook rule of the same beacon has a dwell time of 10 s.
        idle(Duration.ofSeconds(6));
        see(UUID_STORES, 100, 2, -60);
        idle(Duration.ofSeconds(5));
        assertEquals(List.of("Counter offers for members", "Counter webhook"), triggered());

        // The webhook posts to the action's url with its headers; other actions refuse.
        MSAction hook = actionsOf("Counter webhook").get(0);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Hook-Key", new JSONObject(hook.getMeta().getString("headers")).getString("X-Hook-Key"));
        HashMap<String, String> body = new HashMap<>();
        body.put("beacon", key(100, 2));
        List<Object> outcome = new ArrayList<>();
        MSAction.WebhookHandler handler = new MSAction.WebhookHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                outcome.add(response);
            }

            @Override
            public void onError(VolleyError error) {
                outcome.add(error);
            }
        };
        hook.executeWebhook(app, body, headers, handler);
        TestSupport.waitFor(() -> outcome.size() == 1, 10000);
        assertTrue(outcome.get(0) instanceof JSONObject);
        JSONObject call = BeaconApi.webhookCalls().get(0);
        assertEquals("hk-counter-12", call.getJSONObject("headers").getString("x-hook-key"));
        assertEquals(key(100, 2), call.getJSONObject("body").getString("beacon"));

        hook.getMessage().put("url", "https://rules-api.example/api/1.0/no-such-hook/");
        hook.executeWebhook(app, body, headers, handler);
        TestSupport.waitFor(() -> outcome.size() == 2, 10000);
        assertTrue(outcome.get(1) instanceof VolleyError);
        assertThrows(MSException.class, () -> actions.get(0).executeWebhook(app, body, headers, handler));
    }

    /** Actions and cards of a type this SDK does not know still reach other components. */
    @Test
    public void actionsAndCardsOfAnUnknownTypeStillParcel() {
        MSAction action = new MSAction(9, "Future", 1, "rule", 42, new JSONObject(), new Date(), new Date(), "A");
        HashMap<String, Object> message = new HashMap<>();
        message.put("card", new MSCard(31, "Offer", "Body", 7, 42, new JSONObject(), new Date(), new Date()));
        action.setMessage(message);
        Parcel parcel = Parcel.obtain();
        action.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        MSAction copy = MSAction.CREATOR.createFromParcel(parcel);
        assertNull(copy.getType());
        assertEquals("Offer", ((MSCard) copy.getMessage().get("card")).getTitle());
    }

    @Test
    public void exitRuleNeedsDwellTimeAndExitDropsPendingRules() throws Exception {
        syncRules();
        startRanging();
        // Camped on the exit beacon for less than its 5 s dwell time: no rule on exit.
        see(UUID_STORES, 300, 1, -60);
        see(UUID_STORES, 300, 1, -95);
        // Leaving the counter beacon before its webhook rule's 10 s: that rule never fires.
        see(UUID_STORES, 100, 2, -60);
        see(UUID_STORES, 100, 2, -95);
        idle(Duration.ofSeconds(12));
        assertEquals(List.of(), triggered());

        see(UUID_STORES, 300, 1, -60);
        idle(Duration.ofSeconds(6));
        see(UUID_STORES, 300, 1, -95);
        assertEquals(List.of("Goodbye"), triggered());
        assertEquals("Thanks for visiting Cafe Lumen!", actionsOf("Goodbye").get(0).getMessage().get("text"));
    }

    @Test
    public void eventsReachTheEventLoggerAndTheirHeaderIsDeleted() throws Exception {
        // A session of a moment ago goes on after a restart, before any location fix.
        MSSharedPreference.put(app, MSConstants.LAST_SESSION_KEY, "5b1f0c7e-8a2d-4c3b-9e1f-0a1b2c3d4e5f");
        MSSharedPreference.put(app, MSConstants.LAST_EVENT_TIME_KEY, System.currentTimeMillis());
        MSSharedPreference.put(app, MSConstants.LAST_EVENT_LOCATION_LAT_KEY, 12.9756f);
        MSSharedPreference.put(app, MSConstants.LAST_EVENT_LOCATION_LONG_KEY, 77.605f);
        // Starting logs a login event; the analytics timer posts it at once.
        startRanging();
        TestSupport.waitFor(() -> !BeaconApi.eventLogs().isEmpty(), 10000);
        JSONObject packet = BeaconApi.eventLogs().get(0);
        assertEquals(7, packet.getInt("organization"));
        JSONObject login = packet.getJSONArray("events").getJSONObject(0);
        assertEquals("login", login.getString("eventType"));
        assertEquals(REGION, login.getString("regionInfo"));
        assertEquals("5b1f0c7e-8a2d-4c3b-9e1f-0a1b2c3d4e5f", login.getString("sessionId"));

        // An event logged while the post is on its way waits in the provider for the next post.
        see(UUID_STORES, 100, 1, -60);
        TestSupport.waitFor(() -> count("event/", "login") == 0, 10000);
        assertEquals(1, count("event/", "beaconEnter"));
        // The next post (here that of the SDK's next start) sends it, and the header then goes.
        new MSAnalytics(app);
        TestSupport.waitFor(() -> count("header/", null) == 0 && count("event/", null) == 0, 10000);
    }

    private int count(String table, String eventType) {
        Uri uri = Uri.withAppendedPath(MSContentProvider.getContentUri(
                app.getString(com.zensadex.beaconstac.R.string.provider)), table);
        try (Cursor c = app.getContentResolver().query(uri, null, eventType == null ? null : "eventType=?",
                eventType == null ? null : new String[]{eventType}, null)) {
            return c.getCount();
        }
    }
}
