/*
 * Checks Utils' two helpers: turning an LE advertisement into a Beacon, and matching a Beacon
 * against a Region whose null fields match anything. record builds the advertisements, and
 * BeaconServiceTest reuses it to feed its scan callback.
 */
package com.fentenia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The ID is lower case, and the tests pass it upper-cased to show that parsing and matching
     * ignore case.
     */
    private static final String ID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Flags, an optional leading AD structure, then manufacturer data: company, 02 15, UUID, major, minor, power. */
    public static byte[] record(byte[] lead, int company, String uuid, int major, int minor) {
        UUID u = UUID.fromString(uuid);
        // The buffer is a fixed 62 bytes whatever the lead, so the unused tail stays zero. With an
        // empty lead, 30 bytes are used and 32 are zero, which the parser has to tolerate.
        ByteBuffer b = ByteBuffer.allocate(62);
        b.put(new byte[] {2, 1, 6}).put(lead);
        // The company id is written low byte first, so 0x004c becomes 4c 00. The 26 covers the
        // structure's type, the 2 company bytes, 02 15, 16 UUID bytes, major, minor and power.
        b.put(new byte[] {26, (byte) 0xff, (byte) company, (byte) (company >> 8), 2, 0x15});
        b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        // The (short) casts keep 16 bits, so 65535 is written as ff ff, and reading back 65535
        // shows that the parser treats it as unsigned.
        b.putShort((short) major).putShort((short) minor).put((byte) -59);
        return b.array();
    }

    @Test
    public void beaconFromLeScanReadsOnlyIBeaconRecords() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // A name AD structure before the beacon data; major and minor are unsigned.
        byte[] named = record(new byte[] {3, 9, 'a', 'b'}, 0x004c, ID.toUpperCase(), 65535, 258);
        // The RSSI -70 is passed in, and the measured power -59 comes from the record itself.
        Beacon beacon = Utils.beaconFromLeScan(device, -70, named);
        assertEquals(ID, beacon.getProximityUUID());
        assertEquals(65535, beacon.getMajor());
        assertEquals(258, beacon.getMinor());
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals(-70, beacon.getRssi());
        assertEquals("00:11:22:33:44:55", beacon.getMacAddress());

        // Another company's data, and a record cut inside the beacon data, are no beacon.
        assertNull(Utils.beaconFromLeScan(device, -70, record(new byte[0], 0x0059, ID, 1, 1)));
        // The 20 bytes are 3 flags bytes, 6 header bytes and the first 11 of the 16 UUID bytes, so
        // the record ends inside the UUID.
        byte[] cut = new byte[20];
        System.arraycopy(record(new byte[0], 0x004c, ID, 1, 1), 0, cut, 0, cut.length);
        assertNull(Utils.beaconFromLeScan(device, -70, cut));
    }

    @Test
    public void isBeaconInRegionMatchesEachGivenField() {
        // A beacon with major 1 and minor 10, the values the regions below are checked against.
        Beacon beacon = new Beacon(ID, "00:11:22:33:44:55", 1, 10, -59, -70);
        // A region whose fields are all null matches any beacon.
        assertTrue(Utils.isBeaconInRegion(beacon, new Region("any", null, null, null)));
        assertTrue(Utils.isBeaconInRegion(beacon, new Region("uuid", ID.toUpperCase(), null, null)));
        assertTrue(Utils.isBeaconInRegion(beacon, new Region("exact", ID, 1, 10)));
        // A region that sets only the minor still matches, because null UUID and null major are
        // skipped.
        assertTrue(Utils.isBeaconInRegion(beacon, new Region("minor only", null, null, 10)));

        assertFalse(Utils.isBeaconInRegion(beacon, new Region("other uuid", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 10)));
        // A wrong major rejects the beacon even though the minor is null.
        assertFalse(Utils.isBeaconInRegion(beacon, new Region("other major", ID, 2, null)));
        assertFalse(Utils.isBeaconInRegion(beacon, new Region("other minor", ID, 1, 11)));
    }
}
