package com.zensadex.beaconstac.models;

/**
 * Join table between rules and beacons. One row links a rule to a beacon with the proximity the
 * rule asks for; its _id is the id of the rule's proximity entry on the server.
 */
public class MSRuleBeacon extends ModelBase {

    private static final String tableName = "rulebeacon";
    /**
     * all_columns and column_types are parallel. rule_id and beacon_id hold the _id of a rule and
     * of a beacon; they carry no foreign key, so a rule row replaced under another _id (INSERT OR
     * REPLACE on its unique name) does not fail on the links of the old one.
     */
    private static final String[] all_columns = new String[]{"_id", "rule_id", "beacon_id", "proximity"};
    private static final String[] column_types = new String[]{"INTEGER PRIMARY KEY", "INTEGER NOT NULL",
            "INTEGER NOT NULL", "INTEGER NOT NULL"};

    public static String getCreateString() {
        return buildCreateString(all_columns, column_types);
    }

    public static String getTableName() {
        return tableName;
    }
}
