package com.zalrevio.app.Utils;

import android.net.Uri;

import com.zalrevio.app.MainApplication;

/**
 * Builds the URLs of the Zalrevio API. Every path lives under API_BASE; calls made for the user
 * carry its id as user_id.
 */
public class Router {

    public static final String API_HOST = "api.zalrevio.example";
    public static final String API_BASE = "https://" + API_HOST + "/v1";

    private static Uri.Builder base(String path) {
        return Uri.parse(API_BASE + path).buildUpon();
    }

    private static String userId() {
        return MainApplication.getInstance().data.userMain.getUserId();
    }

    public static class VendorScreen {

        /**
         * GET: the vendor ("_id", "name", "image", "description") with its "rewards" array, each
         * reward in the form RewardsObject.decodeFromServer reads.
         */
        public static String getRewardsData(String vendorId) {
            return base("/vendors/" + Uri.encode(vendorId) + "/rewards").build().toString();
        }

        /**
         * GET: checks the user in for a reward. Answers "vendor", "pin" and "expiry"
         * (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'); a locked or unknown reward gets an error status with
         * full_error.description and err.code. An automatic check-in is validated later by the
         * Checkin_Validated event.
         */
        public static String checkInAReward(String rewardId, String vendorId, String deviceId,
                                            double lat, double lng, boolean automatic) {
            return base("/rewards/" + Uri.encode(rewardId) + "/checkin")
                    .appendQueryParameter("vendor_id", vendorId)
                    .appendQueryParameter("user_id", userId())
                    .appendQueryParameter("device_id", deviceId)
                    .appendQueryParameter("lat", String.valueOf(lat))
                    .appendQueryParameter("lng", String.valueOf(lng))
                    .appendQueryParameter("automatic", String.valueOf(automatic))
                    .build().toString();
        }
    }

    public static class Events {

        /**
         * GET: waits for the named event of this user. The server answers at once when the event
         * is pending ({"result": true, "event": ..., plus the event's data such as "reward"}),
         * otherwise within the given milliseconds with an error status and {"result": false}.
         */
        public static String longPollForEvent(String event, int timeoutMillis) {
            return base("/events/poll")
                    .appendQueryParameter("event", event)
                    .appendQueryParameter("user_id", userId())
                    .appendQueryParameter("timeout", String.valueOf(timeoutMillis))
                    .build().toString();
        }
    }

    public static class Feedback {

        /**
         * GET: the feedback forms this user has not submitted yet, an array of entries each
         * holding a "feedback" object (FeedBackFormObject.decodeFromServer).
         */
        public static String getPendingForms() {
            return base("/feedback")
                    .appendQueryParameter("user_id", userId())
                    .build().toString();
        }

        /**
         * POST the answers of a feedback form (FeedBackFormObject.encodeForServer).
         */
        public static String submitFeedback(String formId) {
            return base("/feedback/" + Uri.encode(formId))
                    .appendQueryParameter("user_id", userId())
                    .build().toString();
        }
    }

    public static class GiftBox {

        /**
         * GET: the user's gift box, {"gifts": [...]}, each gift in the form
         * GiftBoxItem.parseFromServer reads.
         */
        public static String getGiftBoxData() {
            return base("/giftbox")
                    .appendQueryParameter("user_id", userId())
                    .build().toString();
        }
    }

    public static class Analytics {

        /**
         * GET with the event and its dimensions as query parameters (see GenUtils).
         */
        public static String hit() {
            return API_BASE + "/analytics/hit";
        }
    }
}
