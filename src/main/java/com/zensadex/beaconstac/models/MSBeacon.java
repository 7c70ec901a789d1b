package com.zensadex.beaconstac.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zensadex.beaconstac.core.MSConstants;

import java.util.Arrays;
import java.util.UUID;

/**
 * A beacon identified by UUID, major and minor. It keeps a rolling RSSI history of five readings,
 * with index 0 the newest.
 */
public class MSBeacon extends ModelBase implements Parcelable {
    private int id;
    private String mBeaconKey;
    private UUID mBeaconUUID;
    private String name;
    private int mMajor;
    private int mMinor;
    private int mBias;
    private boolean mIsCampedOn;
    /**
     * Only the first three slots (capacity - 2) are used by isFar and getMeanRSSI.
     */
    private final int mProximityArrayCapacity = 5;
    private int[] mProximityHistoryArray;
    private int placeId;

    /**
     * These are variables relevant for SQLite Database management.
     */

    private static final String tableName = "beacon";
    /**
     * all_columns and column_types are parallel, so index i of one describes index i of the other
     * and both must keep the same length.
     */
    private static final String[] all_columns = new String[]{"_id", "uuid", "major", "minor"};
    private static final String[] column_types = new String[]{"INTEGER PRIMARY KEY", "TEXT NOT NULL", "INTEGER NOT NULL", "INTEGER NOT NULL"};

