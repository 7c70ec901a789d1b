package com.zensadex.beaconstac.models;

/**
 * Analytics event waiting to be posted. headerId refers to its header, and deleting the header
 * deletes its events (foreign keys are switched on by MSSQLiteOpenHelper.onOpen).
 */
public class MSEvent extends ModelBase {

    private static final String tableName = "event";
    /**
     * time is in seconds; eventInfo holds the event's dictionary serialized by
     * SerializableInterface.
     */
    private static final String[] all_columns = new String[]{"_id", "eventType", "beaconKey",
            "regionInfo", "sessionId", "time", "eventInfo", "headerId"};
    private static final String[] column_types = new String[]{"INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT",
            "TEXT", "TEXT", "TEXT", "REAL", "BLOB",
            "INTEGER NOT NULL REFERENCES " + MSHeader.getTableName() + "(_id) ON DELETE CASCADE"};

    public static String getCreateString() {
        return buildCreateString(all_columns, column_types);
    }

    public static String getTableName() {
        return tableName;
    }
}
