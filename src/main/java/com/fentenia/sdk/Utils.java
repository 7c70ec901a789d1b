package com.fentenia.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Reading LE scan results and matching beacons to regions.
 */
public final class Utils {
  /** Keys of the bundle BLEDeviceFromLeScan makes. */
  public static final String EXTRA_DEVICE = "device";
  public static final String EXTRA_RSSI = "rssi";
  public static final String EXTRA_SCAN_RECORD = "scanRecord";

  /** AD type of manufacturer specific data. */
  private static final int MANUFACTURER_DATA = 0xff;
  /** Length of an iBeacon AD structure: type, company (2), 02 15, UUID (16), major, minor, power. */
  private static final int IBEACON_LENGTH = 26;

  private Utils() {
  }

  /**
   * Returns the iBeacon advertised in scanRecord, or null if the record holds none. The record is
   * a list of AD structures (length, type, data); an iBeacon is manufacturer data of Apple
   * (4C 00) starting with 02 15.
   */
  public static Beacon beaconFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    int i = 0;
    while (i + 1 < scanRecord.length) {
      int length = scanRecord[i] & 0xff;
      if (length == 0 || i + length >= scanRecord.length) {
        break;
      }
      int d = i + 2;
      if ((scanRecord[i + 1] & 0xff) == MANUFACTURER_DATA && length == IBEACON_LENGTH
          && scanRecord[d] == 0x4c && scanRecord[d + 1] == 0x00
          && scanRecord[d + 2] == 0x02 && scanRecord[d + 3] == 0x15) {
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord, d + 4, 21);
        String proximityUUID = new UUID(buffer.getLong(), buffer.getLong()).toString();
        int major = buffer.getShort() & 0xffff;
        int minor = buffer.getShort() & 0xffff;
        int measuredPower = buffer.get();
        return new Beacon(proximityUUID, device.getAddress(), major, minor, measuredPower, rssi);
      }
      i += length + 1;
    }
    return null;
  }

  /** Packs any scan result, beacon or not, as a bundle for the raw scan listener. */
  public static Bundle BLEDeviceFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    Bundle bundle = new Bundle();
    bundle.putParcelable(EXTRA_DEVICE, device);
    bundle.putInt(EXTRA_RSSI, rssi);
    bundle.putByteArray(EXTRA_SCAN_RECORD, scanRecord);
    return bundle;
  }

  /** Whether the beacon matches the region: each of its non-null fields must be equal. */
  public static boolean isBeaconInRegion(Beacon beacon, Region region) {
    return (region.getProximityUUID() == null || region.getProximityUUID().equalsIgnoreCase(beacon.getProximityUUID()))
        && (region.getMajor() == null || region.getMajor().intValue() == beacon.getMajor())
        && (region.getMinor() == null || region.getMinor().intValue() == beacon.getMinor());
  }
}
