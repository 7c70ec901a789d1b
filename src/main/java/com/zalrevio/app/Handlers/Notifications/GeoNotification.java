/*
 * Vendor notification that is shown only when the device is currently within radius metres of a
 * given point. push asks LocationHandler for a location and measures the distance with
 * Location.distanceBetween. When it is in range, push takes the normal VendorNotification path
 * through pushWithoutRadiusCheck; with no location it only logs. Clicks are tagged type
 * geonotification.
 */
package com.zalrevio.app.Handlers.Notifications;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.zalrevio.app.Handlers.LocationHandler;

import java.util.HashMap;

public class GeoNotification extends VendorNotification {

    public double latitude;
    public double longitude;
    public double radius;

    /**
     * Coordinates and radius arrive as strings, and a non-numeric value makes Double.parseDouble
     * throw NumberFormatException here.
     */
    public GeoNotification(Context context, String title, String message, String latitude, String longitude, String radius, String vendor_id) {
        super(context, title, message, vendor_id);
        this.latitude = Double.parseDouble(latitude);
        this.longitude = Double.parseDouble(longitude);
        this.radius = Double.parseDouble(radius);
        builder.setContentTitle(title);
        builder.setContentText(message);
    }

    public void pushWithoutRadiusCheck() {
        super.push();
    }

    @Override
    public void push() {
        // check for location
        Log.d("GEONOTIFICATION", "Trying to push geonotification.");
        LocationHandler locHandler = new LocationHandler(context);
        Location loc = locHandler.getLocation();
        if(loc == null) {
            Log.e("GEONOTIFICATION", "Location not available");
        } else {
            // get distance
            float[] dist = new float[1];
            Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), latitude, longitude, dist);
            Log.d("GEONOTIFICATION", "Got distance: " + dist[0]);
            // The comparison is strict: with radius 150, a distance of 149.9 m is pushed but
            // exactly 150 m is not.
            if(dist[0] < radius) {
                Log.d("GEONOTIFICATION", "Within radius, pushing..");
                // within radius, push notification
                pushWithoutRadiusCheck();
            }

        }

    }

    /**
     * Replaces the vendor map, so these clicks carry no vendor_id.
     */
    @Override
    protected HashMap<String, String> getAnalyticsData() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "geonotification");
        return map;
    }
}
