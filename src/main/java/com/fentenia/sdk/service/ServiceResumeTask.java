package com.fentenia.sdk.service;

import com.fentenia.sdk.utils.L;

final class ServiceResumeTask implements Runnable {
  private ServiceWrapper serviceWrapper;

  ServiceResumeTask(ServiceWrapper serviceWrapper) {
    this.serviceWrapper = serviceWrapper;
  }

  @Override
  public final void run() {
    // Scanning restarts only if at least one ranging or monitoring client is registered; with
    // none, Bluetooth coming back on leaves the scanner idle.
    if (!serviceWrapper.service.rangingClients.isEmpty() || !serviceWrapper.service.monitoringClients.isEmpty()) {
      L.i(String.format("Bluetooth is ON: resuming scanning (monitoring: %d ranging:%d)",
          Integer.valueOf(serviceWrapper.service.rangingClients.size()),
          Integer.valueOf(serviceWrapper.service.monitoringClients.size())));
      serviceWrapper.service.startScanning();
    }
  }
}
