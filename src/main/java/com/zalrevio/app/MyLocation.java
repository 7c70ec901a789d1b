package com.zalrevio.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zalrevio.app.Handlers.LocationHandler;
import com.zalrevio.app.Utils.Logg;

/**
 * Gets one location fix for a caller. It listens to the GPS and network providers and hands the
 * first fix to the LocationResult on the main thread. If none comes within FIX_TIMEOUT, the
 * newest last known location is handed over instead; with none known, the result is not called.
 */
public class MyLocation {

    private static final String TAG = "MY-LOCATION";
    public static final long FIX_TIMEOUT = 20000;

    private LocationManager locationManager;
    private LocationResult locationResult;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean done;

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }

    /**
     * Returns false when no provider is enabled; the last known location is then handed over at
     * once, if there is one.
     */
    public boolean getLocation(Context context, LocationResult result) {
        locationResult = result;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final LocationHandler lastKnown = new LocationHandler(context);

        boolean listening = false;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
                    listening = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Logg.e(TAG, "No updates from " + provider + ": " + e);
            }
        }

        if (!listening) {
            deliverLastKnown(lastKnown);
            return false;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                deliverLastKnown(lastKnown);
            }
        }, FIX_TIMEOUT);
        return true;
    }

    private void deliverLastKnown(LocationHandler lastKnown) {
        Location location = lastKnown.getLocation();
        if (location == null) {
            Logg.e(TAG, "No location available.");
            stop();
        } else {
            deliver(location);
        }
    }

    private void deliver(Location location) {
        if (done) {
            return;
        }
        stop();
        locationResult.gotLocation(location);
    }

    private void stop() {
        done = true;
        handler.removeCallbacksAndMessages(null);
        locationManager.removeUpdates(listener);
    }
}
