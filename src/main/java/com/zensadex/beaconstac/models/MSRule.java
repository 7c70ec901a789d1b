/*
 * Holds one rule as plain fields: most values, including actions, meta, beacons, tags, proximity
 * and both timestamps, are kept as strings, with ints for id, organization, dwell time and event.
 * The KEY_ constants give the field names, and all_columns with column_types together define the
 * SQLite columns that getCreateString renders. api_path gives the rule endpoint path that getUrls
 * returns. A rule is made with the no-argument constructor and filled through its setters.
 */
package com.zensadex.beaconstac.models;

public class MSRule extends ModelBase {


    /**
     * Every key here names a column in all_columns, which adds only "_id"; for example
     * KEY_RULE_DWELL_TIME and the dwell_time column share the name "dwell_time".
     */
    public static final String KEY_RULE_NAME = "name";
    public static final String KEY_RULE_EVENT = "event";
    public static final String KEY_RULE_STATE = "state";
    public static final String KEY_RULE_BEACON_PROXIMITY = "beacon_proximity";
    public static final String KEY_RULE_BEACONS = "beacons";
    public static final String KEY_RULE_TAGS = "tags";
    public static final String KEY_RULE_TAGGED_BEACONS = "tagged_beacons";
    public static final String KEY_RULE_ORGANIZATION = "organization";
    public static final String KEY_RULE_DWELL_TIME = "dwell_time";
    public static final String KEY_RULE_ACTIONS = "actions";
    public static final String KEY_RULE_META = "meta";
    public static final String KEY_RULE_CREATED = "created";
    public static final String KEY_RULE_UPDATED = "updated";
    public static final String KEY_RULE_RAW_JSON = "raw_json";


    /**
     * These fields are package-private, so other classes in this package can read and write them
     * directly as well as through the setters.
     */
    String state;
    String actions;
    String meta;
    String created;
    String updated;
    String rawJson;
    String proximity;
    String beacons;
    String tags;
    String taggedBeacons;
    String name;
    int dwellTime;
    int event;
    int id;
    int organization;

    public MSRule() {
    }

    /**
     * These are variables relevant for SQLite Database management.
     */

    private static final String tableName = "rule";
    /**
     * Parallel to column_types: column i gets type column_types[i], so both arrays must keep the
     * same length and order. The name column is UNIQUE, so two stored rules cannot share a name.
     */
    private static final String[] all_columns = new String[]{"_id", "name", "organization", "state", "dwell_time", "event", "meta", "actions", "created", "updated", "raw_json", "beacons", "beacon_proximity", "tags", "tagged_beacons"};
    private static final String[] column_types = new String[]{"INTEGER PRIMARY KEY", "TEXT UNIQUE", "INTEGER", "TEXT", "INTEGER", "INTEGER", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT"};

    /**
     * Joins each "column type" pair with ", ", giving for example "_id INTEGER PRIMARY KEY, name
     * TEXT UNIQUE, organization INTEGER, …". It returns only the column list, without CREATE TABLE
     * or parentheses.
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * A path with leading and trailing slashes and no host, so it must be appended to a base URL.
     */
    public static final String api_path = "/rules/";

    /**
     * Builds a new one-element array on each call, so a caller that changes it does not affect
     * api_path.
     */
    public static String[] getUrls() {
        return new String[]{api_path};
    }

    public static String getTableName() {
        return tableName;
    }

    public int getOrganization() {
        return organization;
    }

    public void setOrganization(int organization) {
        this.organization = organization;
    }

    public int getDwellTime() {
        return dwellTime;
    }

    public void setDwellTime(int dwellTime) {
        this.dwellTime = dwellTime;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public String getActions() {
        return actions;
    }

    public void setActions(String actions) {
        this.actions = actions;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public String getProximity() {
        return proximity;
    }

    public void setProximity(String proximity) {
        this.proximity = proximity;
    }

    public String getBeacons() {
        return beacons;
    }

    public void setBeacons(String beacons) {
        this.beacons = beacons;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTaggedBeacons() {
        return taggedBeacons;
    }

    public void setTaggedBeacons(String taggedBeacons) {
        this.taggedBeacons = taggedBeacons;
    }
}
