/*
 * Receives Google Cloud Messaging push messages, reads the expected string fields from each
 * message bundle, and logs the sender and message text through the app's Logg helper.
 */
package com.zalrevio.app.Services;

import android.os.Bundle;

import com.zalrevio.app.Utils.Logg;
import com.google.android.gms.gcm.GcmListenerService;

public class GCMListenerService extends GcmListenerService {

    private static final String TAG = "NotificationListenerSvc";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");
        String key = data.getString("key");
        String value = data.getString("value");
        String enum_text = data.getString("enum_text");
        String extra = data.getString("extra");

        Logg.i(TAG, "From: " + from);
        Logg.i(TAG, "Message: " + message);
    }

}
