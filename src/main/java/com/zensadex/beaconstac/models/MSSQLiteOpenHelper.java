/*
 * Keeps a local SQLite store of rules, beacons and the links between them, plus header, event and
 * place tables whose schemas come from their model classes. One shared helper, bound to the
 * application context, opens the database, creates all six tables on first use, adds the extra
 * rule columns when moving from schema 1 to 2, and turns on foreign key checks for writable
 * connections. insertOrUpdateRules parses a rules JSON object and, inside one transaction, writes
 * each rule followed by the beacons and rule-beacon links listed in that rule's proximity JSON.
 * The read methods rebuild MSRule objects from rows, list the beacon ids linked to a rule, and
 * list the rule ids that refer to a beacon either through the join table or through a rule's
 * tagged_beacons text.
 */
package com.zensadex.beaconstac.models;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zensadex.beaconstac.core.MSPlace;
import com.zensadex.beaconstac.utils.JsonParser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSSQLiteOpenHelper extends SQLiteOpenHelper
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version, and
     * onUpgrade acts only on the step from 1 to 2.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "Beaconstac.db";

    // Database creation template. Valid columns names go in value.
    private static final String CREATE_TABLE_FORMAT = "CREATE TABLE %1$s (%2$s)";

    private static final String DROP_TABLE_FORMAT = "DROP TABLE IF EXISTS %1$s";

    /**
     * With OR REPLACE, an incoming row that clashes with an existing unique key replaces that row
     * instead of raising a constraint error, so syncing the same ids again rewrites them.
     */
    private static final String INSERT_UPDATE_QUERY_FORMAT = "INSERT OR REPLACE INTO ";

    public static final String BEACON_RULE_JOIN_TABLE = MSRuleBeacon.getTableName();

    /**
     * Each create string is built once, when the class loads, by filling the table name and the
     * model's column definitions into CREATE_TABLE_FORMAT.
     */
    private static final String RULE_CREATE_QUERY =
            String.format(CREATE_TABLE_FORMAT, MSRule.getTableName(), MSRule.getCreateString());

    private static final String BEACON_CREATE_QUERY =
            String.format(CREATE_TABLE_FORMAT, MSBeacon.getTableName(), MSBeacon.getCreateString());

    private static final String RULEBEACON_CREATE_QUERY =
            String.format(CREATE_TABLE_FORMAT, MSRuleBeacon.getTableName(),
                    MSRuleBeacon.getCreateString());

    private static final String MSHEADER_CREATE_QUERY =
            String.format(CREATE_TABLE_FORMAT, MSHeader.getTableName(),
                    MSHeader.getCreateString());

    private static final String MSEVENT_CREATE_QUERY =
            String.format(CREATE_TABLE_FORMAT, MSEvent.getTableName(),
                    MSEvent.getCreateString());

    private static final String MSPLACE_CREATE_QUERY =
            String.format(CREATE_TABLE_FORMAT, MSPlace.getTableName(),
                    MSPlace.getCreateString());

    /**
     * Holds the single shared helper; it is read and set only inside the synchronized getInstance.
     */
    private static MSSQLiteOpenHelper mInstance;


    /**
     * Because the method is synchronized, two threads calling it at once cannot build two helpers.
     * Only the application context is passed on, so the helper does not keep a reference to the
     * caller's own context.
     */
    public static synchronized MSSQLiteOpenHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MSSQLiteOpenHelper(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private MSSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The fifteen placeholders are bound by position in insertOrUpdateRules, so the order of the
     * columns here must match bind indexes 1 to 15 there.
     */
    private static final String UPDATE_RULE_QUERY =
            INSERT_UPDATE_QUERY_FORMAT + MSRule.getTableName()
                    + "(_id, name, organization, state, dwell_time, event, meta, actions, "
                    + "created, updated, raw_json, beacons, beacon_proximity, tags, tagged_beacons)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Binds the beacon id, the uuid as text, and major and minor as integers, in that order.
     */
    private static final String UPDATE_BEACON_QUERY =
            INSERT_UPDATE_QUERY_FORMAT + MSBeacon.getTableName()
                    + "(_id, uuid, major, minor) VALUES (?, ?, ?, ?)";

    /**
     * The _id is the proximity entry's own id, so each rule-beacon link is a separate row keyed by
     * that id.
     */
    private static final String UPDATE_RULEBEACON_QUERY =
            INSERT_UPDATE_QUERY_FORMAT + MSRuleBeacon.getTableName()
                    + "(_id, rule_id, beacon_id, proximity) "
                    + " VALUES (?, ?, ?, ?)";


    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so a fresh install is built at
        // version 2 and never goes through onUpgrade.
        try {
            db.execSQL(RULE_CREATE_QUERY);
            db.execSQL(BEACON_CREATE_QUERY);
            db.execSQL(RULEBEACON_CREATE_QUERY);
            db.execSQL(MSHEADER_CREATE_QUERY);
            db.execSQL(MSEVENT_CREATE_QUERY);
            db.execSQL(MSPLACE_CREATE_QUERY);
        }
        catch(SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact pair of versions 1 and 2 runs any statements; any other pair leaves the
        // schema as it is.
        if (oldVersion == 1 && newVersion == 2) {
            // Add the rule columns introduced in version 2
            String upgradeJsonQuery = "ALTER TABLE " + MSRule.getTableName() + " ADD COLUMN raw_json TEXT";
            // Rows that already exist get NULL in each added column.
            String upgradeBeaconsQuery = "ALTER TABLE " + MSRule.getTableName() + " ADD COLUMN beacons TEXT";
            String upgradeBeaconProximity = "ALTER TABLE " + MSRule.getTableName() + " ADD COLUMN beacon_proximity TEXT";
            String upgradeTags = "ALTER TABLE " + MSRule.getTableName() + " ADD COLUMN tags TEXT";
            String upgradeTaggedBeacons = "ALTER TABLE " + MSRule.getTableName() + " ADD COLUMN tagged_beacons TEXT";
            // SQLite adds one column per ALTER TABLE statement, so the five columns need five
            // separate statements.
            db.execSQL(upgradeJsonQuery);
            db.execSQL(upgradeBeaconsQuery);
            db.execSQL(upgradeBeaconProximity);
            db.execSQL(upgradeTags);
            db.execSQL(upgradeTaggedBeacons);
        }
    }

    /**
     * If parsing fails or a proximity entry lacks id, beacon, proximity or beaconkey, the
     * exception propagates. The finally block then ends the transaction without marking it
     * successful, so no row from this call is kept.
     */
    public void insertOrUpdateRules(JSONObject rules) throws JSONException {

        SQLiteDatabase db = this.getWritableDatabase();
        // Begins an IMMEDIATE transaction so that every row written by this sync commits together
        // or not at all.
        db.beginTransactionNonExclusive();

        // compile the statement
        SQLiteStatement rule_query_stmt = db.compileStatement(UPDATE_RULE_QUERY);
        // Each statement is compiled once and reused for every row; clearBindings before each use
        // keeps values from the previous row from carrying over.
        SQLiteStatement beacon_query_stmt = db.compileStatement(UPDATE_BEACON_QUERY);
        SQLiteStatement rulebeacon_query_stmt = db.compileStatement(UPDATE_RULEBEACON_QUERY);

        try {
            // Parse the Rules JSON
            ArrayList<MSRule> rulesArray = JsonParser.ruleParser(rules);

            // Each rule is written before its beacons and its links, all on the same open
            // transaction.
            for (int i = 0; i < rulesArray.size(); i++) {
                MSRule rule = rulesArray.get(i);
                // Store the rule in DB
                rule_query_stmt.clearBindings();
                // Bind indexes follow the column order in UPDATE_RULE_QUERY. bindString rejects
                // null, so a null from any string getter throws and rolls back the whole sync.
                rule_query_stmt.bindLong(1, rule.getId());
                rule_query_stmt.bindString(2, rule.getName());
                rule_query_stmt.bindLong(3, rule.getOrganization());
                rule_query_stmt.bindString(4, rule.getState());
                rule_query_stmt.bindLong(5, rule.getDwellTime());
                rule_query_stmt.bindLong(6, rule.getEvent());
                rule_query_stmt.bindString(7, rule.getMeta());
                rule_query_stmt.bindString(8, rule.getActions());
                rule_query_stmt.bindString(9, rule.getCreated());
                rule_query_stmt.bindString(10, rule.getUpdated());
                rule_query_stmt.bindString(11, rule.getRawJson());
                rule_query_stmt.bindString(12, rule.getBeacons());
                rule_query_stmt.bindString(13, rule.getProximity());
                rule_query_stmt.bindString(14, rule.getTags());
                rule_query_stmt.bindString(15, rule.getTaggedBeacons());
                rule_query_stmt.execute();

                // Create/Update the beacons belonging to the rule
                JSONArray proximity_array = new JSONArray(rule.getProximity());
                // If the proximity array is empty, no beacon or link rows are written for that
                // rule.
                for (int j = 0; j<proximity_array.length(); j++) {
                    JSONObject proximity_obj = proximity_array.getJSONObject(j);
                    int proximity_id = proximity_obj.getInt("id");
                    int beacon_id = proximity_obj.getInt("beacon");
                    int proximity_val = proximity_obj.getInt("proximity");

                    String beacon_key = proximity_obj.getString("beaconkey");
                    String beacon_uuid = "";
                    String beacon_major = "0";
                    String beacon_minor = "0";
                    // beaconkey is expected as "uuid:major:minor", so "U:12:7" gives uuid U, major 12
                    // and minor 7. Any key that does not split into exactly three parts leaves the
                    // uuid empty and major and minor 0.
                    if (beacon_key.length() > 0) {
                        // split drops trailing empty strings, so "U:12:" gives two parts and falls
                        // back to the defaults, while "U::7" gives three parts with an empty
                        // major.
                        String[] beacon_attrs = beacon_key.split(":");
                        if (beacon_attrs.length == 3) {
                            beacon_uuid = beacon_attrs[0];
                            beacon_major = beacon_attrs[1];
                            beacon_minor = beacon_attrs[2];
                        }
                    }

                    beacon_query_stmt.clearBindings();
                    // The beacon row is keyed by the id from the proximity entry, so a beacon that
                    // appears under several rules is rewritten once for each time it appears.
                    beacon_query_stmt.bindLong(1, beacon_id);
                    beacon_query_stmt.bindString(2, beacon_uuid);
                    // Long.valueOf throws NumberFormatException for a part that is not a number,
                    // such as "x" in "U:x:7" or the empty major in "U::7", which aborts the sync
                    // the same way a JSON error does.
                    beacon_query_stmt.bindLong(3, Long.valueOf(beacon_major));
                    beacon_query_stmt.bindLong(4, Long.valueOf(beacon_minor));
                    beacon_query_stmt.execute();

                    rulebeacon_query_stmt.clearBindings();
                    rulebeacon_query_stmt.bindLong(1, proximity_id);
                    // The link takes its rule id from the rule row written just above in the same
                    // loop pass.
                    rulebeacon_query_stmt.bindLong(2, rule.getId());
                    rulebeacon_query_stmt.bindLong(3, beacon_id);
                    rulebeacon_query_stmt.bindLong(4, proximity_val);
                    rulebeacon_query_stmt.execute();
                }
            }
            // The transaction is marked successful only after every rule and link has been
            // written; endTransaction in the finally block then commits.
            db.setTransactionSuccessful();
        } finally {
            // Ended and released on every path, so a failed sync leaves no transaction open.
            db.endTransaction();
            rule_query_stmt.close();
            beacon_query_stmt.close();
            rulebeacon_query_stmt.close();
        }
    }

    /**
     * Rebuilds every rule row, in cursor order, into a new list; an empty table gives an empty
     * list.
     */
    public ArrayList<MSRule> getAllRules() {

        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<MSRule> rules = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + MSRule.getTableName();
        Cursor c = db.rawQuery(selectQuery, null);
        // moveToFirst returns false for an empty result, so the do-while body never runs without a
        // row.
        if (c.moveToFirst()) {
            do {
                MSRule rule = new MSRule();
                rule.setId(c.getInt(c.getColumnIndex("_id")));
                rule.setName(c.getString(c.getColumnIndex("name")));
                rule.setOrganization(c.getInt(c.getColumnIndex("organization")));
                rule.setState(c.getString(c.getColumnIndex("state")));
                rule.setDwellTime(c.getInt(c.getColumnIndex("dwell_time")));
                rule.setEvent(c.getInt(c.getColumnIndex("event")));
                rule.setMeta(c.getString(c.getColumnIndex("meta")));
                rule.setActions(c.getString(c.getColumnIndex("actions")));
                rule.setCreated(c.getString(c.getColumnIndex("created")));
                rule.setUpdated(c.getString(c.getColumnIndex("updated")));
                rule.setRawJson(c.getString(c.getColumnIndex("raw_json")));
                rule.setBeacons(c.getString(c.getColumnIndex("beacons")));
                rule.setProximity(c.getString(c.getColumnIndex("beacon_proximity")));
                rule.setTags(c.getString(c.getColumnIndex("tags")));
                rule.setTaggedBeacons(c.getString(c.getColumnIndex("tagged_beacons")));
                rules.add(rule);
            }while(c.moveToNext());
        }
        c.close();
        return rules;
    }

    /**
     * Builds one rule from the row whose _id equals id; with no such row the rule stays empty.
     */
    public MSRule getRuleForId(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        MSRule rule;
        String selectQuery = "SELECT  * FROM " + MSRule.getTableName() + " WHERE "
                + "_id" + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        rule = new MSRule();
        // Only the first matching row is read into the rule.
        if (c != null && c.moveToFirst()) {
            rule.setId(c.getInt(c.getColumnIndex("_id")));
            rule.setName(c.getString(c.getColumnIndex("name")));
            rule.setOrganization(c.getInt(c.getColumnIndex("organization")));
            rule.setState(c.getString(c.getColumnIndex("state")));
            rule.setDwellTime(c.getInt(c.getColumnIndex("dwell_time")));
            rule.setEvent(c.getInt(c.getColumnIndex("event")));
            rule.setMeta(c.getString(c.getColumnIndex("meta")));
            rule.setActions(c.getString(c.getColumnIndex("actions")));
            rule.setCreated(c.getString(c.getColumnIndex("created")));
            rule.setUpdated(c.getString(c.getColumnIndex("updated")));
            rule.setRawJson(c.getString(c.getColumnIndex("raw_json")));
            rule.setBeacons(c.getString(c.getColumnIndex("beacons")));
            rule.setProximity(c.getString(c.getColumnIndex("beacon_proximity")));
            rule.setTags(c.getString(c.getColumnIndex("tags")));
            rule.setTaggedBeacons(c.getString(c.getColumnIndex("tagged_beacons")));
        }
        if (c != null) {
            c.close();
        }
        return rule;
    }

    /**
     * Returns the beacon_id of every join row for the rule, one entry per link row, or an empty
     * list if there are none.
     */
    public ArrayList<Integer> getBeaconsForRule(int ruleID) {

        ArrayList<Integer> beacons = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + MSRuleBeacon.getTableName()
                + " WHERE " + "rule_id" + " = " + ruleID;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                int beaconID = c.getInt(c.getColumnIndex("beacon_id"));
                beacons.add(beaconID);
            }while(c.moveToNext());
        }
        c.close();
        return beacons;
    }

    /**
     * Collects rule ids from the join table first and then from tagged_beacons, so the ids from
     * the join table come first in the list.
     */
    public ArrayList<Integer> getRulesForBeacon(int beaconID) {
        ArrayList<Integer> rules = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + MSRuleBeacon.getTableName()
                + " WHERE " + "beacon_id" + " = " + beaconID;
        Cursor c = db.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                int ruleID = c.getInt(c.getColumnIndex("rule_id"));
                rules.add(ruleID);
            }while(c.moveToNext());
        }
        c.close();
        // Rules can also reach a beacon through tagged_beacons, matched on a tagged beacon's
        // "id" in the stored JSON text, so beacon 5 does not match 15 or 50. The same rule id can
        // appear twice if it is linked both ways.
        selectQuery = "SELECT  * FROM " + MSRule.getTableName() + " WHERE "
                + "tagged_beacons LIKE ? OR tagged_beacons LIKE ?";
        // For beaconID 5, the patterns are %"id":5,% and %"id":5}%, so the stored JSON text must
        // have no space after the colon to match.
        c = db.rawQuery(selectQuery, new String[]{"%\"id\":" + beaconID + ",%", "%\"id\":" + beaconID + "}%"});
        if (c.moveToFirst()) {
            do {
                int ruleID = c.getInt(c.getColumnIndex("_id"));
                rules.add(ruleID);
            }while(c.moveToNext());
        }
        // The cursor is closed before returning, in the same way as the first query's cursor.
        c.close();
        return rules;
    }
}
