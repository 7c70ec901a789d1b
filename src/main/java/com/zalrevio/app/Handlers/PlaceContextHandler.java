/*
 * Keeps the user's current beacon region and geofence in memory and mirrors them into the location
 * JSON held by SharedPrefs. The single instance loads saved state when it is created. isInRegion
 * expires the region lazily once its exit time has passed, and campOnRegion pushes that time
 * forward while the same beacon keeps being seen. Each change is written back through saveState,
 * which persists the whole field set together.
 */
package com.zalrevio.app.Handlers;

import android.content.Context;

import com.zalrevio.app.Storage.SharedPrefs;
import com.zalrevio.app.Utils.Logg;
import com.crashlytics.android.Crashlytics;

import java.util.Date;

import org.json.JSONException;

public class PlaceContextHandler {
    /**
     * Milliseconds added to the current time whenever the region is camped on.
     */
    public static final long REGION_EXIT_DELAY = 300000; //5 mins
    public static final int IN_REGION = 1;
    public static final int IN_GEOFENCE = 1;
    public static final int NONE = 0;
    private static PlaceContextHandler instance;

    public String region;
    public String geofence;
    public String region_bcn;

    /**
     * These flags are compared against NONE; IN_REGION and IN_GEOFENCE share the value 1.
     */
    public int cRegion = 0;
    public int cGeofence = 0;
    public Date region_exit_time;

    public Context context;

    private PlaceContextHandler(Context context) {
        region = "";
        region_bcn = "";
        geofence = "";
        cRegion = NONE;
        cGeofence = NONE;
        this.context = context;
        loadState();
    }

    public boolean isInRegion() {
        Logg.d("PCH", "Checking in region: " + cRegion + " DATE:" + region_exit_time);
        if(cRegion == NONE) {
            return false;
        }
        // If the expiry time is not set, its considered as infinty
        if(region_exit_time == null) {
            return true;
        }

        // AND NOT Branch! Condition for not in region!
        final Date curr_time = new Date();
        // An exit time equal to now counts as expired, so the region fields are cleared and
        // persisted and a restart does not restore the stale region.
        if(!curr_time.before(region_exit_time)) {
            region = ""; region_exit_time = null; region_bcn = "";
            cRegion = NONE;

            saveState();

            return false;
        }

        return true;
    }

    public static PlaceContextHandler getInstance(Context context) {
        if(instance == null) {
            instance = new PlaceContextHandler(context);
        }

        return instance;
    }

    public void campOnRegion(String key) {
        // Only the beacon that defined the current region extends it; for example, camping at time
        // t sets the exit time to t + 300000 ms, five minutes on.
        if(isInRegion() && region_bcn.equals(key)) {
            Logg.d("PCH", "Successfully Camped on Region.");
            // Push the region's exit time REGION_EXIT_DELAY past now
            region_exit_time = new Date(new Date().getTime() + PlaceContextHandler.REGION_EXIT_DELAY);

            saveState();
        }
    }

    public void saveState() {
        SharedPrefs pref = SharedPrefs.getInstance(context);

        try {
            pref.locationData.put("region", region);
            // A null exit time removes the key, which loadState reads back as null, meaning the
            // region never expires.
            if(region_exit_time != null)
                pref.locationData.put("region_exit_time", region_exit_time.getTime());
            else
                pref.locationData.remove("region_exit_time");
            pref.locationData.put("region_beacon", region_bcn);
            pref.locationData.put("geofence", geofence);
            pref.locationData.put("region_exists", cRegion);
            pref.locationData.put("geofence_exists", cGeofence);

            pref.saveLocationData();
        } catch (JSONException ex) {
            Crashlytics.logException(ex);
            throw new InvalidStateException();
        }
    }

    public void resetState() {
        region = "";
        region_bcn = "";
        geofence = "";
        cRegion = NONE;
        cGeofence = NONE;
        region_exit_time = null;
        saveState();
    }

    public void loadState() {
        SharedPrefs pref = SharedPrefs.getInstance(context);

        // No "region" key means saveState has never written this data, so the defaults set in the
        // constructor stay.
        if (!pref.locationData.has("region")) {
            Logg.d("PCH", "First time state. Skip load.");
        } else {
            try {
                region = (String) pref.locationData.get("region");
                geofence = (String) pref.locationData.get("geofence");

                cRegion = (Integer) pref.locationData.get("region_exists");
                cGeofence = (Integer) pref.locationData.get("geofence_exists");
                region_bcn = (String) pref.locationData.get("region_beacon");

                if(pref.locationData.has("region_exit_time")) {
                    region_exit_time = new Date((Long) pref.locationData.get("region_exit_time"));
                } else {
                    region_exit_time = null;
                }

                Logg.d("PCH", "Loaded: " + pref.locationData.toString());
            } catch (JSONException ex) {
                // Overwrites the stored data with cleared fields before rethrowing, so the same
                // bad data is not read again.
                resetState();
                ex.printStackTrace();
                Crashlytics.logException(ex);
                throw new InvalidStateException();
            }
        }
    }

    public class InvalidStateException extends IllegalArgumentException {}
}
