/*
 * Describes which beacons a client wants, for Utils.isBeaconInRegion to test against, and travels
 * in client messages and events as a Parcelable. The boxed Integer fields are what let major and
 * minor be absent, and the parcel code keeps that absence intact.
 */
package com.fentenia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A set of beacons a client ranges or monitors. A null proximity UUID, major or minor matches any
 * value; the identifier names the region in the stop messages.
 */
public class Region implements Parcelable {
  public static final Creator<Region> CREATOR = new Creator<Region>() {
    @Override
    public Region createFromParcel(Parcel source) {
      // readValue gives back the null that writeValue wrote, so a wildcard major or minor stays
      // null after crossing processes.
      return new Region(source.readString(), source.readString(),
          (Integer) source.readValue(Integer.class.getClassLoader()),
          (Integer) source.readValue(Integer.class.getClassLoader()));
    }

    @Override
    public Region[] newArray(int size) {
      return new Region[size];
    }
  };

  /**
   * Client removal matches on this, so every client registered under the same identifier is
   * dropped together.
   */
  private final String identifier;
  private final String proximityUUID;
  private final Integer major;
  private final Integer minor;

  public Region(String identifier, String proximityUUID, Integer major, Integer minor) {
    this.identifier = identifier;
    this.proximityUUID = proximityUUID;
    this.major = major;
    this.minor = minor;
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getProximityUUID() {
    return proximityUUID;
  }

  public Integer getMajor() {
    return major;
  }

  public Integer getMinor() {
    return minor;
  }

  @Override
  public String toString() {
    return "Region{identifier=" + identifier + ", proximityUUID=" + proximityUUID + ", major=" + major
        + ", minor=" + minor + "}";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(identifier);
    dest.writeString(proximityUUID);
    // writeValue rather than writeInt, because writeInt cannot carry null.
    dest.writeValue(major);
    dest.writeValue(minor);
  }
}
