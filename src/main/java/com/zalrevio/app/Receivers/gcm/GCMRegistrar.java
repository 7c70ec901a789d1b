package com.zalrevio.app.Receivers.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The push registration of this install, as kept in the GCM client's preferences.
 */
public class GCMRegistrar {

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    /**
     * The registration id, or "" while the device is not registered for push messages.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getString(PROPERTY_REG_ID, "");
    }
}
