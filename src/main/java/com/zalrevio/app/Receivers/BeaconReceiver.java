/*
 * Handles beacon SDK callbacks by logging, sending analytics hits and, for custom rule actions,
 * raising notifications. Ranging and geofence events only produce analytics. triggeredRule parses
 * each custom action's JSON text and dispatches on its "type" field. Store entries and
 * treasure-hunt hits check the shared PlaceContextHandler singleton to skip repeat notifications,
 * then record the region in it. Entry notifications fetch the vendor's rewards over Volley and
 * show a reward-choice notification; they fall back to a plain vendor notification when no
 * unlocked reward exists or any step fails.
 */
package com.zalrevio.app.Receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalrevio.app.Activities.HomeScreens.HomeActivity;
import com.zalrevio.app.Activities.VendorScreens.VendorActivity;
import com.zalrevio.app.GenUtils;
import com.zalrevio.app.Handlers.Notifications.DirectCheckinNotification;
import com.zalrevio.app.Handlers.PlaceContextHandler;
import com.zalrevio.app.Handlers.TreasureHuntNotificationController;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.app.R;
import com.zalrevio.app.Utils.Router;
import com.crashlytics.android.Crashlytics;
import com.zensadex.beaconstac.core.BeaconstacReceiver;
import com.zensadex.beaconstac.core.MSPlace;
import com.zensadex.beaconstac.models.MSAction;
import com.zensadex.beaconstac.models.MSBeacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconReceiver extends BeaconstacReceiver {

    public final String TAG = "BEACONSTAC-RECEIVER";
    /**
     * Fixed id shared by every simple entry notification, so each new one replaces the one already
     * shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 10;

    @Override
    public void rangedBeacons(final Context context, ArrayList<MSBeacon> beaconList) {

        Log.d(TAG , "Ranged Beacons: " + beaconList.size());

        for (MSBeacon beacon : beaconList) {

            Log.d(TAG , "Ranged: " + beacon.getBeaconKey());

            // A separate builder per beacon, captured by the delayed runnable below, so each hit
            // still carries its own beacon key when the post fires.
            final Uri.Builder uriBuilder = GenUtils.getDefaultAnalyticsUriBuilder(context, "Beacon_Ranged");
            uriBuilder.appendQueryParameter("dimensions[beacon_id]", beacon.getBeaconKey());

            // The Handler binds to the calling thread's Looper; each beacon gets its own runnable,
            // which sends its analytics hit one second after ranging.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GenUtils.putAnalytics(context, TAG, uriBuilder.build().toString());
                }
            }, 1000);
        }
    }

    @Override
    public void campedOnBeacon(Context context, MSBeacon msBeacon) {

        Log.d(TAG, "Ranged Place: " + msBeacon.getBeaconKey());

        // set - a flag for the context of place. (whether in a place or not.)
        PlaceContextHandler pch = PlaceContextHandler.getInstance(context);
        // Camping records the beacon key in the shared handler, the same object the rule handling
        // below reads to decide on repeats.
        pch.campOnRegion(msBeacon.getBeaconKey());

    }

    @Override
    public void exitedBeacon(Context context, MSBeacon msBeacon) {

        Log.d(TAG , "Exited Place: " + msBeacon.getBeaconKey());

    }

    @Override
    public void triggeredRule(final Context context, String rule, ArrayList<MSAction> actions) {

        Log.d(TAG , "Triggered Rules: " + actions.get(0));
        for (MSAction action : actions) {
            // Only custom actions are handled; their message map carries a JSON string under
            // "text", and its "type" field selects the branch below.
            if (action.getType() == MSAction.MSActionType.MSActionTypeCustom) {
                HashMap<String, Object> message = action.getMessage();
                // The try sits inside the loop, so a malformed action is logged to Crashlytics and
                // the remaining actions are still processed.
                try {
                    JSONObject data = new JSONObject((String)message.get("text"));
                    Log.d(TAG, "Data in action: " + data.toString());

                    String type = (String)data.get("type");
                    if (type.equals("STORE_ENTRY")) {
                        // do the store entry action here.

                        // but before that, put some basic stuff.
                        final String vendor_id = (String)data.get("vendor_id");
                        final String beacon_id = (String)data.get("beacon_id");

                        // first check if we're already in a region or not.
                        PlaceContextHandler pch = PlaceContextHandler.getInstance(context);
                        // Deduplication is per vendor: once recordRegionEntry has stored this
                        // vendor, a repeat STORE_ENTRY for it shows nothing, while a different
                        // vendor does. The analytics hit below is sent either way.
                        if (!pch.isInRegion() || !pch.region.equals(vendor_id)) {
                            // currently not in region, hence process.
                            renderRichEntryMessage(context, data);
                        }

                        final Uri.Builder uriBuilder = GenUtils.getDefaultAnalyticsUriBuilder(context, "Beacon_Notification");
                        uriBuilder.appendQueryParameter("dimensions[beacon_id]", beacon_id);
                        uriBuilder.appendQueryParameter("dimensions[vendor_id]", vendor_id);
                        uriBuilder.appendQueryParameter("dimensions[version]", "v2");

                        GenUtils.putAnalytics(context, TAG, uriBuilder.build().toString());

                        // if sticky region, remember it.
                        recordRegionEntry(context, vendor_id, beacon_id);
                    } else if (type.equals("STORE_EXIT")) {
                        // exits are not acted upon; the fields are only read.
                        final String vendor_id = (String)data.get("vendor_id");
                        final String beacon_id = (String)data.get("beacon_id");

                    } else if (type.equals("TREASURE_HUNT")) {
                        Log.d(TAG, "Processing Treasure hunt beacon.");

                        final String vendor_id = (String)data.get("vendor_id");
                        final String beacon_id = (String)data.get("beacon_id");

                        // first check if we're already in a region or not.
                        PlaceContextHandler pch = PlaceContextHandler.getInstance(context);
                        // Unlike store entry, this compares beacon ids, so two beacons of the same
                        // vendor each reach the controller once.
                        if (!pch.isInRegion() || !pch.region_bcn.equals(beacon_id)) {
                            // currently not in region, hence process.
                            Log.d(TAG, "First time.. processing.");

                            // No rules implemented as of now.
                            // send to the Treasure hunt notification Controller.
                            TreasureHuntNotificationController.checkBeacon(context , data);
                        }

                        // Recording the beacon here is what makes a repeat of the same beacon skip
                        // the controller next time.
                        recordRegionEntry(context, vendor_id, beacon_id);

                    } else {
                        Log.d(TAG, "Unrecognized action type: " + type);
                    }

                } catch (JSONException e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }
    }

    private void resetRegion(Context context) {
        PlaceContextHandler pch = PlaceContextHandler.getInstance(context);
        pch.resetState();
    }

    /**
     * Clears the region only when it still belongs to vendor_id, so an exit for another vendor
     * leaves the current region intact; unlike entry, the cleared state is persisted.
     */
    private void recordRegionExit(Context context, String vendor_id, String beacon_id) {
        PlaceContextHandler pch = PlaceContextHandler.getInstance(context);

        if (pch.isInRegion() && pch.region.equals(vendor_id)) {
            pch.region = "";
            pch.region_bcn = "";
            pch.cRegion = PlaceContextHandler.NONE;
            pch.region_exit_time = null;

            pch.saveState();
        }

    }

    /**
     * Overwrites whatever region was held before; the next STORE_ENTRY or TREASURE_HUNT check
     * reads these fields to decide whether to notify.
     */
    private void recordRegionEntry(Context context, String vendor_id, String beacon_id) {
        PlaceContextHandler pch = PlaceContextHandler.getInstance(context);
        pch.region = vendor_id;
        pch.region_bcn = beacon_id;
        pch.cRegion = PlaceContextHandler.IN_REGION;
        pch.campOnRegion(beacon_id); // quietly camp on region.

        // don't save state for entry. Save it for exits only.
    }

    /**
     * Throws JSONException if any of message, title, action or vendor_id is missing, before
     * anything is shown; every caller catches it.
     */
    private void renderSimpleMessage(Context context, JSONObject data) throws JSONException {

        Log.d(TAG, "Putting Simple Message.");

        // forward it to the vendor screen.
        String text = (String)data.get("message");
        String title = (String)data.get("title");
        String actionText = (String) data.get("action"); // action.

        String vendor_id = (String)data.get("vendor_id"); //vendorId.

        Intent actionIntent = new Intent(context, VendorActivity.class);
        actionIntent.putExtra("vendor_id", vendor_id);
        actionIntent.putExtra("from_periodic_scan", true);

        // The back stack is HomeActivity's parents and then VendorActivity, so Back from the
        // vendor screen goes to the home screen. Request code 1000 with FLAG_UPDATE_CURRENT reuses
        // one PendingIntent and overwrites its vendor_id extra each time.
        PendingIntent pendingIntent =
                TaskStackBuilder.create(context)
                        .addParentStack(HomeActivity.class)
                        .addNextIntent(actionIntent)
                        .getPendingIntent(
                                1000,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);
        // The same pending intent serves both a tap on the notification and its accept action
        // button.
        mBuilder.setContentTitle(title)
                .setTicker(title + " - " + text)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .addAction(R.drawable.ic_action_accept, actionText, pendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNotif = mBuilder.build();
        mNotificationManager.notify(NOTIFICATION_ID, mNotif);

        //analytics
        Uri.Builder uriBuilder = GenUtils.getDefaultAnalyticsUriBuilder(context, "Beacon_Notification");
        uriBuilder.appendQueryParameter("dimensions[vendor_id]", vendor_id);
        // rich_text false marks hits from this plain path; the reward-choice notification path
        // sends no hit from this class.
        uriBuilder.appendQueryParameter("dimensions[rich_text]", "false");
        String url = uriBuilder.build().toString();

        GenUtils.putAnalytics(context, TAG, url);

    }



    /**
     * Always returns false; the visible result arrives later from the Volley callbacks. Each
     * failure, whether a missing vendor_id, a malformed response or a network error, ends in
     * renderSimpleMessage with the original action data.
     */
    private boolean renderRichEntryMessage(final Context context, final JSONObject raw) {
        try {
            final String vendor_id = raw.getString("vendor_id");
            // make a fetch of the rewards data.

            final String url = Router.VendorScreen.getRewardsData(vendor_id);
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        String name = jsonObject.getString("name");
                        JSONArray rewards_array = jsonObject.getJSONArray("rewards");
                        ArrayList<RewardsObject> rewards = RewardsObject.decodeFromServer(rewards_array);

                        LinkedList<RewardsObject> active = new LinkedList<>();
                        for (RewardsObject rew: rewards) {
                            // Locked rewards are never offered.
                            if (rew.unlocked == false) { continue; }
                            else {
                                // make sure that vendor id is set correctly.
                                rew.vendorId = vendor_id;
                                // push adds at the head, so active holds unlocked rewards in
                                // reverse server order: with unlocked A, B, C the list is C, B, A,
                                // and the notification offers C and B.
                                active.push(rew);
                            }
                        }

                        // With no unlocked reward the plain vendor notification is shown; with
                        // exactly one, the second offer slot is null.
                        if (active.isEmpty()) {
                            // do a stock renderSimpleMessage
                            renderSimpleMessage(context, raw);
                        } else {
                            // play this game with all the active options.
                            new DirectCheckinNotification(context, active.get(0),
                                    active.size() > 1 ? active.get(1) : null,
                                    "Welcome to " + name, "Pick an Offer").push();
                        }
                    } catch (JSONException e) {
                        Crashlytics.logException(e);

                        try {
                            renderSimpleMessage(context, raw);
                        } catch (JSONException e1) {
                            Crashlytics.logException(e1);
                            e1.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    try {
                        renderSimpleMessage(context, raw);
                    } catch (JSONException e) {
                        Crashlytics.logException(e);

                        e.printStackTrace();
                    }
                }
            });

            // The request runs on the application-wide queue; its callbacks arrive later, after
            // triggeredRule has already recorded the region.
            MainApplication.getInstance().getRequestQueue().add(request);

        } catch (JSONException e) {
            Crashlytics.logException(e);

            try {
                renderSimpleMessage(context, raw);
            } catch (JSONException e1) {
                Crashlytics.logException(e1);

                e1.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void enteredRegion(Context context, String region) {
        Log.d(TAG, "Region entered: " + region);
    }

    @Override
    public void exitedRegion(Context context, String region) {
        Log.d(TAG, "Region exited: " + region);
    }

    @Override
    public void enteredGeofence(Context context, ArrayList<MSPlace> places) {
        // Only the first place in the list is logged and reported, here and in the exit callback.
        Log.d(TAG, "Entered Geofence: " + places.get(0).getAddress());

        // send an analytics.
        Uri.Builder builder = GenUtils
                .getDefaultAnalyticsUriBuilder(context, "Geofence_Entry");
        // Appending "" turns the place id into a string for the query parameter.
        builder.appendQueryParameter("dimensions[geofence_id]", places.get(0).getPlaceID() + "");
        String url = builder.build().toString();
        GenUtils.putAnalytics(context, TAG, url);

    }

    @Override
    public void exitedGeofence(Context context, ArrayList<MSPlace> places) {
        Log.d(TAG, "Exited Geofence: " + places.get(0).getAddress());
        // send an analytics.
        Uri.Builder builder = GenUtils
                .getDefaultAnalyticsUriBuilder(context, "Geofence_Exit");
        builder.appendQueryParameter("dimensions[geofence_id]", places.get(0).getPlaceID() + "");
        String url = builder.build().toString();
        GenUtils.putAnalytics(context, TAG, url);
    }
}
