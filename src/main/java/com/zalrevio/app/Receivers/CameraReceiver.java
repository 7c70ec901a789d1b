/*
 * Reacts to a photo broadcast by offering a Facebook check-in reward, but only while the user is
 * inside a beacon region. onReceive reads the shared PlaceContextHandler. renderSocialPostMessage
 * sends a Photo_Taken analytics hit, fetches the vendor's rewards over Volley and pushes a
 * DirectCheckinNotification for one unlocked facebookCheckin reward.
 */
package com.zalrevio.app.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalrevio.app.GenUtils;
import com.zalrevio.app.Handlers.Notifications.DirectCheckinNotification;
import com.zalrevio.app.Handlers.PlaceContextHandler;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.app.Utils.Logg;
import com.zalrevio.app.Utils.Router;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraReceiver extends BroadcastReceiver {
    public static final String TAG = "CAMERA-RECEIVER";
    @Override
    public void onReceive(Context context, Intent intent) {
        Logg.d(TAG, "Photo detected.");

        // read the PlaceContextHandler
        PlaceContextHandler pch = PlaceContextHandler.getInstance(context);
        // Outside a region nothing happens, not even analytics.
        if (pch.isInRegion()) {
            Logg.d(TAG, "Within range of a beacon. Posting Social message");
            // post the social message for the current region.
            renderSocialPostMessage(context, pch.region);
        }
    }

    private void renderSocialPostMessage(final Context context, final String region) {
        // Send analytics.
        Uri.Builder builder = GenUtils.getDefaultAnalyticsUriBuilder(context,"Photo_Taken");
        PlaceContextHandler pch = PlaceContextHandler.getInstance(context);
        builder.appendQueryParameter("dimensions[region]", pch.region);
        GenUtils.putAnalytics(context, TAG, builder.build().toString());

        // The vendor id is read from the handler's region field, which the beacon receiver sets to
        // the vendor id on store entry.
        final String vendor_id = pch.region;

        String url = Router.VendorScreen.getRewardsData(vendor_id);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    // The name field must be present; without it the whole response goes to the
                    // catch and no notification appears.
                    jsonObject.getString("name");
                    JSONArray rewards_array = jsonObject.getJSONArray("rewards");
                    ArrayList<RewardsObject> rewards = RewardsObject.decodeFromServer(rewards_array);

                    LinkedList<RewardsObject> active = new LinkedList<RewardsObject>();
                    for (RewardsObject rew : rewards) {
                        // Each reward's raw string must parse and contain a params object; one
                        // failing reward aborts the loop, so no notification appears even if other
                        // rewards qualify.
                        new JSONObject(rew.rawString).getJSONObject("params");
                        if (rew.unlocked == true) {
                            if (rew.type.equals("facebookCheckin")) {
                                rew.vendorId = vendor_id;
                                // push prepends, so get(0) below is the last qualifying reward in
                                // server order.
                                active.push(rew);
                            }
                        }
                    }

                    if (active.isEmpty()) {
                        Logg.d(TAG, "No facebook reward available.");
                        // do nothing.
                    } else {
                        new DirectCheckinNotification(context, active.get(0), null,
                                "Share your photo! ",
                                "Get an instant offer.").push();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network failure is only printed; unlike the beacon receiver, there is no
                // fallback notification.
                volleyError.printStackTrace();
            }
        });

        MainApplication.getInstance().getRequestQueue().add(request);
    }
}
