package com.zensadex.beaconstac.models;

/**
 * Analytics header: the device, network, location and organization snapshot that a group of
 * events is posted with. Columns are the ones MSAnalytics writes and reads.
 */
public class MSHeader extends ModelBase {

    private static final String tableName = "header";
    /**
     * created is the creation time in ms; MSAnalytics starts a new header once it is an hour old.
     */
    private static final String[] all_columns = new String[]{"_id", "locAccuracy", "latitude",
            "longitude", "floor", "deviceInfo", "qos", "sdk", "userId", "vendorId", "osVersion",
            "organization", "eventLogVersion", "platform", "created"};
    private static final String[] column_types = new String[]{"INTEGER PRIMARY KEY AUTOINCREMENT", "REAL",
            "REAL", "REAL", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER", "INTEGER",
            "REAL", "TEXT", "INTEGER"};

    public static String getCreateString() {
        return buildCreateString(all_columns, column_types);
    }

    public static String getTableName() {
        return tableName;
    }
}
