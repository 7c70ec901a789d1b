package com.fentenia.sdk.service;

import com.fentenia.sdk.utils.L;

final class ServiceStopTask implements Runnable {
  private ServiceWrapper serviceWrapper;

  ServiceStopTask(ServiceWrapper serviceWrapper) {
    this.serviceWrapper = serviceWrapper;
  }

  @Override
  public final void run() {
    L.i("Bluetooth is OFF: stopping scanning");
    serviceWrapper.service.stopLeScan();
    serviceWrapper.service.resetRangingState();
    // Dropping the beacons seen before Bluetooth went off means the first cycle after a resume
    // starts from an empty set.
    serviceWrapper.service.seenBeacons.clear();
  }
}
