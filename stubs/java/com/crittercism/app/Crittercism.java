/*
 * Stand-in for the Crittercism crash reporting service, which no package registry serves.
 * initialize only records in the device log that reporting was set up for the app id.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
    public static void initialize(Context context, String appId) {
        Log.i("Crittercism", "Crash reporting set up for " + context.getPackageName() + " as " + appId);
    }
}
