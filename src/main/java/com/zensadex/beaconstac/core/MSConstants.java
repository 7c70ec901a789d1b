package com.zensadex.beaconstac.core;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared keys, endpoints, timings and event names for the SDK.
 */
public class MSConstants {
    // Important properties
    public static final String DEVELOPER_TOKEN = "developer_token";
    public static final String ORGANIZATION_ID = "organization_id";

    // API urls
    public static final String API_BASE_URL = "https://analytics.example/api/";
    /**
     * Endpoints build on one another. Example: API_EVENT_LOGGER_URL is API_BASE_URL +
     * "1.0/eventlogger/", and MSAnalytics adds "?organization=<id>" to it.
     */
    public static final String API_VERSION_URL = API_BASE_URL + "1.0/";
    public static final String API_BEACON_URL = API_VERSION_URL + "beacons/";
    public static final String API_PLACE_URL = API_VERSION_URL + "places/";
    public static final String API_RULE_URL = API_VERSION_URL + "rules/";
    public static final String API_EVENT_LOGGER_URL = API_VERSION_URL + "eventlogger/";

    /* Auto enabling and disabling of Bluetooth feature:
     * The properties below are used to automatically enable and disable Bluetooth */

    // This property is used to check whether auto manage Bluetooth is turned on/off
    public static final String AUTO_MANAGE_BT_KEY = "autoManageBT";
    // This property is used to handle every time bluetooth is enabled/disabled programatically
    // This ensures that the BT is disabled only if we programatically enabled it
    public static final String AUTO_ENABLED_BT_KEY = "autoEnabledBT";
    // This interval decides how often we enable and disable Bluetooth in milliseconds
    public static final int AUTO_DISABLE_BT_DURATION = 100000;
    // For how long should we enable Bluetooth in milliseconds
    public static final int AUTO_ENABLE_BT_DURATION = 10000;

    /*
     * For power saving feature, below are the properties used */

    // Last enabled or disabled property
    public static final String POWER_SAVING_KEY = "powersaving";
    // The factor which determines how often we should scan Bluetooth
    public static final int BLE_SCAN_PASSIVE_FACTOR = 10;
    public static final int BLE_SCAN_ACTIVE_FACTOR = 1;
    // Default scan duration for active and passive mode
    public static final String BLE_SCAN_DURATION_PASSIVE_KEY = "scandurationpassive";
    /**
     * Both defaults of 5005 lie inside the BLE_SCAN_DURATION_MIN to BLE_SCAN_DURATION_MAX range of
     * 20 to 30000.
     */
    public static final int BLE_SCAN_DURATION_PASSIVE = 5005;
    public static final String BLE_SCAN_DURATION_ACTIVE_KEY = "scandurationactive";
    public static final int BLE_SCAN_DURATION_ACTIVE = 5005;
    // Minimum and Maximum scan duration
    public static final int BLE_SCAN_DURATION_MIN = 20;
    public static final int BLE_SCAN_DURATION_MAX = 30000;

    // SharedPreferences key for beacon affinity
    public static final String BEACON_AFFINITY_KEY = "msbeaconaffinity";

    /* Constants used for caching and clearing of beacons */

    // For how long should we cache a beacon in the activeBeacons array in milliseconds
    public static final int BEACON_CACHE_DURATION = 10000;
    // SharedPreferences constants to keep track of fetched beacons from server
    public static final String PREFS_FETCHED_BEACONS = "fetched";
    /**
     * Same value as PREFS_FETCHED_RULES; only the KEY constants differ.
     */
    public static final String PREFS_KEY_BEACONS = "com.beaconstac.beacons";
    // SharedPreferences constants to keep track of fetched rules from server
    public static final String PREFS_FETCHED_RULES = "fetched";
    public static final String PREFS_KEY_RULES = "com.beaconstac.rules";
    // SharedPreferences constants to keep track of last synced rule from server
    public static final String PREFS_LAST_SYNCED_RULES = "synced";

