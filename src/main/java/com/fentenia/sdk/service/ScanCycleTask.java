/*
 * Runs one scan cycle over the service's shared state. It copies the beacons seen since the last
 * cycle into each matching monitoring client's seenAt map and drops sightings older than the stale
 * threshold. It then picks the ranging clients to notify, clears seenBeacons and sends messages.
 * Monitoring clients get code 3 carrying their ranged beacons, and chosen ranging clients get code
 * 6 events marked INSIDE or OUTSIDE. The task ends by restarting or rescheduling the scan, so
 * cycles repeat while the service keeps running it.
 */
package com.fentenia.sdk.service;

import android.os.Message;
import android.os.RemoteException;

import com.fentenia.sdk.Beacon;
import com.fentenia.sdk.RegionState;
import com.fentenia.sdk.Utils;
import com.fentenia.sdk.utils.L;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class ScanCycleTask implements Runnable {
  private BeaconService service;

  ScanCycleTask(BeaconService service) {
    this.service = service;
  }

  /**
   * Returns each ranging client whose region contains a beacon seen this cycle and which reports
   * stale at the current time; a client matching two beacons is added twice and so notified twice.
   */
  private List<RangingClient> collectExpiredBeacons() {
    final List<RangingClient> result = new ArrayList<RangingClient>();
    final long time = System.currentTimeMillis();

    for (Map.Entry<Beacon, Long> entry : service.seenBeacons.entrySet()) {
      Beacon beacon = entry.getKey();

      for (RangingClient ranger : findMatchingRangers(beacon)) {
        if (ranger.isStale(time)) result.add(ranger);
      }
    }
    return result;
  }

  private List<RangingClient> findMatchingRangers(Beacon beacon) {
    final List<RangingClient> result = new ArrayList<RangingClient>();

    for (RangingClient ranger : service.rangingClients) {
      if (Utils.isBeaconInRegion(beacon, ranger.region)) {
        result.add(ranger);
      }
    }
    return result;
  }

  /**
   * A RemoteException from one messenger is logged and skipped, so one unreachable client does not
   * stop delivery to the others.
   */
  private void deliverResponses(List<RangingClient> rangerResponses, List<RangingClient> enterExitResponses) {

    for (MonitoringClient monitoringClient : service.monitoringClients) {
      try {
        Message msg = Message.obtain(null, 3);
        msg.obj = new RangeData(monitoringClient.region, monitoringClient.getRangedBeacons());
        monitoringClient.messenger.send(msg);
      } catch (RemoteException e) {
        L.e("Error while delivering responses", e);
      }
    }

    for (RangingClient rangingClient : rangerResponses) {
      Message msg = Message.obtain(null, 6);
      msg.obj = new MonitoringEvent(rangingClient.region, RegionState.INSIDE);
      try {
        rangingClient.messenger.send(msg);
      } catch (RemoteException e) {
        L.e("Error while delivering responses", e);
      }
    }

    for (RangingClient rangingClient : enterExitResponses) {
      Message msg = Message.obtain(null, 6);
      msg.obj = new MonitoringEvent(rangingClient.region, RegionState.OUTSIDE);
      try {
        rangingClient.messenger.send(msg);
      } catch (RemoteException e) {
        L.e("Error while delivering responses", e);
      }
    }
  }

  /**
   * Drops sightings strictly older than the threshold: with a 5000 ms threshold, an entry 5000 ms
   * old stays and one 5001 ms old is removed.
   */
  private void removeStaleBeacons() {
    final long currentTime = System.currentTimeMillis();
    for (MonitoringClient monitoringClient : service.monitoringClients) {
      Iterator<Map.Entry<Beacon, Long>> iterator = monitoringClient.seenAt.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<Beacon, Long> entry = iterator.next();
        if (currentTime - entry.getValue() > BeaconService.staleThresholdMillis) {
          L.v("Not seen lately: " + entry.getKey());
          iterator.remove();
        }
      }
    }
  }

  private List<RangingClient> collectTimedOutRangers() {
    final List<RangingClient> timedOut = new ArrayList<RangingClient>();
    final long time = System.currentTimeMillis();
    for (RangingClient ranger : service.rangingClients) {
      if (ranger.isTimedOut(time)) {
        timedOut.add(ranger);
      }
    }
    return timedOut;
  }

  @Override
  public final void run() {
    service.ensureScanActive();
    service.resetRangingState();

    /*
     * Record the last-seen time of each beacon for the clients whose region contains it
     */
    for (Map.Entry<Beacon, Long> entry : service.seenBeacons.entrySet()) {
      Beacon beacon = entry.getKey();

      List<MonitoringClient> monitoringClients = new ArrayList<MonitoringClient>();
      for (MonitoringClient monitoringClient : service.monitoringClients) {
        if (Utils.isBeaconInRegion(beacon, monitoringClient.region)) {
          monitoringClients.add(monitoringClient);
        }
      }

      for (MonitoringClient monitoringClient : monitoringClients) {
        monitoringClient.seenAt.remove(entry.getKey());
        monitoringClient.seenAt.put(entry.getKey(), entry.getValue());
      }
    }

    // Must run before seenBeacons is cleared, because collectExpiredBeacons walks that map;
    // clearing afterwards makes the next cycle start from new sightings only.
    final List<RangingClient> rangerResponses = collectExpiredBeacons();
    removeStaleBeacons();
    final List<RangingClient> enterExitResponses = collectTimedOutRangers();
    service.seenBeacons.clear();

    /* Send the collected data */
    deliverResponses(rangerResponses, enterExitResponses);

    /* Reschedule the handler for the next scan */
    if (service.getWaitTimeMillis() == 0L) {
      service.startScanning();
    } else {
      service.scheduleNextScan(service.scanHandler, service.getWaitTimeMillis());
    }
  }
}
