/*
 * Turns one server JSON reward object into a GiftBoxItem and exposes the getters the gift box list
 * uses for display. Every top-level and nested key is optional, and a missing string falls back to
 * "". The "vendor" and "params" objects are read only when present, so without "params" the
 * giftable flag stays false and extra_text stays null.
 */
package com.zalrevio.app;

import com.zalrevio.app.Models.RewardsObject;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftBoxItem extends RewardsObject {

    public boolean giftable;
    public String vendorName;
    public String vendorLogoUrl;
    public String extra_text;

    public static GiftBoxItem parseFromServer(JSONObject obj) throws JSONException {
        GiftBoxItem offer = new GiftBoxItem();
        offer.rewardId = obj.has("_id") ? obj.getString("_id") : "";
        offer.caption = obj.has("caption") ? obj.getString("caption") : "";
        offer.description = obj.has("description") ? obj.getString("description") : "";
        offer.image = obj.has("image") ? obj.getString("image") : "";
        // Keeps the whole JSON text alongside the parsed fields.
        offer.rawString = obj.toString();

        if (obj.has("vendor")) {

            // Throws JSONException if "vendor" exists but is not an object; the exception passes
            // to the caller.
            JSONObject vendorObj = obj.getJSONObject("vendor");
            offer.vendorId = vendorObj.has("_id") ? vendorObj.getString("_id") : "";
            offer.vendorLogoUrl = vendorObj.has("image") ? vendorObj.getString("image") : "";
            offer.vendorName = vendorObj.has("name") ? vendorObj.getString("name") : "";
        }
        if (obj.has("params")) {

            JSONObject paramsObj = obj.getJSONObject("params");
            // Inside params, missing keys give unlocked false, type "loyalty" and giftable true.
            offer.unlocked = paramsObj.has("active") ? paramsObj.getBoolean("active") : false;
            offer.type = paramsObj.has("type") ? paramsObj.getString("type") : "loyalty";
            offer.giftable = paramsObj.has("giftable") ? paramsObj.getBoolean("giftable") : true;
            offer.extra_text = paramsObj.has("extra_text") ? paramsObj.getString("extra_text") : "";
        }

        return offer;
    }

    public String getType() {
        return type;
    }

    public String getImageUrl() {
        return image;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getVendorName() {
        return vendorName;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }

}
