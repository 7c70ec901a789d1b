package com.zensadex.beaconstac.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crittercism.app.Crittercism;
import com.zensadex.beaconstac.R;
import com.zensadex.beaconstac.models.MSBeacon;
import com.zensadex.beaconstac.models.MSRule;
import com.zensadex.beaconstac.models.MSSQLiteOpenHelper;
import com.zensadex.beaconstac.utils.MSException;
import com.zensadex.beaconstac.utils.MSJsonObjectRequest;
import com.zensadex.beaconstac.utils.MSLogger;
import com.zensadex.beaconstac.utils.MSSharedPreference;
import com.zensadex.beaconstac.utils.MSVolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Public, app-facing methods
 */
public class Beaconstac {
    private Intent mBLEServiceIntent;
    private MSPlace place;
    private boolean isScreenOn;

    private static Beaconstac mInstance;
    private Context mContext;


    /**
     * Keeps the application context of the one it is given for the life of the singleton, so an
     * activity passed by the first caller is not held; getInstance only ever passes the first
     * caller's context here.
     */
    private Beaconstac(Context context) {
        mContext = context.getApplicationContext();

        // The crash reporter is only set up when the bugTrackingEnabled resource is true, so
        // builds can turn it off without code changes.
        if (mContext.getResources().getBoolean(R.bool.bugTrackingEnabled)) {
            Crittercism.initialize(mContext.getApplicationContext(),
                    mContext.getResources().getString(R.string.crittercism_app_id));
        }

        place = new MSPlace(mContext);
    }

    /**
     * Get the shared Beaconstac instance, creating it if needed
     *
     * @param context App context
     * @return Beaconstac instance
     */
    public static Beaconstac getInstance(Context context) {
        // Only the first call's context is used; the context argument of every later call is
        // ignored.
        if (mInstance == null) {
            mInstance = new Beaconstac(context);
        }
        return mInstance;
    }

    /**
     * @return Intent for the Bluetooth service, created on first use
     */
    private Intent getServiceIntent() {
        // Built once and reused, so stopRangingBeacons stops the same service component that
        // startRangingBeacons started.
        if (mBLEServiceIntent == null) {
            mBLEServiceIntent = new Intent(mContext.getApplicationContext(), MSBLEService.class);
        }
        return mBLEServiceIntent;
    }

