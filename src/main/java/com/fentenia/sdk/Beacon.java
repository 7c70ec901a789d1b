/*
 * Holds one iBeacon sighting as read from a scan record, and carries it between processes as a
 * Parcelable. Identity rests on four fields: proximity UUID, MAC address, major and minor. Because
 * of this, a hash map keyed by Beacon keeps one entry per physical beacon across sightings.
 * Measured power and rssi are carried along as data only. writeToParcel and CREATOR must keep the
 * same six-field order.
 */
package com.fentenia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An iBeacon seen in a scan. Two sightings of the same beacon are equal (proximity UUID, major,
 * minor and MAC address) whatever their rssi.
 */
public class Beacon implements Parcelable {
  /**
   * Reads the fields back in the exact order writeToParcel wrote them, and the constructor takes
   * them in that same order, so reordering either side scrambles the fields.
   */
  public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
    @Override
    public Beacon createFromParcel(Parcel source) {
      return new Beacon(source.readString(), source.readString(), source.readInt(), source.readInt(),
          source.readInt(), source.readInt());
    }

    @Override
    public Beacon[] newArray(int size) {
      return new Beacon[size];
    }
  };

  private final String proximityUUID;
  private final String macAddress;
  private final int major;
  private final int minor;
  /**
   * Signed, since Utils reads it from a single byte, giving a value from -128 to 127.
   */
  private final int measuredPower;
  private final int rssi;

  public Beacon(String proximityUUID, String macAddress, int major, int minor, int measuredPower, int rssi) {
    this.proximityUUID = proximityUUID;
    this.macAddress = macAddress;
    this.major = major;
    this.minor = minor;
    this.measuredPower = measuredPower;
    this.rssi = rssi;
  }

  public String getProximityUUID() {
    return proximityUUID;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  /** The rssi at one meter, as the beacon advertises it. */
  public int getMeasuredPower() {
    return measuredPower;
  }

  public int getRssi() {
    return rssi;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Beacon)) return false;
    Beacon other = (Beacon) o;
    // Only the four identity fields are compared; measuredPower is ignored as well, so two beacons
    // that differ only in it are equal.
    return major == other.major && minor == other.minor && proximityUUID.equals(other.proximityUUID)
        && macAddress.equals(other.macAddress);
  }

  @Override
  public int hashCode() {
    // Folds the same four fields as equals with the usual 31 multiplier, so equal beacons always
    // hash alike.
    int result = proximityUUID.hashCode();
    result = 31 * result + macAddress.hashCode();
    result = 31 * result + major;
    result = 31 * result + minor;
    return result;
  }

  @Override
  public String toString() {
    return "Beacon{proximityUUID=" + proximityUUID + ", macAddress=" + macAddress + ", major=" + major
        + ", minor=" + minor + ", measuredPower=" + measuredPower + ", rssi=" + rssi + "}";
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(proximityUUID);
    dest.writeString(macAddress);
    dest.writeInt(major);
    dest.writeInt(minor);
    dest.writeInt(measuredPower);
    dest.writeInt(rssi);
  }
}
