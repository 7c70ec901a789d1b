/*
 * Drives BeaconService end to end with no real radio. The service is created and bound directly
 * through onBind, and a client Messenger on the main looper registers for raw results, monitoring
 * and ranging. The LE scan callback the service hands to the shadow adapter is then called by hand
 * with two advertisements. Time moves only through runFor, which steps the Robolectric clock and
 * drains every live looper, so the service's scan cycles fire on that clock. The client handler
 * prints each reply by its what code and records whether a beacon outside the region's major was
 * ever ranged; the last line reports that flag.
 */
package com.fentenia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.fentenia.sdk.Beacon;
import com.fentenia.sdk.Region;
import com.fentenia.sdk.service.BeaconService;
import com.fentenia.sdk.service.MonitoringEvent;
import com.fentenia.sdk.service.RangeData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Example client of the Fentenia BeaconService (a library nothing in the app calls), run under
 * Robolectric: mvn -B -o test -Dtest=BeaconServiceExample -Dsurefire.failIfNoSpecifiedTests=false
 * It binds the service, asks for monitoring (what 1) and ranging (what 4) of a region, feeds iBeacon
 * advertisements to the LE scan callback the service registered, runs the scan cycles on the
 * Robolectric clock (instrumenting com.fentenia.sdk puts its System.currentTimeMillis on that
 * clock) and prints what the client's messenger received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fentenia.sdk")
public class BeaconServiceExample {
    /**
     * The same UUID goes into the region and into both advertisements, so the beacons match on
     * UUID and only the major tells them apart.
     */
    private static final String UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter is switched on before the service is created, so the service starts with
        // Bluetooth already enabled.
        shadowOf(adapter).setEnabled(true);

        // The service is only created, never started; its binder from onBind is wrapped in a
        // Messenger so requests reach it as Message objects.
        BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
        Messenger serviceMessenger = new Messenger(service.onBind(new Intent(context, BeaconService.class)));
        // A one-element array lets the anonymous handler set the flag, because a local captured by
        // an inner class must be effectively final.
        final boolean[] outsideReported = {false};
        // The handler is bound to the main looper, so replies are handled only when runFor idles
        // that looper.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A what 3 RangeData message lists the region's current beacons, and this branch
                // prints one entry per beacon.
                if (msg.what == 3) {
                    RangeData data = (RangeData) msg.obj;
                    StringBuilder beacons = new StringBuilder();
                    for (Beacon beacon : data.getBeacons()) {
                        beacons.append(" major ").append(beacon.getMajor()).append(" minor ").append(beacon.getMinor())
                                .append(" rssi ").append(beacon.getRssi()).append(" (").append(beacon.getMacAddress()).append(')');
                        // The region asks for major 1, so a ranged beacon with any other major
                        // would be one outside the region.
                        if (beacon.getMajor() != 1) {
                            outsideReported[0] = true;
                        }
                    }
                    // An empty beacon list still prints a line ("no beacon"), which is how the
                    // later cycles show the beacons dropping out.
                    System.out.println("  what 3 RangeData " + data.getRegion().getIdentifier() + ":"
                            + (beacons.length() == 0 ? " no beacon" : beacons));
                } else if (msg.what == 6) {
                    MonitoringEvent event = (MonitoringEvent) msg.obj;
                    System.out.println("  what 6 MonitoringEvent " + event.getRegion().getIdentifier() + ": " + event.getState());
                } else if (msg.what == 101) {
                    // Raw results arrive in the message's Bundle under "device" and "rssi" rather
                    // than in obj.
                    BluetoothDevice device = msg.getData().getParcelable("device");
                    System.out.println("  what 101 raw scan result from " + device.getAddress() + " rssi " + msg.getData().getInt("rssi"));
                }
            }
        });

        // A region with a UUID, major 1 and a null minor, so any minor matches, as UtilsTest's
        // isBeaconInRegion cases show.
        Region region = new Region("shop", UUID, 1, null);
        System.out.println("Client: register for raw results (what 100), start monitoring (what 1) and ranging (what 4) of " + region);
        // Every request carries the client as replyTo, which is where the service sends its
        // answers.
        send(serviceMessenger, 100, null, client);
        send(serviceMessenger, 1, region, client);
        send(serviceMessenger, 4, region, client);
        // Running 100 ms lets the service handle the three requests and register its scan callback
        // before the callback is fetched.
        runFor(100);

        // getSingleLeScanCallback expects exactly one registered callback, the one the service set
        // up for these requests.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        System.out.println("Advertising: 00:..:01 major 1 minor 10 (in the region), 00:..:02 major 2 minor 7 (not in it)");
        // The advertisements go straight into the callback with fixed RSSIs of -61 and -70, and
        // the two MAC addresses keep the printed beacons apart.
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:01"), -61, iBeacon(UUID, 1, 10));
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:02"), -70, iBeacon(UUID, 2, 7));
        System.out.println("After the first scan cycle:");
        // One second covers at least one full scan cycle, the same span after which
        // BeaconServiceTest finds range data.
        runFor(1000);

        System.out.println("The beacons stop advertising; 11 s of scan cycles:");
        // With no further sightings, 11 s is long enough for beacons last seen at the start to go
        // stale, as BeaconServiceTest checks with the same span. The last RangeData then lists no
        // beacon.
        runFor(11000);
        System.out.println("Beacon major 2 (not in the region) reported to the client: " + (outsideReported[0] ? "yes" : "no"));
    }

    /**
     * Wraps RemoteException in an unchecked IllegalStateException, so run need not declare it.
     */
    private static void send(Messenger to, int what, Object obj, Messenger replyTo) {
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = replyTo;
        try {
            to.send(msg);
        } catch (android.os.RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An iBeacon advertisement: flags, then Apple manufacturer data 02 15 UUID major minor power. */
    static byte[] iBeacon(String uuid, int major, int minor) {
        java.util.UUID u = java.util.UUID.fromString(uuid);
        // The buffer holds 30 bytes: 9 fixed header bytes, 16 for the UUID, 2 for major, 2 for
        // minor and 1 for power. The array is therefore exactly full.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(30);
        b.put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15});
        // ByteBuffer is big-endian by default, so the UUID, major and minor are written most
        // significant byte first.
        b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        // Casting to short keeps the low 16 bits, so a major such as 65535 is still written as two
        // 0xff bytes.
        b.putShort((short) major).putShort((short) minor).put((byte) -59);
        return b.array();
    }

    /** Moves the clock in 100 ms steps, running the scan thread and the main thread at each. */
    private static void runFor(long millis) {
        // Time advances in 100 ms steps, and a remainder rounds up: runFor(150) runs two steps.
        for (long t = 0; t < millis; t += 100) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            // Two passes over the loopers: work that one looper posts to another looper already
            // idled in this pass is run on the second pass. One example is a result posted from
            // the scan thread to the main thread.
            for (int pass = 0; pass < 2; pass++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    // Only loopers whose thread is still alive are idled.
                    if (looper.getThread().isAlive()) {
                        shadowOf(looper).idle();
                    }
                }
            }
        }
    }
}