    /**
     * Builds the column list only, without CREATE TABLE or parentheses: "_id INTEGER PRIMARY KEY,
     * uuid TEXT NOT NULL, major INTEGER NOT NULL, minor INTEGER NOT NULL".
     */
    public static String getCreateString() {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < all_columns.length; i++) {
            if (i != 0) {
                query.append(", ");
            }
            query.append(all_columns[i] + " " + column_types[i]);
        }
        return query.toString();
    }

    public static String getTableName() {
        return tableName;
    }


    public static final Parcelable.Creator<MSBeacon> CREATOR = new Parcelable.Creator<MSBeacon>() {
        public MSBeacon createFromParcel(Parcel p) {
            return new MSBeacon(p);
        }

        public MSBeacon[] newArray(int size) {
            return new MSBeacon[size];
        }
    };

    /**
     * Reads in writeToParcel order. placeId and bias are not in the parcel, so they come back as
     * 0.
     */
    public MSBeacon(Parcel p) {
        mBeaconUUID = UUID.fromString(p.readString());
        mMajor = p.readInt();
        mMinor = p.readInt();
        mProximityHistoryArray = p.createIntArray();
        mIsCampedOn = p.readByte() != 0;
        name = p.readString();
        id = p.readInt();

        // The key is rebuilt in the same form as the other constructor so that equals and hashCode
        // still agree after unparceling.
        mBeaconKey = mBeaconUUID + ":" + mMajor + ":" + mMinor;
        mBias = 0;
    }

    /**
     * Constructs an MSBeacon with <uuid> <major> and <minor>.
     *
     * @param uuid  of the beacon
     * @param major of the beacon
     * @param minor of the beacon
     */

    public MSBeacon(UUID uuid, int major, int minor) {
        mBeaconUUID = uuid;
        mMajor = major;
        mMinor = minor;
        // The key has the form "<uuid>:<major>:<minor>", for example major 10 and minor 3 end in
        // ":10:3".
        mBeaconKey = uuid.toString() + ":" + major + ":" + minor;

        // Every slot is seeded with 1, a positive value no real (negative dBm) RSSI takes.
        // getMeanRSSI treats a 1 as "no reading yet".
        mProximityHistoryArray = new int[mProximityArrayCapacity];
        for (int i = 0; i < mProximityArrayCapacity; i++) {
            mProximityHistoryArray[i] = 1;
        }
        mBias = 0;
        mIsCampedOn = false;
    }

    /**
     * Returns a String representation of the beaconKey used as the map key
     */
    public String getBeaconKey() {
        return mBeaconKey;
    }

    public UUID getBeaconUUID() {
        return mBeaconUUID;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getPlaceId() {
        return placeId;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBeaconUUID.toString());
        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
        dest.writeIntArray(mProximityHistoryArray);
        dest.writeByte((byte) (mIsCampedOn ? 1 : 0));
        dest.writeString(name);
        dest.writeInt(id);
    }

    /**
     * Two MSBeacon objects are equal when their beacon keys are equal
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof MSBeacon) && getBeaconKey().equals(((MSBeacon) o).getBeaconKey());
    }

    @Override
    public int hashCode() {
        return getBeaconKey().hashCode();
    }

    public boolean getIsCampedOn() {
        return mIsCampedOn;
    }

    public void setIsCampedOn(boolean isCampedOn) {
        this.mIsCampedOn = isCampedOn;
    }

    public int getBias() {
        return mBias;
    }

    public void setBias(int bias) {
        this.mBias = bias;
    }

    /**
     * Get the most recently recorded RSSI for this beacon.
     *
     * @return The latest rssi
     */
    public int getLatestRSSI() {
        // Before any reading has been added, this returns the sentinel 1.
        return mProximityHistoryArray[0];
    }

    /**
     * Adds an rssi to the rssi rolling average array
     *
     * @param rssi Signal strength
     */
    public void addBeaconState(int rssi) {
        // A reading of 0 is dropped and the history is left unchanged.
        if (rssi == 0)
            return;
        //Add new RSSI value to the beginning of the rolling history array;
        for (int i = mProximityArrayCapacity - 1; i > 0; i--)
            mProximityHistoryArray[i] = mProximityHistoryArray[i - 1];

        mProximityHistoryArray[0] = rssi;
    }

    /**
     * Checks if beacon has not been seen for some time, judged from the most recent entries of
     * the history array.
     *
     * @return Whether beacon is far away or not.
     */
    public boolean isFar() {
        // Only the three newest slots are checked. Two hits mean far. With bias 5 the threshold is
        // -95, so [-97,-60,-100,…] is far. A sentinel 1 never counts as a hit.
        int count = 0;
        for (int i = 0; i < mProximityArrayCapacity - 2; i++) {
            if (mProximityHistoryArray[i] < (MSConstants.RSSI_EXIT_THRESHOLD - mBias) || mProximityHistoryArray[i] == 0) {
                count++;
                if (count > 1)  // if it finds rssi of zero or less than -90-bias, then it returns far away, it takes 2 such occurrence
                    return true;
            }
        }
        return false;
    }

    /**
     * Finds the index of an element in an array
     *
     * @param a Array to perform check in
     * @param b Element to check for
     * @return -1 if element not found.
     */
    private int indexInArray(int[] a, int b) {
        for (int i = 0; i < a.length; i++) {
            if (b == a[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the mean of the rssi values lying close to the median of the history array
     */
    public int getMeanRSSI() {
        final int capacity = mProximityArrayCapacity;
        // The history is cloned so that sorting does not reorder it.
        int[] arr = mProximityHistoryArray.clone();

        //Sort to calculate median
        Arrays.sort(arr);

        // Calculate median

        int len = indexInArray(arr, 1);
        // No sentinel means all five slots hold readings.
        if (len == -1) {
            len = arr.length;
        }

        double median;

        // For example, sorted [-80,-78,-75,1,1] gives len 3 and median -78.
        // No reading at all (len 0) is handled as one; nothing is then averaged.
        if (len <= 1) {
            median = arr[0];
        } else if (len % 2 == 0) {
            median = (((double) arr[len / 2]) + ((double) arr[len / 2 - 1])) / 2;
        } else {
            median = arr[len / 2];
        }

        int k = 0;
        int sum = 0;
        double sigma = 3;
        double diff;
        // Only sorted slots 0 to 2 are checked, which are the lowest values rather than the
        // newest. Values within 3 of the median are averaged with integer division. For the
        // example above, -80 and -78 are kept and give -79. If none are kept, only the bias is
        // returned.
        int length = capacity - 2;
        for (int i = 0; i < length; i++) {
            if (arr[i] < 0) {
                diff = arr[i] - median;
                if (Math.abs(diff) < sigma) {
                    sum += arr[i];
                    k++;
                }
            }
        }

        if (k > 0) {
            sum /= k;
        }

        return sum + mBias;
    }

    /**
     * Clears bias and camped state but keeps the RSSI history.
     */
    public void reset() {
        mBias = 0;
        mIsCampedOn = false;
    }
}