    /* Below are all the broadcast constants of Beaconstac */
    public static final String INTENT_PREFIX = "com.zensadex.beaconstac.intent.action.";
    // Range triggered
    public static final String BEACONSTAC_INTENT_RANGED_BEACON = INTENT_PREFIX + "RANGED_BEACON";
    /**
     * Each intent action is INTENT_PREFIX plus the same name used by the matching EVENT_ constant
     * below, so renaming one side breaks the pairing.
     */
    public static final String BEACONSTAC_INTENT_CAMPED_BEACON = INTENT_PREFIX + "CAMPED_BEACON";
    public static final String BEACONSTAC_INTENT_EXITED_BEACON = INTENT_PREFIX + "EXITED_BEACON";
    // Geofence triggered
    public static final String BEACONSTAC_INTENT_ENTERED_GEOFENCE = INTENT_PREFIX + "ENTERED_GEOFENCE";
    public static final String BEACONSTAC_INTENT_EXITED_GEOFENCE = INTENT_PREFIX + "EXITED_GEOFENCE";
    // Region triggered
    public static final String BEACONSTAC_INTENT_ENTERED_REGION = INTENT_PREFIX + "ENTERED_REGION";
    public static final String BEACONSTAC_INTENT_EXITED_REGION = INTENT_PREFIX + "EXITED_REGION";
    // Sync constants
    public static final String BEACONSTAC_INTENT_BEACON_SYNC_SUCCESS = INTENT_PREFIX + "BEACON_SYNC_SUCCESS";
    public static final String BEACONSTAC_INTENT_BEACON_SYNC_FAILURE = INTENT_PREFIX + "BEACON_SYNC_FAILURE";
    public static final String BEACONSTAC_INTENT_PLACE_SYNC_SUCCESS = INTENT_PREFIX + "PLACE_SYNC_SUCCESS";
    public static final String BEACONSTAC_INTENT_PLACE_SYNC_FAILURE = INTENT_PREFIX + "PLACE_SYNC_FAILURE";
    public static final String BEACONSTAC_INTENT_RULE_SYNC_SUCCESS = INTENT_PREFIX + "RULE_SYNC_SUCCESS";
    public static final String BEACONSTAC_INTENT_RULE_SYNC_FAILURE = INTENT_PREFIX + "RULE_SYNC_FAILURE";
    // Rule triggered broadcast
    public static final String BEACONSTAC_INTENT_RULE_TRIGGERED = INTENT_PREFIX + "TRIGGERED_RULE";
    // Delay between consecutive broadcasts
    public static final int MIN_BROADCAST_DELAY = 1000;
    // Time remaining to check if region is exited
    public static final long RANGING_WAIT_DURATION = 1L * 60L * 1000L; // 1 minute
    // GeoFence properties
    // Used to start Geofence activity
    public static final String GEOFENCES_ENABLED_KEY = "BSGeofencesEnabled";
    // Used to store beacons in geofence to keep track when a beacon is entered or exited
    public static final String GEO_FENCE_ENTERED = "GEO_FENCE_ENTERED_BEACONS";


    // At what RSSI are we considering this entry a ENTER or CAMPED
    public static final int RSSI_ENTRY_THRESHOLD = -75;
    // At what RSSI are we considering this entry a EXITED
    public static final int RSSI_EXIT_THRESHOLD = -90;

    // The proximity UUID used to determine if a region is entered or exited
    public static final String BEACON_UUID = "filter_uuid";
    public static final String REGION_IDENTIFIER = "region_identifier";

    // Enable debugging toast messages
    public static final boolean IS_DEBUG = false;

    // For how long we want to use an old session since the last event in seconds i.e. 15 minutes
    public static final int ANALYTICS_SESSION_DURATION = 60 * 15;
    // How far from the last event we want to use an old session in meters i.e 1 kilometer
    public static final int ANALYTICS_SESSION_DISTANCE = 1000;

    // Date Format
    public static final SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    // API Post date format, in UTC as its literal Z says
    public static final SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.ENGLISH);
    static {
        apiDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Written by MSAnalytics.getSessionId() on every logged event. Latitude and longitude are
     * stored as floats.
     */
    public static final String LAST_SESSION_KEY = "BSLastEventSessionId";
    public static final String LAST_EVENT_TIME_KEY = "BSLastEventTime";
    public static final String LAST_EVENT_LOCATION_LAT_KEY = "BSLastEventLatitude";
    public static final String LAST_EVENT_LOCATION_LONG_KEY = "BSLastEventLongitude";


    // Event logging types
    public static final String EVENT_RANGED_BEACON = "RANGED_BEACON";
    public static final String EVENT_CAMPED_BEACON = "CAMPED_BEACON";
    public static final String EVENT_EXITED_BEACON = "EXITED_BEACON";
    public static final String EVENT_ENTERED_GEOFENCE = "ENTERED_GEOFENCE";
    public static final String EVENT_EXITED_GEOFENCE = "EXITED_GEOFENCE";
    public static final String EVENT_ENTERED_REGION = "ENTERED_REGION";
    public static final String EVENT_EXITED_REGION = "EXITED_REGION";
    private static final String EVENT_BEACON_SUCCESS = "BEACON_SYNC_SUCCESS";
    private static final String EVENT_BEACON_FAILURE = "BEACON_SYNC_FAILURE";
    private static final String EVENT_PLACE_SUCCESS = "PLACE_SYNC_SUCCESS";
    private static final String EVENT_PLACE_FAILURE = "PLACE_SYNC_FAILURE";
    private static final String EVENT_RULE_SUCCESS = "RULE_SYNC_SUCCESS";
    private static final String EVENT_RULE_FAILURE = "RULE_SYNC_FAILURE";
    public static final String EVENT_TRIGGERED_RULE = "TRIGGERED_RULE";
    // Event logging version. Please update this whenever you make any changes in the event logs
    public static final double EVENT_LOG_VERSION = 1.1;
}
