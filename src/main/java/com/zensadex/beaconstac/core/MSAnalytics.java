package com.zensadex.beaconstac.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.zensadex.beaconstac.R;
import com.zensadex.beaconstac.models.MSEvent;
import com.zensadex.beaconstac.provider.MSContentProvider;
import com.zensadex.beaconstac.utils.MSJsonObjectRequest;
import com.zensadex.beaconstac.utils.MSReachability;
import com.zensadex.beaconstac.utils.MSSharedPreference;
import com.zensadex.beaconstac.utils.MSVolleySingleton;
import com.zensadex.beaconstac.utils.SerializableInterface;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records analytics events into the local provider, groups them under headers that carry device
 * and location data, and posts each header with its events on a timer, deleting the events it
 * sent, and the header once it has none left, when the server answers.
 */
public class MSAnalytics implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final int MAX_EVENTS_ATTACHED_TO_HEADER = 10;
    private static final Object lock = new Object();

    private Context mContext;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private Location mCurrentLocation;

    public static final String TAG = MSAnalytics.class.getSimpleName();

    /**
     * The order matters: the location object exists before any header can be written, and the
     * location request is built before connect() because onConnected() passes it to
     * requestLocationUpdates(). The constructor also starts the posting timer at once.
     */
    public MSAnalytics(Context context) {
        mContext = context;
        initializeLocationObject();
        requestLocationEnabling();
        buildGoogleApiClient();
        createLocationRequest();
        mGoogleApiClient.connect();
        postAnalyticsToServer();
    }

    private void initializeLocationObject() {
        // Initiating mCurrentLocation with 0 for all fields
        mCurrentLocation = new Location("network");
        // Until the first fix arrives, headers and session checks use latitude 0, longitude 0 and
        // accuracy 0 rather than a null location.
        mCurrentLocation.setLatitude(0);
        mCurrentLocation.setLongitude(0);
        mCurrentLocation.setAccuracy(0);
    }

    private void requestLocationEnabling() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both providers off, construction still goes on; the exception is caught straight
        // away, so the only effect is a printed stack trace.
        if (!network_enabled && !gps_enabled) {
            // notify user
            try {
                throw new RuntimeException("Enable location services for accurate data");
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a GoogleApiClient.
     * Uses the addApi() method to request the LocationServices API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * The interval is 30000 ms with a fastest interval of 5000 ms, so this client can take fixes
     * at most every 5 s when other requests cause them.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        // Keep this interval higher to save battery
        mLocationRequest.setInterval(30000);
        // Fastest update interval to use the location if the location provider sends updates
        // for other modules
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    // Use this to log events
    public void logEvent(String eventType, HashMap<String, String> eventDictionary) {
        // The static lock makes the header count, the optional header insert and the event insert
        // one step across all instances, so two events can't both see 9 events and push a header
        // past 10. Any exception is printed and the event is dropped.
        synchronized (lock) {
            try {
                insertEventInDB(eventType, eventDictionary, getHeaderForLatestEvent());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the id of the header a new event goes into. A new header is made when there is none,
     * when the latest already holds MAX_EVENTS_ATTACHED_TO_HEADER (10) events, or when it is an
     * hour old or more.
     */
    private long getHeaderForLatestEvent() {
        // Find out the latest header
        // No headers or no events in the latest header - create a header with events and return it
        // Events in the header are less than the max allowed for a header - add to the header and return
        // Events more than the max allowed for a header - create a new header with the events and return
        // It is assumed that the frequency of creation of these headers is less and therefore has
        // less impact on performance

        Cursor cursor = getLatestHeader();
        int events_in_cursor = 0;
        long latest_header_id = -1;
        boolean header_old = true;
        if (cursor != null && (cursor.getCount() > 0)) {
            // A max of 0 or less counts as no header, so latest_header_id stays -1.
            if (cursor.moveToFirst() && (cursor.getLong(cursor.getColumnIndex("max")) > 0)) {
                latest_header_id = cursor.getLong(cursor.getColumnIndex("max"));
                Cursor events_cursor = eventsInHeader(latest_header_id);
                events_in_cursor = events_cursor.getCount();
                header_old = checkIfHeaderIsOld(cursor.getLong(cursor.getColumnIndex("created")));
                events_cursor.close();
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // header_old starts true, so when no valid header was read a new one is always created.
        if ((latest_header_id == -1) || (events_in_cursor >= MAX_EVENTS_ATTACHED_TO_HEADER) || header_old) {
            // Create a new header for your event
            insertHeaderInDB();
            Cursor header_cursor = getLatestHeader();
            header_cursor.moveToFirst();
            latest_header_id = header_cursor.getLong(header_cursor.getColumnIndex("max"));
            header_cursor.close();
        }
        return latest_header_id;
    }

    // The last session is reused if the last event was recent and close by
    // Distance is in meters
    private String getSessionId() {
        // Every call rewrites the stored session id, time and location, so each event restarts the
        // 15-minute window from its own time.
        String session_id;

        if (MSSharedPreference.getString(mContext, MSConstants.LAST_SESSION_KEY, "").equals("")) {
            // First event
            session_id = UUID.randomUUID().toString();
        } else {
            UUID last_uuid = UUID.fromString(MSSharedPreference.getString(mContext, MSConstants.LAST_SESSION_KEY, ""));
            long date = MSSharedPreference.getLong(mContext, MSConstants.LAST_EVENT_TIME_KEY, 0);
            float lat = MSSharedPreference.getFloat(mContext, MSConstants.LAST_EVENT_LOCATION_LAT_KEY, 0);
            float lon = MSSharedPreference.getFloat(mContext, MSConstants.LAST_EVENT_LOCATION_LONG_KEY, 0);
            // 999 is below ANALYTICS_SESSION_DISTANCE (1000), so with no current location, or only
            // the placeholder of initializeLocationObject (which has no fix time), only the time
            // check can start a new session.
            float results[] = {999};
            Location last_loc = new Location("");
            last_loc.setLatitude(lat);
            last_loc.setLongitude(lon);

            if (mCurrentLocation != null && mCurrentLocation.getTime() > 0) {
                results[0] = mCurrentLocation.distanceTo(last_loc);
            }

            // Example: with ANALYTICS_SESSION_DURATION = 900, a gap over 900000 ms or a move over
            // 1000 m gives a new UUID.
            if (((System.currentTimeMillis() - date) > MSConstants.ANALYTICS_SESSION_DURATION * 1000) ||
                    results[0] > MSConstants.ANALYTICS_SESSION_DISTANCE) {
                session_id = UUID.randomUUID().toString();
            } else {
                session_id = last_uuid.toString();
            }
        }
        MSSharedPreference.put(mContext, MSConstants.LAST_SESSION_KEY, session_id);
        MSSharedPreference.put(mContext, MSConstants.LAST_EVENT_TIME_KEY, System.currentTimeMillis());
        if (mCurrentLocation != null && mCurrentLocation.getTime() > 0) {
            MSSharedPreference.put(mContext, MSConstants.LAST_EVENT_LOCATION_LAT_KEY,
                    (float) mCurrentLocation.getLatitude());
            MSSharedPreference.put(mContext, MSConstants.LAST_EVENT_LOCATION_LONG_KEY,
                    (float) mCurrentLocation.getLongitude());
        }
        return session_id;
    }

    /**
     * ONE_HOUR is 3600000 ms, which fits in an int. A header exactly one hour old already counts
     * as old.
     */
    private boolean checkIfHeaderIsOld(long header_creation_time) {
        // One hour in milliseconds
        int ONE_HOUR = 1000 * 60 * 60;
        Date date = new Date();
        return ((date.getTime() - header_creation_time) >= ONE_HOUR);
    }

    // Helper methods
    private Cursor getLatestHeader() {
        Uri.Builder builder = MSContentProvider.getContentUri(
                mContext.getApplicationContext().getResources().getString(R.string.provider)).buildUpon();
        builder.appendEncodedPath("maxheader/");
        return mContext.getApplicationContext().getContentResolver()
                .query(builder.build(), null, null, null, null, null);
    }

    /**
     * Returns every event row whose headerId matches, which is the count checked against the
     * per-header limit.
     */
    private Cursor eventsInHeader(long headerId) {
        Uri.Builder builder = MSContentProvider.getContentUri(
                mContext.getApplicationContext().getResources().getString(R.string.provider)).buildUpon();
        builder.appendEncodedPath("event/");
        return mContext.getApplicationContext().getContentResolver()
                .query(builder.build(), null, "headerId=?", new String[]{"" + headerId}, null);

    }

    private Cursor getHeaders() {
        Uri.Builder builder = MSContentProvider.getContentUri(
                mContext.getApplicationContext().getResources().getString(R.string.provider)).buildUpon();
        builder.appendEncodedPath("header/");
        return mContext.getApplicationContext().getContentResolver().query(builder.build(), null, null, null, null);
    }

    /**
     * Takes beaconKey and regionIdentifier out of the caller's map and stores them as their own
     * columns, so the caller's map loses those keys. A missing key is stored as an empty string.
     */
    private void insertEventInDB(String event_type, HashMap<String, String> event_info_dictionary, long header_id) {
        Uri.Builder builder = MSContentProvider.getContentUri(
                mContext.getApplicationContext().getResources().getString(R.string.provider)).buildUpon();
        builder.appendEncodedPath("event/");
        ContentValues event_values = new ContentValues();

        event_values.put("eventType", event_type);

        // Add beacon as a separate column
        String beacon = "";
        if (event_info_dictionary.get("beaconKey") != null) {
            beacon = event_info_dictionary.get("beaconKey");
            event_info_dictionary.remove("beaconKey");
        }
        event_values.put("beaconKey", beacon);

        // Add region info as a separate column
        String region_info = "";
        if (event_info_dictionary.get("regionIdentifier") != null) {
            region_info = event_info_dictionary.get("regionIdentifier");
            event_info_dictionary.remove("regionIdentifier");
        }
        event_values.put("regionInfo", region_info);

        // Called inside the lock, so session reads and writes for consecutive events happen in
        // order.
        String sessionId = getSessionId();
        event_values.put("sessionId", sessionId);

        // Time in seconds
        event_values.put("time", new Date().getTime() / 1000.0);
        byte[] event_values_dictionary = SerializableInterface.serialize(event_info_dictionary);
        // use the blob column below to insert bytes into the database.
        event_values.put("eventInfo", event_values_dictionary);
        event_values.put("headerId", header_id);
        mContext.getApplicationContext().getContentResolver().insert(builder.build(), event_values);
    }

    /**
     * Takes a snapshot of location, device, network and organization at creation time. Later
     * events in the same header share these values even if the device moves.
     */
    private void insertHeaderInDB() {
        Uri.Builder builder = MSContentProvider.getContentUri(
                mContext.getApplicationContext().getResources().getString(R.string.provider)).buildUpon();
        builder.appendEncodedPath("header/");
        ContentValues header_values = new ContentValues();
        if (mCurrentLocation != null) {
            header_values.put("locAccuracy", mCurrentLocation.getAccuracy());
            // Setting user location as the latitude and longitude.
            header_values.put("latitude", mCurrentLocation.getLatitude());
            header_values.put("longitude", mCurrentLocation.getLongitude());
        } else {
            header_values.put("locAccuracy", 0);
            // Setting user location as the latitude and longitude.
            header_values.put("latitude", 0);
            header_values.put("longitude", 0);
        }
        int floor = -100;
        header_values.put("floor", floor);
        header_values.put("deviceInfo", getDeviceName());
        header_values.put("qos", MSReachability.getNetworkInfo(mContext));
        header_values.put("sdk", "1.0");
        header_values.put("userId", "unknown");
        header_values.put("vendorId", getDeviceID());
        header_values.put("osVersion", Build.VERSION.SDK_INT);
        header_values.put("organization",
                Beaconstac.getInstance(mContext.getApplicationContext()).getOrgId());
        // Update version number when event logs are modified
        header_values.put("eventLogVersion", MSConstants.EVENT_LOG_VERSION);
        header_values.put("platform", "android");
        header_values.put("created", new Date().getTime());
        // Create a new local header
        mContext.getApplicationContext().getContentResolver().insert(builder.build(), header_values);
    }

    /**
     * Deletes the header's first sent events, the ones its packet carried, and then the header
     * row by _id once no event is left in it. Events logged into the header while its packet was
     * on its way stay for the next post. Called only from a successful post response.
     */
    private void purgeEvents(long header_id, int sent) {
        Uri.Builder builder = MSContentProvider.getContentUri(
                mContext.getApplicationContext().getResources().getString(R.string.provider)).buildUpon();
        builder.appendEncodedPath("event/");
        mContext.getApplicationContext().getContentResolver().delete(builder.build(),
                "_id IN (SELECT _id FROM " + MSEvent.getTableName() + " WHERE headerId=? ORDER BY _id LIMIT ?)",
                new String[]{"" + header_id, "" + sent});
        builder = MSContentProvider.getContentUri(
                mContext.getApplicationContext().getResources().getString(R.string.provider)).buildUpon();
        builder.appendEncodedPath("header/");
        mContext.getApplicationContext().getContentResolver().delete(builder.build(),
                "_id=? AND NOT EXISTS (SELECT _id FROM " + MSEvent.getTableName() + " WHERE headerId=?)",
                new String[]{"" + header_id, "" + header_id});
    }

    private String getDeviceID() {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Avoids repeating the maker when the model already starts with it. Example: "Maker" and
     * "Maker Z" give "Maker Z", while "Maker" and "Z" give "Maker Z". The match is case-sensitive.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * Builds one POST body from the header at the cursor's current row plus all its events. It
     * returns null only when the events query returns null. A header with no events still yields a
     * packet with an empty events array.
     */
    private JSONObject getAnalyticsPacket(Cursor header_cursor) {
        Cursor events_cursor = eventsInHeader(
                header_cursor.getLong(header_cursor.getColumnIndex("_id")));

        if (events_cursor == null) {
            return null;
        }
        events_cursor.moveToFirst();
        JSONArray events_array = new JSONArray();
        JSONObject analytics_json = new JSONObject();

        try {
            while (!events_cursor.isAfterLast()) {
                JSONObject temp_json = new JSONObject();
                temp_json.put("eventType", events_cursor.getString(events_cursor.getColumnIndex("eventType")));
                temp_json.put("beaconKey", events_cursor.getString(events_cursor.getColumnIndex("beaconKey")));
                temp_json.put("regionInfo", events_cursor.getString(events_cursor.getColumnIndex("regionInfo")));
                temp_json.put("time", events_cursor.getLong(events_cursor.getColumnIndex("time")));
                temp_json.put("sessionId", events_cursor.getString(events_cursor.getColumnIndex("sessionId")));
                Map<String, String> event_dictionary = SerializableInterface.deserialize(
                        events_cursor.getBlob(events_cursor.getColumnIndex("eventInfo")));

                JSONObject temp = new JSONObject();
                // A null or empty event dictionary still sends an empty eventInfo object.
                if (event_dictionary != null && event_dictionary.size() > 0) {
                    for (Map.Entry<String, String> entry : event_dictionary.entrySet()) {
                        temp.put(entry.getKey(), entry.getValue());
                    }
                }
                temp_json.put("eventInfo", temp);
                events_array.put(temp_json);
                events_cursor.moveToNext();
            }

            // Location values are read with getDouble as getInt truncates double values
            analytics_json.put("events", events_array);
            analytics_json.put("locationAccuracy", header_cursor.getDouble(
                    header_cursor.getColumnIndex("locAccuracy")));
            analytics_json.put("lat", header_cursor.getDouble(
                    header_cursor.getColumnIndex("latitude")));
            analytics_json.put("long", header_cursor.getDouble(
                    header_cursor.getColumnIndex("longitude")));
            analytics_json.put("floor", header_cursor.getInt(header_cursor.getColumnIndex("floor")));
            analytics_json.put("osVersion", header_cursor.getInt(
                    header_cursor.getColumnIndex("osVersion")));
            analytics_json.put("organization", header_cursor.getInt(
                    header_cursor.getColumnIndex("organization")));
            analytics_json.put("eventLogVersion", header_cursor.getInt(
                    header_cursor.getColumnIndex("eventLogVersion")));
            // The JSON keys differ from the column names (deviceInfo to devicemodel, vendorId to
            // vendorid, latitude to lat), so both sides must be changed together.
            analytics_json.put("devicemodel", header_cursor.getString(
                    header_cursor.getColumnIndex("deviceInfo")));
            analytics_json.put("qos", header_cursor.getString(header_cursor.getColumnIndex("qos")));
            analytics_json.put("sdk", header_cursor.getString(header_cursor.getColumnIndex("sdk")));
            analytics_json.put("userId", header_cursor.getString(header_cursor.getColumnIndex("userId")));
            analytics_json.put("vendorid", header_cursor.getString(header_cursor.getColumnIndex("vendorId")));
            analytics_json.put("platform", header_cursor.getString(header_cursor.getColumnIndex("platform")));

        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned and posted.
            e.printStackTrace();
        }
        events_cursor.close();
        return analytics_json;
    }

    /**
     * The Timer thread only posts work to the Handler, so the database reads and request building
     * run on the Looper thread that built this object. Constructing it on a thread without a
     * Looper makes new Handler() throw.
     */
    private void postAnalyticsToServer() {
        // Post the event to server and then delete
        // Every X seconds, fetch data and post to server. If post is successful, delete from DB
        final Handler handler = new Handler();
        Timer timer = new Timer();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // The header cursor is closed on every way out of the pass.
                        try (Cursor header_cursor = getHeaders()) {

                            if (header_cursor == null) {
                                //Some issue with the cursor
                            } else {
                                // $(getCount()) returns the number of rows in the cursor
                                if (header_cursor.getCount() > 0) {
                                    // Move to the first header
                                    header_cursor.moveToFirst();
                                    // Create the request and execute it for each header

                                    while (!header_cursor.isAfterLast()) {
                                        JSONObject analytics_packet = getAnalyticsPacket(header_cursor);
                                        // Do not send the request if the events could not be read
                                        if (analytics_packet == null) {
                                            // A null packet stops the pass for all remaining
                                            // headers until the next tick.
                                            return;
                                        }

                                        Beaconstac beaconstac = Beaconstac.getInstance(mContext.getApplicationContext());
                                        int org_id = (int) beaconstac.getOrgId();
                                        String url_string = MSConstants.API_EVENT_LOGGER_URL
                                                + "?organization=" + org_id;

                                        // Create a copy of final for using it in a thread.
                                        final long headerId = header_cursor.getLong(header_cursor.getColumnIndex("_id"));
                                        final int sent = analytics_packet.getJSONArray("events").length();
                                        // A header's sent events are deleted only when a response
                                        // arrives. On error they stay in the database and are sent
                                        // again on the next tick.
                                        MSJsonObjectRequest jsonObjReq = new MSJsonObjectRequest(mContext, Request.Method.POST,
                                                url_string, analytics_packet,
                                                new Response.Listener<JSONObject>() {
                                                    @Override
                                                    public void onResponse(JSONObject response) {
                                                        Log.d(TAG, response.toString());
                                                        purgeEvents(headerId, sent);
                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                VolleyLog.d(TAG, "Error: " + error.getMessage());
                                            }
                                        });
                                        // Add the request to the RequestQueue.
                                        MSVolleySingleton.getInstance(mContext).addToRequestQueue(jsonObjReq);
                                        header_cursor.moveToNext();
                                    }

                                    header_cursor.close();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        // The resource value is in seconds. Example: 60 becomes 60000 ms, and the first run starts
        // with no delay.
        long postingInterval = mContext.getResources().getInteger(R.integer.analyticsPostInterval);
        // milliseconds
        postingInterval = postingInterval * 1000;
        timer.schedule(doAsynchronousTask, 0, postingInterval);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // getLastLocation can return null, which replaces the zero location; the null checks on
        // mCurrentLocation elsewhere cover this.
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        startLocationUpdates();
    }

    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.v("Connection failed", connectionResult.getErrorCode() + "");

    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix replaces the location used for later session checks and new headers. Existing
        // headers keep their stored values.
        mCurrentLocation = location;
    }
}
