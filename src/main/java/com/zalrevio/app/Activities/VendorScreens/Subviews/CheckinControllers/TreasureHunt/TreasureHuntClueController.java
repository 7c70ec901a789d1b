/*
 * Shows a treasure-hunt clue. The reward's raw JSON is parsed, its "params" object supplies the
 * "big_image" URL and an optional "dialog_text", and THClueDialogHandler displays them.
 */
package com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.TreasureHunt;

import android.content.Context;

import com.zalrevio.app.Handlers.PlaceContextHandler;
import com.zalrevio.app.Models.RewardsObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureHuntClueController {
    public static void openCheckinDirectly(final Context c, final RewardsObject model) {
        PlaceContextHandler pch = PlaceContextHandler.getInstance(c);

        try {
            // If the raw JSON lacks "params" or "beacon_id", a JSONException is thrown, caught
            // below and only printed, so no dialog is shown.
            JSONObject modelInfo = new JSONObject(model.rawString);
            JSONObject params = modelInfo.getJSONObject("params");
            String beacon_id = params.getString("beacon_id");

            if (pch.region_bcn.equals(beacon_id)) {

            }

            getNewPopupWindow(c, model);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public static void getNewPopupWindow(final Context c, final RewardsObject rewardsObject)
            throws JSONException {
        JSONObject modelInfo = new JSONObject(rewardsObject.rawString);
        JSONObject params = modelInfo.getJSONObject("params");
        String imageURL = params.getString("big_image");
        // Stays null when "dialog_text" is absent, and a null text makes the dialog hide its
        // caption view.
        String dialogText = null;
        if (params.has("dialog_text")) {
            dialogText = params.getString("dialog_text");
        }

        THClueDialogHandler dialog = new THClueDialogHandler(c, imageURL, dialogText);
        dialog.showDialog();
    }

}
