package com.zensadex.beaconstac.utils;

import android.util.Log;

/**
 * The SDK's log output, all under one tag unless the caller names its own.
 */
public class MSLogger {
    private static final String TAG = "Beaconstac";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
