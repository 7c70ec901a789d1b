package com.fentenia.sdk.service;

import android.os.Messenger;

import com.fentenia.sdk.Region;

/**
 * A client registered with what 4: it hears INSIDE when a scan cycle first sees a beacon of its
 * region and OUTSIDE once none has been seen for BeaconService.staleThresholdMillis (both what 6).
 */
final class RangingClient {
  final Region region;
  final Messenger messenger;
  /** Time a beacon of the region was last seen; 0 while the client is outside. */
  private long lastSeenMillis;
  /** Time the client entered the region. */
  private long enteredMillis;

  RangingClient(Region region, Messenger messenger) {
    this.region = region;
    this.messenger = messenger;
  }

  /**
   * Records that a beacon of the region was seen at time. True when the client's state is stale,
   * that is it was outside, and for every further call with that same entering time.
   */
  boolean isStale(long time) {
    if (lastSeenMillis == 0) {
      enteredMillis = time;
    }
    lastSeenMillis = time;
    return enteredMillis == time;
  }

  /** True once, when the client is inside and no beacon of its region was seen lately. */
  boolean isTimedOut(long time) {
    if (lastSeenMillis != 0 && time - lastSeenMillis > BeaconService.staleThresholdMillis) {
      lastSeenMillis = 0;
      return true;
    }
    return false;
  }
}
