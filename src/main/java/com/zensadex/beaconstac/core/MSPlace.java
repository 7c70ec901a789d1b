package com.zensadex.beaconstac.core;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zensadex.beaconstac.models.MSSQLiteOpenHelper;
import com.zensadex.beaconstac.utils.MSJsonObjectRequest;
import com.zensadex.beaconstac.utils.MSLogger;
import com.zensadex.beaconstac.utils.MSSharedPreference;
import com.zensadex.beaconstac.utils.MSVolleySingleton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place of the organization: a point with a radius that makes its geofence. An instance built
 * with a context also syncs the places from the server into the local DB and monitors the
 * geofences with the platform's location updates. It can be passed through a Parcel.
 */
public class MSPlace implements Parcelable {
    private Context mContext;
    private LocationListener mLocationListener;

    private int placeID;
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private double radius;

    /**
     * These are variables relevant for SQLite Database management.
     */

    private static final String tableName = "place";
    /**
     * all_columns and column_types are parallel, so index i of one describes index i of the other
     * and both must keep the same length.
     */
    private static final String[] all_columns = new String[]{"_id", "name", "address", "latitude", "longitude", "radius"};
    private static final String[] column_types = new String[]{"INTEGER PRIMARY KEY", "TEXT", "TEXT", "REAL NOT NULL", "REAL NOT NULL", "REAL NOT NULL"};

    /**
     * Builds the column list only, without CREATE TABLE or parentheses: "_id INTEGER PRIMARY KEY,
     * name TEXT, address TEXT, latitude REAL NOT NULL, …".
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

    public static String getTableName() {
        return tableName;
    }

    /**
     * Does not touch Beaconstac, because Beaconstac builds one of these in its own constructor.
     */
    public MSPlace(Context context) {
        mContext = context;
    }

