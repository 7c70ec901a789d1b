/*
 * Exercises BeaconService through its Messenger protocol. setUp creates and binds the service with
 * Bluetooth enabled. send posts one message with a replyTo and then drains the loopers, and the
 * client handler copies every reply into received, which payloads, lastRanged and states filter by
 * what code. Time moves only through advance, in 250 ms steps of the Robolectric clock, and
 * beacons appear only when see calls the scan callback the service registered. The tests cover
 * delivery and stopping, stale beacons and dead clients, Bluetooth off and on, and foreground and
 * background scan periods.
 */
package com.fentenia.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;

import com.fentenia.sdk.Beacon;
import com.fentenia.sdk.Region;
import com.fentenia.sdk.RegionState;
import com.fentenia.sdk.UtilsTest;
import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Instrumenting the SDK puts its System.currentTimeMillis on Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fentenia.sdk")
public class BeaconServiceTest {
    private static final String ID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
    /**
     * The region is ID with major 1 and any minor, so a sighting with major 2 falls outside it.
     */
    private static final Region SHOP = new Region("shop", ID, 1, null);

    private final List<Message> received = new ArrayList<Message>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The copy is kept because the looper recycles the delivered Message after
            // handleMessage returns, which would clear the original's fields.
            received.add(Message.obtain(msg));
        }
    });
    /** A client whose process died: every send throws. */
    private final Messenger dead = new Messenger(new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            throw new DeadObjectException();
        }
    });
    private Context context;
    private BluetoothAdapter adapter;
    private ServiceController<BeaconService> controller;
    private BeaconService service;
    private Messenger serviceMessenger;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The controller is kept so that tearDown can destroy this same service.
        controller = Robolectric.buildService(BeaconService.class).create();
        service = controller.get();
        serviceMessenger = new Messenger(service.onBind(new Intent(context, BeaconService.class)));
    }

    @After
    public void tearDown() throws Exception {
        controller.destroy();
        TestSupport.resetSingletons();
    }

    private void send(int what, Object obj, Messenger replyTo) throws RemoteException {
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = replyTo;
        serviceMessenger.send(msg);
        // Idling after every send means each request is fully handled before the next one is sent.
        idle();
    }

    /**
     * The loopers run main, then the service's scan looper, then main again. Work the scan looper
     * posts back to main, such as replies to the client handler, is therefore delivered within one
     * call.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.scanHandler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Time advances in 250 ms steps, so advance(1000) is four steps, and a remainder rounds up to
     * a whole step.
     */
    private void advance(long millis) {
        for (long t = 0; t < millis; t += 250) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(250));
            idle();
        }
    }

    /**
     * Each sighting has RSSI -60 and no leading structure. It needs exactly one registered scan
     * callback.
     */
    private void see(String mac, int major, int minor) {
        shadowOf(adapter).getSingleLeScanCallback()
                .onLeScan(adapter.getRemoteDevice(mac), -60, UtilsTest.record(new byte[0], 0x004c, ID, major, minor));
    }

    /**
     * The payloads keep their order of arrival.
     */
    private List<Object> payloads(int what) {
        List<Object> result = new ArrayList<Object>();
        for (Message msg : received) {
            if (msg.what == what) result.add(msg.obj);
        }
        return result;
    }

    /**
     * Returns the beacons of the most recent RangeData; it fails if none has arrived yet.
     */
    private List<Beacon> lastRanged() {
        List<Object> data = payloads(3);
        return ((RangeData) data.get(data.size() - 1)).getBeacons();
    }

    /**
     * The states of the what 6 MonitoringEvents, in the order they arrived.
     */
    private List<RegionState> states() {
        List<RegionState> result = new ArrayList<RegionState>();
        for (Object event : payloads(6)) result.add(((MonitoringEvent) event).getState());
        return result;
    }

    @Test
    public void clientGetsRangeDataAndRegionEventsUntilItStops() throws Exception {
        send(1, SHOP, client);
        send(4, SHOP, client);
        see("00:11:22:33:44:01", 1, 10);
        see("00:11:22:33:44:02", 2, 10); // major 2: not in the region
        // After one cycle, only the major 1 beacon is ranged, and monitoring reports a single
        // INSIDE.
        advance(1000);
        assertEquals(1, lastRanged().size());
        assertEquals(10, lastRanged().get(0).getMinor());
        assertEquals(Collections.singletonList(RegionState.INSIDE), states());

        // After 12 s with no sightings, the range list is empty and the second monitoring event is
        // OUTSIDE.
        advance(12000);
        assertTrue(lastRanged().isEmpty());
        assertEquals(RegionState.OUTSIDE, states().get(1));

        // Message 2 stops monitoring and 5 stops ranging, both by region identifier and with no
        // replyTo. With neither left, the scan callback is unregistered.
        send(2, "shop", null);
        send(5, "shop", null);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // received is cleared first, so only messages sent after the stop count.
        received.clear();
        advance(2000);
        assertTrue(received.isEmpty());
    }

    @Test
    public void staleBeaconsDropOutAndTimedOutRangersHearOutsideOnce() throws Exception {
        // Dead clients first: their RemoteExceptions must not stop delivery to the live one.
        send(1, SHOP, dead);
        // The dead client is registered first for both requests, so every delivery attempt reaches
        // it before the live client.
        send(4, SHOP, dead);
        send(1, SHOP, client);
        send(4, SHOP, client);
        see("00:11:22:33:44:01", 1, 10);
        see("00:11:22:33:44:02", 1, 20);
        advance(1000);
        // One INSIDE per matching beacon of the entering cycle.
        assertEquals(List.of(RegionState.INSIDE, RegionState.INSIDE), states());
        // One second gives exactly one ranging cycle.
        assertEquals(1, payloads(3).size());
        // The first FenteniaSDK log entry carries the DeadObjectException, so the failed send is
        // logged and delivery goes on.
        assertTrue(ShadowLog.getLogsForTag("FenteniaSDK").get(0).throwable instanceof DeadObjectException);

        // Only minor 20 is seen again, at 5 s. By 11 s, minor 10 was last seen 11 s earlier.
        advance(4000);
        see("00:11:22:33:44:02", 1, 20);
        advance(6000);
        // 11 s: the first beacon, last seen at 0 s, is stale; the one seen at 5 s stays.
        assertEquals(1, lastRanged().size());
        assertEquals(20, lastRanged().get(0).getMinor());
        // Still two states: no OUTSIDE is sent while one matching beacon remains.
        assertEquals(2, states().size());

        // At 20 s, minor 20 was last seen 15 s earlier and is gone, which gives exactly one
        // OUTSIDE.
        advance(9000);
        assertTrue(lastRanged().isEmpty());
        assertEquals(List.of(RegionState.INSIDE, RegionState.INSIDE, RegionState.OUTSIDE), states());

        // Seeing a beacon again re-enters the region, which adds a fourth event, INSIDE.
        see("00:11:22:33:44:01", 1, 10);
        advance(1000);
        assertEquals(RegionState.INSIDE, states().get(3));
        assertEquals(4, states().size());
    }

    @Test
    public void bluetoothOffStopsScanningAndOnResumesIt() throws Exception {
        send(4, SHOP, client);
        see("00:11:22:33:44:01", 1, 10);
        advance(1000);
        // This sighting is fresh, so seenBeacons is emptied by Bluetooth going off rather than by
        // staleness.
        see("00:11:22:33:44:01", 1, 10);
        setBluetooth(BluetoothAdapter.STATE_OFF);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(service.seenBeacons.isEmpty());
        received.clear();
        // During 15 s with Bluetooth off, the client receives nothing at all, neither range data
        // nor an OUTSIDE.
        advance(15000);
        assertTrue(received.isEmpty());

        setBluetooth(BluetoothAdapter.STATE_ON);
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
        // This client asked only for ranging (4), yet it gets what 6 events. The first one after
        // the resume is OUTSIDE, because the beacon was seen more than 16 s earlier.
        advance(1000);
        // The first cycle after the resume finds the region left long ago.
        assertEquals(List.of(RegionState.OUTSIDE), states());

        // With no client left, Bluetooth coming back on leaves the scanner idle.
        send(5, "shop", null);
        setBluetooth(BluetoothAdapter.STATE_OFF);
        // After stopping, there is no request left, so turning Bluetooth back on registers no
        // callback.
        setBluetooth(BluetoothAdapter.STATE_ON);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    private void setBluetooth(int state) {
        // The shadow's enabled flag is set before the broadcast, so the adapter state agrees with
        // the broadcast's EXTRA_STATE when the service handles it.
        shadowOf(adapter).setEnabled(state == BluetoothAdapter.STATE_ON);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    @Test
    public void scanPeriodsSetTheWaitBetweenScansInForegroundAndBackground() throws Exception {
        // Message 9 sets the foreground period and 10 the background one. With 1000 and 2000, a
        // scan runs from 0 to 1 s, waits until 3 s, then scans again. Nothing is registered at 1.5
        // s, and a callback is registered again at 3.5 s.
        send(9, new ScanPeriod(1000, 2000), null);
        send(10, new ScanPeriod(1000, 5000), null);
        send(1, SHOP, client);
        advance(1500);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        advance(2000);
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());

        // Marking this process as cached puts the app in the background, so the wait after the
        // cycle ending at 4 s is 5000. The scanner stays off at 8.5 s and is scanning again at 9.5
        // s.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
        advance(5000); // cycle at 4 s, background wait until 9 s
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        advance(1000);
        assertNotNull(shadowOf(adapter).getSingleLeScanCallback());
        // This client sent only request 1, yet it has received two what 3 messages by this point.
        assertEquals(2, payloads(3).size());
    }
}
