package com.fentenia.sdk;

/**
 * Where the device is relative to a region, as a MonitoringEvent reports it.
 */
public enum RegionState {
  INSIDE,
  OUTSIDE
}