    /**
     * Start the Bluetooth service only if BLE hardware support is available
     *
     * @throws MSException
     */
    public synchronized void startRangingBeacons() throws MSException {
        // The hardware check comes before the region check, so unsupported devices always get the
        // exception, even with no region set.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new MSException("BLE not supported on your device", new Throwable("BLENotSupportedException"));
        }
        String uuid = MSSharedPreference.getString(mContext, "filter_uuid", "");
        String identifier = MSSharedPreference.getString(mContext, "region_identifier", "");
        // Missing region params are only logged. Nothing is thrown and the service is not started,
        // so callers get no signal of failure.
        if (uuid.length() == 0 || identifier.length() == 0) {
            MSLogger.error("Please set the UUID and identifier using setRegionParams before starting to scan for beacons");
        } else {
            // startService runs off the calling thread, so this method returns before the service
            // has been asked to start.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    mContext.startService(getServiceIntent());
                }
            });
            executor.shutdown();
        }
    }

    /**
     * Stop the Bluetooth service if available
     *
     * @throws MSException
     */
    public synchronized void stopRangingBeacons() throws MSException {
        // Unlike start, stopping does not need region params, so ranging can always be stopped on
        // BLE-capable devices.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new MSException("BLE not supported on your device", new Throwable("BLENotSupportedException"));
        }
        mContext.stopService(getServiceIntent());
    }

    /**
     * Set the params of the region to monitor and range for your beacons
     *
     * @param beaconUUID UUID of the beacon used in the region
     * @param identifier Unique name of the region
     */
    public void setRegionParams(String beaconUUID, String identifier) {
        // Only the format is checked here. A null UUID makes fromString throw
        // NullPointerException, which is not caught.
        try {
            UUID.fromString(beaconUUID);
        } catch (IllegalArgumentException e) {
            MSLogger.error("Please provide the beacon UUID in the correct 16-byte format");
            return;
        }

        // Both inputs are checked before anything is written, so either both keys are stored or
        // neither is.
        if (identifier == null || identifier.length() == 0) {
            MSLogger.error("Identifier cannot be blank");
            return;
        }

        MSSharedPreference.put(mContext, "filter_uuid", beaconUUID);
        MSSharedPreference.put(mContext, "region_identifier", identifier);
    }

    /**
     * Set user facts with String values
     *
     * @param key  Key/name of the fact
     * @param fact Value of the fact
     */
    public void setUserFacts(String key, String fact) {
        // An empty or null key, or a null value, is dropped without any log.
        if (key != null && key.length() > 0 && fact != null) {
            MSSharedPreference.setFact(mContext, key, fact, true);
        }
    }

    /**
     * Set user facts with Integer values
     *
     * @param key  Key/name of the fact
     * @param fact Value of the fact
     */
    public void setUserFacts(String key, int fact) {
        if (key != null && key.length() > 0) {
            MSSharedPreference.setFact(mContext, key, fact, true);
        }
    }

    /**
     * Set user facts with Long values
     *
     * @param key  Key/name of the fact
     * @param fact Value of the fact
     */
    public void setUserFacts(String key, long fact) {
        if (key != null && key.length() > 0) {
            MSSharedPreference.setFact(mContext, key, fact, true);
        }
    }

    /**
     * Set user facts with Float values
     *
     * @param key  Key/name of the fact
     * @param fact Value of the fact
     */
    public void setUserFacts(String key, float fact) {
        if (key != null && key.length() > 0) {
            MSSharedPreference.setFact(mContext, key, fact, true);
        }
    }

    /**
     * Enable or disable geofences
     *
     * @param mode Enable or disable
     */
    public void enableGeofences(boolean mode) {
        // The flag is saved before monitoring starts or stops, so it is stored even if that call
        // fails.
        MSSharedPreference.put(mContext, "BSGeofencesEnabled", mode);
        if (mode) {
            place.startGeofenceMonitoring();
        } else {
            place.stopGeofenceMonitoring();
        }

    }

    /**
     * Get the developer API key
     *
     * @return API key
     */
    public String getDevToken() {
        // A stored token takes priority. An empty one falls back to the api_key resource, so
        // setDevToken("") restores the built-in key.
        String key = MSSharedPreference.getString(mContext, "developer_token", "");
        if (key == null || key.length() == 0) {
            key = mContext.getResources().getString(R.string.api_key);
        }
        return key;
    }

    /**
     * Set the developer API key
     *
     * @param devToken API key
     */
    public void setDevToken(String devToken) {
        MSSharedPreference.put(mContext, "developer_token", devToken);
    }

    /**
     * Get the ID of the organization to sync the beacons from
     *
     * @return Organization ID
     */
    public long getOrgId() {
        // Zero means "unset". setOrgId(0) therefore restores the organization_id resource value
        // rather than storing org 0.
        long orgId = MSSharedPreference.getLong(mContext, "organization_id", 0);
        if (orgId == 0) {
            orgId = mContext.getResources().getInteger(R.integer.organization_id);
        }
        return orgId;
    }

    /**
     * Set the ID of the organization to sync the beacons from
     *
     * @param orgId Organization ID
     */
    public void setOrgId(long orgId) {
        MSSharedPreference.put(mContext, "organization_id", orgId);
    }


    /**
     * Gets the active scan duration in ms.
     *
     * @return the active scan duration in ms
     */
    public int getActiveScanDuration() {
        // 5005 ms is returned until a value has been accepted by setActiveScanDuration.
        return MSSharedPreference.getInt(mContext, "scandurationactive", MSConstants.BLE_SCAN_DURATION_ACTIVE);
    }

    /**
     * Can be used to set the length of an active scan in milli seconds. The defult value is 5 seconds.
     *
     * @param active the new active scan duration in ms
     * @return true if the new value was accepted, false otherwise
     */
    public boolean setActiveScanDuration(int active) {
        // Accepts 20 to 30000 ms inclusive. Thanks to short-circuiting, an out-of-range value such
        // as 19 returns false and is never stored. The result is also false if the write itself
        // fails.
        return active >= MSConstants.BLE_SCAN_DURATION_MIN
                && active <= MSConstants.BLE_SCAN_DURATION_MAX
                && MSSharedPreference.put(mContext, "scandurationactive", active);
    }

    /**
     * Gets the passive scan duration in ms.
     *
     * @return the passive scan duration in ms
     */
    public int getPassiveScanDuration() {
        // 5005 ms is returned until a value has been accepted by setPassiveScanDuration.
        return MSSharedPreference.getInt(mContext, "scandurationpassive", MSConstants.BLE_SCAN_DURATION_PASSIVE);
    }

    /**
     * Can be used to set the length of a passive scan in milli seconds. The defult value is 5 seconds.
     *
     * @param passive the new passive scan duration in ms
     * @return true if the new value was accepted, false otherwise
     */
    public boolean setPassiveScanDuration(int passive) {
        // Same inclusive 20 to 30000 ms rule as the active duration. Rejected values leave the
        // stored one unchanged.
        return passive >= MSConstants.BLE_SCAN_DURATION_MIN
                && passive <= MSConstants.BLE_SCAN_DURATION_MAX
                && MSSharedPreference.put(mContext, "scandurationpassive", passive);
    }

    /**
     * Sync the rules from the server.
     */
    public void syncRules() {
        new MSRuleProcessor(mContext).syncWithServer(true);
    }

    /**
     * Fetch a rule from the local DB
     *
     * @param ruleID ID of the rule from the server
     * @return The required rule
     */
    public MSRule getRuleForID(int ruleID) {
        return MSSQLiteOpenHelper.getInstance(mContext.getApplicationContext()).getRuleForId(ruleID);
    }

    /**
     * Sync the places from the server.
     */
    public void syncPlaces() {
        // Uses a fresh MSPlace rather than the place field.
        new MSPlace(mContext).syncPlacesWithServer();
    }

    /**
     * Fetch all the places from the local DB
     *
     * @return ArrayList of all the places
     */
    public ArrayList<MSPlace> getAllPlaces() {
        return new MSPlace(mContext).getAllPlaces();
    }

    /**
     * Fetch rules for a beacon from the local db
     *
     * @param beaconID The beacon ID to fetch rules for
     * @return ArrayList of rule IDs for that beacon
     */
    public ArrayList<Integer> getRulesForBeacon(int beaconID) {
        return MSSQLiteOpenHelper.getInstance(mContext.getApplicationContext()).getRulesForBeacon(beaconID);
    }

    /**
     * Fetch beacons for rule from rule ID from the local db
     *
     * @param ruleID The rule ID to fetch beacons for
     * @return ArrayList of beacons for that rule
     */
    public ArrayList<Integer> getBeaconsForRule(int ruleID) {
        return MSSQLiteOpenHelper.getInstance(mContext.getApplicationContext()).getBeaconsForRule(ruleID);
    }


    /**
     * Set the beacon affinity by passing an enum constant
     *
     * @param affinity MSBeaconAffinity constant
     */
    public void setBeaconAffinity(MSBLEService.MSBeaconAffinity affinity) {
        // A null affinity throws NullPointerException when .value is read.
        MSSharedPreference.put(mContext, "msbeaconaffinity", affinity.value);
    }


    /**
     * Sync beacons from the server
     */
    public void syncBeacons() {
        // Goes through getOrgId, so the resource fallback applies when no org ID was set.
        String get_beacons_url = "https://api.vendor.example/api/1.0/beacons/?organization="
                + getOrgId();

        MSJsonObjectRequest req = new MSJsonObjectRequest(mContext, get_beacons_url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray objects = response.getJSONArray("results");
                            SharedPreferences prefs = mContext.getSharedPreferences("com.beaconstac.beacons", Context.MODE_PRIVATE);
                            // An empty result list leaves the previously stored beacons in place,
                            // and success is still broadcast.
                            if (objects.length() > 0) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("fetched", objects.toString());
                                editor.commit();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Intent i = new Intent();
                            i.setAction("com.zensadex.beaconstac.intent.action.BEACON_SYNC_FAILURE");
                            // setPackage limits the broadcast to receivers in this app.
                            i.setPackage(mContext.getPackageName());
                            mContext.sendBroadcast(i);
                            return;
                        }
                        Intent i = new Intent();
                        i.setAction("com.zensadex.beaconstac.intent.action.BEACON_SYNC_SUCCESS");
                        i.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(i);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Intent i = new Intent();
                        i.setAction("com.zensadex.beaconstac.intent.action.BEACON_SYNC_FAILURE");
                        i.setPackage(mContext.getPackageName());
                        mContext.sendBroadcast(i);
                    }
                }
        );

        // The request is queued and runs asynchronously. The outcome arrives only as a SUCCESS or
        // FAILURE broadcast.
        MSVolleySingleton.getInstance(mContext).addToRequestQueue(req);
    }

    /**
     * Fetch all synced beacons from local storage
     */
    public ArrayList<MSBeacon> getBeacons() {
        SharedPreferences prefs = mContext.getSharedPreferences("com.beaconstac.beacons", Context.MODE_PRIVATE);
        // "[]" makes a never-synced store yield an empty list instead of an error.
        String beaconString = prefs.getString("fetched", "[]");
        ArrayList<MSBeacon> beaconList = new ArrayList<>();
        // A JSONException on any entry ends the loop. Beacons parsed before it are still returned.
        try {
            JSONArray objects = new JSONArray(beaconString);
            if (objects.length() > 0) {
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject beaconObj = objects.getJSONObject(i);
                    MSBeacon b = new MSBeacon(UUID.fromString(beaconObj.getString("UUID")),
                            beaconObj.getInt("major"),
                            beaconObj.getInt("minor"));
                    b.setId(beaconObj.getInt("id"));
                    b.setName(beaconObj.getString("name"));
                    b.setPlaceId(beaconObj.getInt("place"));
                    beaconList.add(b);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return beaconList;
    }


    /**
     * Fetch a hash map of the assosicated places and beacons
     *
     * @return A hash map where the key is the beacon and the value is the place
     */
    public HashMap<MSBeacon, MSPlace> getBeaconPlaceMap() {
        HashMap<MSBeacon, MSPlace> result = new HashMap<>();

        ArrayList<MSBeacon> beacons = getBeacons();

        ArrayList<MSPlace> places = getAllPlaces();

        // A beacon whose place ID matches no place is left out of the map. If several places share
        // an ID, the last one matched wins.
        for (MSBeacon beacon : beacons) {
            int placeID = beacon.getPlaceId();
            for (MSPlace place : places) {
                if (place.getPlaceID() == placeID) {
                    result.put(beacon, place);
                }
            }
        }

        return result;
    }

    /**
     * Set whether power saving mode for detections and data transfers is enabled
     *
     * @param mode Boolean value
     */
    public void setIsPowerSaving(boolean mode) {
        MSSharedPreference.put(mContext, "powersaving", mode);
    }

    /**
     * @return Returns true if in power saving mode else false
     */
    public boolean isPowerSaving() {
        return MSSharedPreference.getBoolean(mContext, "powersaving", false);
    }

    /**
     * Set whether to enable auto management of bluetooth
     *
     * @param mode Boolean value for setting auto manage bluetooth
     */
    public void setIsAutoManageBluetooth(boolean mode) {
        MSSharedPreference.put(mContext, "autoManageBT", mode);
    }

    /**
     * @return Returns true if bluetooth management enabled else false
     */
    public boolean isAutoManageBluetooth() {
        return MSSharedPreference.getBoolean(mContext, "autoManageBT", false);
    }

    /**
     * Held only in memory on the singleton and not persisted, unlike the preference-backed
     * settings.
     */
    protected boolean isScreenOn() {
        return isScreenOn;
    }

    protected void setIsScreenOn(boolean isScreenOn) {
        this.isScreenOn = isScreenOn;
    }
}
