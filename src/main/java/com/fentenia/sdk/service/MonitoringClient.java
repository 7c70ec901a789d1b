package com.fentenia.sdk.service;

import android.os.Messenger;

import com.fentenia.sdk.Beacon;
import com.fentenia.sdk.Region;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A client registered with what 1: every scan cycle it gets the beacons of its region seen within
 * BeaconService.staleThresholdMillis, as RangeData (what 3).
 */
final class MonitoringClient {
  final Region region;
  final Messenger messenger;
  /** Each beacon of the region seen lately, with the time it was last seen. */
  final Map<Beacon, Long> seenAt = new HashMap<Beacon, Long>();

  MonitoringClient(Region region, Messenger messenger) {
    this.region = region;
    this.messenger = messenger;
  }

  List<Beacon> getRangedBeacons() {
    return new ArrayList<Beacon>(seenAt.keySet());
  }
}
