package com.zensadex.beaconstac.utils;

import java.util.UUID;

/**
 * Reads iBeacon frames out of a BLE advertisement record. The record is a run of AD structures
 * [length][type][data]; an iBeacon is a manufacturer specific structure (type 0xFF) whose data is
 * [company id: 2][0x02][0x15][proximity UUID: 16][major: 2][minor: 2][tx power: 1].
 */
public class MSBeaconParser {
    private static final int TYPE_MANUFACTURER_DATA = 0xFF;
    // Type byte, company id, 0x02, 0x15, UUID, major, minor and tx power
    private static final int IBEACON_LENGTH = 26;

    /**
     * Returns the index of the proximity UUID in the record, or -1 when the record carries no
     * iBeacon frame.
     */
    private static int uuidOffset(byte[] record) {
        if (record == null) {
            return -1;
        }
        int i = 0;
        while (i < record.length) {
            int length = record[i] & 0xFF;
            // A zero length ends the significant part of the record.
            if (length == 0 || i + length >= record.length) {
                return -1;
            }
            if ((record[i + 1] & 0xFF) == TYPE_MANUFACTURER_DATA && length >= IBEACON_LENGTH
                    && record[i + 4] == 0x02 && record[i + 5] == 0x15) {
                return i + 6;
            }
            i += length + 1;
        }
        return -1;
    }

    private static int readUnsignedShort(byte[] record, int index) {
        return ((record[index] & 0xFF) << 8) | (record[index + 1] & 0xFF);
    }

    public static boolean isBeacon(byte[] record) {
        return uuidOffset(record) != -1;
    }

    /**
     * Returns the proximity UUID, or null when the record is not an iBeacon frame.
     */
    public static UUID getUUID(byte[] record) {
        int offset = uuidOffset(record);
        if (offset == -1) {
            return null;
        }
        long most = 0;
        long least = 0;
        for (int i = 0; i < 8; i++) {
            most = (most << 8) | (record[offset + i] & 0xFF);
            least = (least << 8) | (record[offset + 8 + i] & 0xFF);
        }
        return new UUID(most, least);
    }

    public static int getMajor(byte[] record) {
        return readUnsignedShort(record, uuidOffset(record) + 16);
    }

    public static int getMinor(byte[] record) {
        return readUnsignedShort(record, uuidOffset(record) + 18);
    }
}
