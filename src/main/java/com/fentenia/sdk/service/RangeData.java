/*
 * Bundles a region with the list of its beacons for one delivery. The region is parcelled first,
 * then the beacons as a typed list that Beacon.CREATOR rebuilds.
 */
package com.fentenia.sdk.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentenia.sdk.Beacon;
import com.fentenia.sdk.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * The beacons of a region seen lately, sent to a monitoring client every scan cycle (what 3).
 */
public class RangeData implements Parcelable {
  public static final Creator<RangeData> CREATOR = new Creator<RangeData>() {
    @Override
    public RangeData createFromParcel(Parcel source) {
      Region region = source.readParcelable(Region.class.getClassLoader());
      List<Beacon> beacons = new ArrayList<Beacon>();
      // readTypedList appends into the fresh list, one Beacon for each entry that writeTypedList
      // wrote.
      source.readTypedList(beacons, Beacon.CREATOR);
      return new RangeData(region, beacons);
    }

    @Override
    public RangeData[] newArray(int size) {
      return new RangeData[size];
    }
  };

  private final Region region;
  private final List<Beacon> beacons;

  public RangeData(Region region, List<Beacon> beacons) {
    this.region = region;
    // The caller's list itself is kept, so getBeacons hands back that same instance and later
    // changes to it show through.
    this.beacons = beacons;
  }

  public Region getRegion() {
    return region;
  }

  public List<Beacon> getBeacons() {
    return beacons;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(region, flags);
    dest.writeTypedList(beacons);
  }
}
