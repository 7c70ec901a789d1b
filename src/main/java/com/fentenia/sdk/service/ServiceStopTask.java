/*
 * Halts the LE scan when Bluetooth turns off, resets ranging state and clears seenBeacons so
 * sightings from before the outage are not processed later.
 */
package com.fentenia.sdk.service;

import com.fentenia.sdk.utils.L;

final class ServiceStopTask implements Runnable {
  private BluetoothStateReceiver receiver;

  ServiceStopTask(BluetoothStateReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public final void run() {
    L.i("Bluetooth is OFF: stopping scanning");
    receiver.service.stopLeScan();
    receiver.service.resetRangingState();
    receiver.service.seenBeacons.clear();
  }
}
