package com.zensadex.beaconstac.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zensadex.beaconstac.models.MSAction;
import com.zensadex.beaconstac.models.MSBeacon;
import com.zensadex.beaconstac.utils.MSLogger;
import com.zensadex.beaconstac.utils.MSSharedPreference;

import java.util.ArrayList;

/**
 * Broadcast receiver class for handling all possible beaconstac broadcasts
 */
public abstract class BeaconstacReceiver extends BroadcastReceiver {
    /**
     * Handle the broadcasts and return values back to the user
     *
     * @param context Context
     * @param intent  Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a String calls equals on it, so an intent with a null action throws
        // NullPointerException.
        switch (intent.getAction()) {
            /**
             * Received when any of the beacons belonging to the same uuid as that of the one set through {@link Beaconstac#setRegionParams(String, String)} is found
             */
            case "com.zensadex.beaconstac.intent.action.RANGED_BEACON": {
                // Only the first beacon's UUID is checked; if it matches, the whole list is passed
                // on. An empty list throws IndexOutOfBoundsException at get(0).
                ArrayList<MSBeacon> beaconList =
                        intent.getExtras().getParcelableArrayList("beacons");
                if (isMyBeacon(context, beaconList.get(0))) {
                    rangedBeacons(context, beaconList);
                }
            }
            break;
            /**
             * Received when the user camps onto one of the same beacon uuid that they have set through {@link Beaconstac#setRegionParams(String, String)}
             */
            case "com.zensadex.beaconstac.intent.action.CAMPED_BEACON": {
                MSBeacon beacon =
                        (MSBeacon) intent.getExtras().get("beacon");
                if (isMyBeacon(context, beacon)) {
                    campedOnBeacon(context, beacon);
                }
            }
            break;
            /**
             * Received when the user exits the beacon that they were camping on ( Must've camped on at least one of the set beacons before
             */
            case "com.zensadex.beaconstac.intent.action.EXITED_BEACON": {
                MSBeacon beacon =
                        (MSBeacon) intent.getExtras().get("beacon");
                if (isMyBeacon(context, beacon)) {
                    exitedBeacon(context, beacon);
                }
            }
            break;
            /**
             * Received when a rule is triggered
             */
            case "com.zensadex.beaconstac.intent.action.TRIGGERED_RULE": {

                // Rule triggers are not filtered by UUID or region, unlike the beacon and region
                // actions.
                Bundle bundle = intent.getExtras();
                String ruleName = bundle.getString("ruleName");
                ArrayList<MSAction> actions = bundle.getParcelableArrayList("actions");

                triggeredRule(context, ruleName, actions);
            }
            break;

            /**
             * Received when user enters a region with the same identifier as the one set using {@link Beaconstac#setRegionParams(String, String)}
             */
            case "com.zensadex.beaconstac.intent.action.ENTERED_REGION": {
                String region = intent.getExtras().getString("region");
                if (isMyRegion(context, region)) {
                    enteredRegion(context, region);
                }
            }
            break;

            /**
             * Received when user exits a region with the same identifier as the one set using {@link Beaconstac#setRegionParams(String, String)}
             */
            case "com.zensadex.beaconstac.intent.action.EXITED_REGION": {
                String region = intent.getExtras().getString("region");
                if (isMyRegion(context, region)) {
                    exitedRegion(context, region);
                }
            }
            break;

            /**
             * Received when user enters any of the known geofences
             */
            case "com.zensadex.beaconstac.intent.action.ENTERED_GEOFENCE": {
                // Geofence broadcasts are delivered without any UUID or region filtering.
                ArrayList<MSPlace> places = intent.getExtras().getParcelableArrayList("places");
                enteredGeofence(context, places);
            }
            break;

            /**
             * Received when user exits any of the known geofences
             */
            case "com.zensadex.beaconstac.intent.action.EXITED_GEOFENCE": {
                ArrayList<MSPlace> places = intent.getExtras().getParcelableArrayList("places");
                exitedGeofence(context, places);
            }
            break;

            // Unknown actions are only logged, so subclasses receive no callback for them.
            default: {
                MSLogger.debug(BeaconstacReceiver.class.getName(), "Unrecognized action received");
            }
        }
    }

    /**
     * Matches the stored filter UUID ignoring case. While no UUID is stored, nothing matches and
     * all beacon callbacks are suppressed.
     */
    private boolean isMyBeacon(Context mContext, MSBeacon rangedBeacon) {
        String uuid = MSSharedPreference.getString(mContext,
                "filter_uuid", "");
        if (uuid.length() > 0 && uuid.equalsIgnoreCase(rangedBeacon.getBeaconUUID().toString())) {
            return true;
        }
        return false;
    }

    /**
     * Case-insensitive match against the stored region identifier. A null region or an empty
     * stored identifier never matches.
     */
    private boolean isMyRegion(Context mContext, String region) {
        String region_id = MSSharedPreference.getString(mContext,
                "region_identifier", "");
        if (region_id.length() > 0 && region_id.equalsIgnoreCase(region)) {
            return true;
        }
        return false;
    }

    /**
     * Callbacks are invoked from onReceive, only after the filters above have passed where they
     * apply.
     */
    public abstract void rangedBeacons(Context context, ArrayList<MSBeacon> beaconList);

    public abstract void campedOnBeacon(Context context, MSBeacon beacon);

    public abstract void exitedBeacon(Context context, MSBeacon beacon);

    public abstract void triggeredRule(Context context, String rule, ArrayList<MSAction> actions);

    public abstract void enteredGeofence(Context context, ArrayList<MSPlace> places);

    public abstract void exitedGeofence(Context context, ArrayList<MSPlace> places);

    public abstract void enteredRegion(Context context, String region);

    public abstract void exitedRegion(Context context, String region);
}
