/*
 * Receives each Bluetooth LE scan result, passes every device to the service and stamps parsed
 * beacons with the current time in the shared seenBeacons map that ScanCycleTask reads and clears.
 */
package com.fentenia.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.fentenia.sdk.Beacon;
import com.fentenia.sdk.Utils;

final class LeScanReceiver implements BluetoothAdapter.LeScanCallback {
  private BeaconService service;

  LeScanReceiver(BeaconService service) {
    this.service = service;
  }

  @Override
  public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
    service.ensureScanActive();

    Beacon beacon = Utils.beaconFromLeScan(device, rssi, scanRecord);

    service.processLeDevice(Utils.BLEDeviceFromLeScan(device, rssi, scanRecord));

    // Only results Utils could parse as beacons are recorded; a repeat sighting of an equal beacon
    // replaces its earlier time.
    if (beacon != null) {
      service.seenBeacons.put(beacon, System.currentTimeMillis());
    }
  }
}
