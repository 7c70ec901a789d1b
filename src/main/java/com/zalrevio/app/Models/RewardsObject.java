package com.zalrevio.app.Models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reward of a vendor as the server sends it: "_id", "caption", "description", "image", an
 * optional "vendor" (object with "_id", or the id itself) and "params" with the flags. Serializable
 * so that notifications can hand it to the screens in an Intent.
 */
public class RewardsObject implements Serializable {

    public String rewardId;
    public String vendorId;
    public String caption;
    public String description;
    public String image;
    /**
     * "loyalty", "facebookCheckin", "treasureHuntClue", "treasureHuntBadge", ...
     */
    public String type;
    public boolean unlocked;
    /**
     * An automatic check-in is validated by the store's beacon instead of the staff.
     */
    public boolean automatic;
    /**
     * The treasure hunt beacon a clue belongs to; "" for other rewards.
     */
    public String beacon_id;
    /**
     * Shown when a locked reward is picked; null when the server gives none.
     */
    public String reject_message;
    /**
     * The whole source JSON, including the keys not parsed here.
     */
    public String rawString;

    /**
     * Missing keys become "" (type "loyalty", flags false, reject_message null). A key present with
     * the wrong type throws JSONException.
     */
    public static RewardsObject decodeFromServer(JSONObject obj) throws JSONException {
        RewardsObject reward = new RewardsObject();
        reward.rewardId = obj.has("_id") ? obj.getString("_id") : "";
        reward.caption = obj.has("caption") ? obj.getString("caption") : "";
        reward.description = obj.has("description") ? obj.getString("description") : "";
        reward.image = obj.has("image") ? obj.getString("image") : "";
        reward.rawString = obj.toString();

        reward.vendorId = "";
        if (obj.has("vendor")) {
            JSONObject vendor = obj.optJSONObject("vendor");
            reward.vendorId = vendor != null ? vendor.optString("_id", "") : obj.getString("vendor");
        }

        JSONObject params = obj.has("params") ? obj.getJSONObject("params") : new JSONObject();
        reward.type = params.has("type") ? params.getString("type") : "loyalty";
        reward.unlocked = params.has("active") && params.getBoolean("active");
        reward.automatic = params.has("automatic") && params.getBoolean("automatic");
        reward.beacon_id = params.has("beacon_id") ? params.getString("beacon_id") : "";
        reward.reject_message = params.has("reject_message") ? params.getString("reject_message") : null;

        return reward;
    }

    /**
     * Decodes every entry in server order; the first bad entry throws.
     */
    public static ArrayList<RewardsObject> decodeFromServer(JSONArray arr) throws JSONException {
        ArrayList<RewardsObject> rewards = new ArrayList<RewardsObject>();
        for (int i = 0; i < arr.length(); i++) {
            rewards.add(decodeFromServer(arr.getJSONObject(i)));
        }
        return rewards;
    }
}
