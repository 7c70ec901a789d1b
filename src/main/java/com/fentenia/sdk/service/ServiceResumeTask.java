/*
 * Restarts scanning after Bluetooth comes back on, but only when at least one ranging or
 * monitoring client is registered, so an idle service stays idle.
 */
package com.fentenia.sdk.service;

import com.fentenia.sdk.utils.L;

final class ServiceResumeTask implements Runnable {
  private BluetoothStateReceiver receiver;

  ServiceResumeTask(BluetoothStateReceiver receiver) {
    this.receiver = receiver;
  }

  @Override
  public final void run() {
    if (!receiver.service.rangingClients.isEmpty() || !receiver.service.monitoringClients.isEmpty()) {
      L.i(String.format("Bluetooth is ON: resuming scanning (monitoring: %d ranging:%d)",
          receiver.service.rangingClients.size(),
          receiver.service.monitoringClients.size()));
      receiver.service.startScanning();
    }
  }
}
