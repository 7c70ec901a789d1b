/*
 * Applies one message received by the service's incoming handler to the service. Depending on the
 * code, it registers or removes monitoring and ranging clients, stores reply messengers, or
 * replaces the foreground or background scan period.
 */
package com.fentenia.sdk.service;

import android.os.Messenger;

import com.fentenia.sdk.Region;
import com.fentenia.sdk.utils.L;

final class ServiceMessageTask implements Runnable {
  private final int what;
  private final Object obj;
  private final Messenger replyTo;

  private IncomingHandler owner;

  ServiceMessageTask(IncomingHandler owner, int what, Object obj, Messenger replyTo) {
    this.owner = owner;
    this.what = what;
    this.obj = obj;
    this.replyTo = replyTo;
  }

  @Override
  public final void run() {
    // The obj payload is cast to the type each code expects (Region for 1 and 4, a String id for 2
    // and 5, ScanPeriod for 9 and 10), so a mismatched payload throws ClassCastException; unknown
    // codes are only logged.
    switch (what) {
      case 1:
        MonitoringClient monitoringClient = new MonitoringClient((Region)obj, replyTo);
        owner.service.addMonitoringClient(monitoringClient);
        break;
      case 2:
        String monitoringClientId = (String)obj;
        owner.service.removeMonitoringClient(monitoringClientId);
        break;
      case 4:
        RangingClient rangingClient = new RangingClient((Region)obj, replyTo);
        owner.service.addRangingClient(rangingClient);
        break;
      case 5:
        String rangingClientId = (String)obj;
        owner.service.removeRangingClient(rangingClientId);
        break;
      case 7:
        owner.service.clientMessenger = replyTo;
        break;
      case 9:
        L.d("Setting foreground scan period: " + owner.service.foregroundScanPeriod);
        owner.service.foregroundScanPeriod = (ScanPeriod)obj;
        break;
      case 10:
        L.d("Setting background scan period: " + owner.service.backgroundScanPeriod);
        owner.service.backgroundScanPeriod = (ScanPeriod)obj;
        break;
      case 100:
        owner.service.callbackMessenger = replyTo;
        break;
      default:
        L.d("Unknown message: what=" + what + " obj=" + obj);
    }
  }
}
