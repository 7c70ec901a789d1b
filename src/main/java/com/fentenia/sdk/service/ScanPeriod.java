package com.fentenia.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * How long each scan lasts and how long the service waits before the next one. Sent as the obj
 * of what 9 (foreground) and what 10 (background).
 */
public class ScanPeriod implements Parcelable {
  public static final Creator<ScanPeriod> CREATOR = new Creator<ScanPeriod>() {
    @Override
    public ScanPeriod createFromParcel(Parcel source) {
      return new ScanPeriod(source.readLong(), source.readLong());
    }

    @Override
    public ScanPeriod[] newArray(int size) {
      return new ScanPeriod[size];
    }
  };

  private final long scanPeriodMillis;
  private final long waitTimeMillis;

  public ScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
    this.scanPeriodMillis = scanPeriodMillis;
    this.waitTimeMillis = waitTimeMillis;
  }

  public long getScanPeriodMillis() {
    return scanPeriodMillis;
  }

  public long getWaitTimeMillis() {
    return waitTimeMillis;
  }

  @Override
  public String toString() {
    return "ScanPeriod{scanPeriodMillis=" + scanPeriodMillis + ", waitTimeMillis=" + waitTimeMillis + "}";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(scanPeriodMillis);
    dest.writeLong(waitTimeMillis);
  }
}