    public int getPlaceID() {
        return placeID;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Sync the places of the organization from the server into the local DB. The outcome arrives
     * only as a PLACE_SYNC_SUCCESS or PLACE_SYNC_FAILURE broadcast.
     */
    public void syncPlacesWithServer() {
        String get_places_url = MSConstants.API_PLACE_URL + "?organization="
                + Beaconstac.getInstance(mContext).getOrgId();

        MSJsonObjectRequest req = new MSJsonObjectRequest(mContext, get_places_url,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            storePlaces(response.getJSONArray("results"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sendPlaceBroadcast(MSConstants.BEACONSTAC_INTENT_PLACE_SYNC_FAILURE, null);
                            return;
                        }
                        sendPlaceBroadcast(MSConstants.BEACONSTAC_INTENT_PLACE_SYNC_SUCCESS, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MSLogger.error("Error fetching Places: " + error.toString());
                        sendPlaceBroadcast(MSConstants.BEACONSTAC_INTENT_PLACE_SYNC_FAILURE, null);
                    }
                }
        );

        MSVolleySingleton.getInstance(mContext).addToRequestQueue(req);
    }

    /**
     * Upserts every place of the list in one transaction, so a malformed entry stores none of
     * them. Places missing from the list are kept, as beacons are when a sync returns none.
     */
    private void storePlaces(JSONArray objects) throws JSONException {
        SQLiteDatabase db = MSSQLiteOpenHelper.getInstance(mContext).getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < objects.length(); i++) {
                JSONObject placeObj = objects.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("_id", placeObj.getInt("id"));
                values.put("name", placeObj.optString("name", ""));
                values.put("address", placeObj.optString("address", ""));
                values.put("latitude", placeObj.getDouble("latitude"));
                values.put("longitude", placeObj.getDouble("longitude"));
                values.put("radius", placeObj.getDouble("radius"));
                db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fetch all the places from the local DB
     *
     * @return ArrayList of all the places, empty before the first sync
     */
    public ArrayList<MSPlace> getAllPlaces() {
        ArrayList<MSPlace> places = new ArrayList<>();
        SQLiteDatabase db = MSSQLiteOpenHelper.getInstance(mContext).getReadableDatabase();
        Cursor c = db.query(tableName, all_columns, null, null, null, null, "_id");
        while (c.moveToNext()) {
            MSPlace place = new MSPlace(mContext);
            place.placeID = c.getInt(c.getColumnIndex("_id"));
            place.name = c.getString(c.getColumnIndex("name"));
            place.address = c.getString(c.getColumnIndex("address"));
            place.latitude = c.getDouble(c.getColumnIndex("latitude"));
            place.longitude = c.getDouble(c.getColumnIndex("longitude"));
            place.radius = c.getDouble(c.getColumnIndex("radius"));
            places.add(place);
        }
        c.close();
        return places;
    }

    /**
     * Listens to the GPS and network location updates and checks every fix against the radius of
     * each stored place. Does nothing while geofences are disabled or when already monitoring.
     */
    public void startGeofenceMonitoring() {
        if (!MSSharedPreference.getBoolean(mContext, MSConstants.GEOFENCES_ENABLED_KEY, false)
                || mLocationListener != null) {
            return;
        }
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                checkGeofences(location);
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
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.getAllProviders().contains(provider)) {
                    lm.requestLocationUpdates(provider, 30000, 10, mLocationListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            MSLogger.error("Location permission is needed to monitor geofences");
            lm.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    /**
     * Stops the location updates. The entered places are kept, so a later start reports only the
     * changes since.
     */
    public void stopGeofenceMonitoring() {
        if (mLocationListener == null) {
            return;
        }
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(mLocationListener);
        mLocationListener = null;
    }

    /**
     * A place is inside when the fix lies within its radius. Places that turn inside are sent in
     * one ENTERED_GEOFENCE broadcast, places that turn outside in one EXITED_GEOFENCE broadcast.
     * The ids of the places inside are kept under GEO_FENCE_ENTERED as a JSON array.
     */
    private void checkGeofences(Location location) {
        if (!MSSharedPreference.getBoolean(mContext, MSConstants.GEOFENCES_ENABLED_KEY, false)) {
            return;
        }
        Set<Integer> entered = new HashSet<>();
        try {
            JSONArray stored = new JSONArray(MSSharedPreference.getString(mContext, MSConstants.GEO_FENCE_ENTERED, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                entered.add(stored.getInt(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<MSPlace> enteredPlaces = new ArrayList<>();
        ArrayList<MSPlace> exitedPlaces = new ArrayList<>();
        JSONArray inside = new JSONArray();
        float[] distance = new float[1];
        for (MSPlace place : getAllPlaces()) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    place.latitude, place.longitude, distance);
            boolean isInside = distance[0] <= place.radius;
            if (isInside) {
                inside.put(place.placeID);
                if (!entered.contains(place.placeID)) {
                    enteredPlaces.add(place);
                }
            } else if (entered.contains(place.placeID)) {
                exitedPlaces.add(place);
            }
        }
        MSSharedPreference.put(mContext, MSConstants.GEO_FENCE_ENTERED, inside.toString());

        if (enteredPlaces.size() > 0) {
            sendPlaceBroadcast(MSConstants.BEACONSTAC_INTENT_ENTERED_GEOFENCE, enteredPlaces);
        }
        if (exitedPlaces.size() > 0) {
            sendPlaceBroadcast(MSConstants.BEACONSTAC_INTENT_EXITED_GEOFENCE, exitedPlaces);
        }
    }

    /**
     * setPackage limits the broadcast to receivers in this app.
     */
    private void sendPlaceBroadcast(String action, ArrayList<MSPlace> places) {
        Intent i = new Intent();
        i.setAction(action);
        if (places != null) {
            i.putParcelableArrayListExtra("places", places);
        }
        i.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(i);
    }

    // PARCELABLE IMPLEMENTATION

    public static final Parcelable.Creator<MSPlace> CREATOR = new Parcelable.Creator<MSPlace>() {
        public MSPlace createFromParcel(Parcel p) {
            return new MSPlace(p);
        }

        public MSPlace[] newArray(int size) {
            return new MSPlace[size];
        }
    };

    /**
     * Reads in writeToParcel order. The context is not parcelled, so an unparcelled place only
     * carries its data.
     */
    public MSPlace(Parcel p) {
        placeID = p.readInt();
        name = p.readString();
        address = p.readString();
        latitude = p.readDouble();
        longitude = p.readDouble();
        radius = p.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(placeID);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(radius);
    }
}
