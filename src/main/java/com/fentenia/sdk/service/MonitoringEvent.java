/*
 * Carries one region transition to a client. The region is written as a nested parcel, followed by
 * the state's enum name, and both are read back in that order.
 */
package com.fentenia.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentenia.sdk.Region;
import com.fentenia.sdk.RegionState;

/**
 * A ranging client's region was entered (INSIDE) or left (OUTSIDE); sent as what 6.
 */
public class MonitoringEvent implements Parcelable {
  public static final Creator<MonitoringEvent> CREATOR = new Creator<MonitoringEvent>() {
    @Override
    public MonitoringEvent createFromParcel(Parcel source) {
      Region region = source.readParcelable(Region.class.getClassLoader());
      // Rebuilds the enum from the name written below; a name not in RegionState makes valueOf
      // throw IllegalArgumentException.
      return new MonitoringEvent(region, RegionState.valueOf(source.readString()));
    }

    @Override
    public MonitoringEvent[] newArray(int size) {
      return new MonitoringEvent[size];
    }
  };

  private final Region region;
  private final RegionState state;

  public MonitoringEvent(Region region, RegionState state) {
    this.region = region;
    this.state = state;
  }

  public Region getRegion() {
    return region;
  }

  public RegionState getState() {
    return state;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The region goes first so that the reader can unparcel it before the state string.
    dest.writeParcelable(region, flags);
    dest.writeString(state.name());
  }
}
