/*
 * Reacts to a beacon sighting in a treasure hunt by reading the vendor and beacon ids from the
 * given JSON and fetching that vendor's rewards over Volley. For each unlocked treasure hunt clue
 * tied to the sighted beacon, it pushes a vendor notification pointing to the next clue. The work
 * finishes asynchronously in the response callback, and errors are logged to Crashlytics rather
 * than thrown.
 */
package com.zalrevio.app.Handlers;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalrevio.app.Handlers.Notifications.VendorNotification;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.app.Utils.Router;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreasureHuntNotificationController {
    private static final String TAG = "TH-NOTIF-CONTROLLER";

    public static void checkBeacon(final Context context, JSONObject dataObject) {
        String vendor_id = null, beacon_id = null;
        try {
            Log.d(TAG, "Working..");
            vendor_id = dataObject.getString("vendor_id");
            beacon_id = dataObject.getString("beacon_id");
            // Final copies so the response listener can capture them.
            final String bcn_id = beacon_id;
            final String v_id = vendor_id;
            String url = Router.VendorScreen.getRewardsData(vendor_id);
            // Issued as a GET with an empty JSON body object.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        Log.d(TAG, "Got response");
                        JSONArray rewards_obj = response.getJSONArray("rewards");
                        ArrayList<RewardsObject> rewards = RewardsObject.decodeFromServer(rewards_obj);

                        for (RewardsObject reward : rewards) {
                            Log.d(TAG, reward.unlocked + " " + reward.type + " " + reward.beacon_id);
                            // A reward must be unlocked, of type treasureHuntClue and bound to
                            // this beacon; several matches push several notifications.
                            if (reward.unlocked && reward.type.equals("treasureHuntClue")
                                    && reward.beacon_id.equals(bcn_id)) {
                                VendorNotification vn = new VendorNotification(context,
                                        "You've solved: " + reward.caption,
                                        "Click here for your next Clue!",
                                        v_id);
                                vn.push();
                            }
                        }
                    } catch (JSONException ex) {
                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Crashlytics.logException(error);
                    error.printStackTrace();
                }
            });


            // The request goes onto the application's shared queue; a missing vendor_id or
            // beacon_id throws before this line, so nothing is sent.
            MainApplication.getInstance().getRequestQueue().add(request);
        } catch (JSONException ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }
}
