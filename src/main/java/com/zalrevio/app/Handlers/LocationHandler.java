package com.zalrevio.app.Handlers;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device location as the location providers last knew it, without waiting for a new fix.
 */
public class LocationHandler {

    private final LocationManager locationManager;

    public LocationHandler(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known location of all providers, or null when none has one (or the
     * location permission is missing).
     */
    public Location getLocation() {
        Location best = null;
        try {
            for (String provider : locationManager.getProviders(false)) {
                Location loc = locationManager.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) {
                    best = loc;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }
}
