/*
 * Reads vendor details for a reward from the JSON text in its rawString, under the params object.
 * convertToFacebookReward throws JSONException when rawString is not JSON or has no params object.
 * Each of the five fields is null when its key is absent, so params {vendor_name: X} gives
 * vendorName X and four nulls.
 */
package com.zalrevio.app.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRewardObject {

    public RewardsObject reward;

    public String vendorName;
    public String vendorID;
    public String vendorCaption;
    public String vendorPlaceID;
    public String vendorImage;


    public static FacebookRewardObject convertToFacebookReward(RewardsObject obj)  throws JSONException{

        FacebookRewardObject fro = new FacebookRewardObject();
        fro.reward = obj;

        JSONObject params = new JSONObject(obj.rawString).getJSONObject("params");

        // A present value that is not a JSON string fails the cast with ClassCastException.
        fro.vendorName = params.has("vendor_name") ? (String)params.get("vendor_name") : null;
        fro.vendorID = params.has("vendor_id") ? (String)params.get("vendor_id") : null;
        fro.vendorCaption = params.has("vendor_caption") ? (String)params.get("vendor_caption") : null;
        fro.vendorPlaceID = params.has("place_id") ? (String)params.get("place_id") : null;
        fro.vendorImage = params.has("vendor_image") ? (String)params.get("vendor_image") : null;

        return fro;
    }

}
