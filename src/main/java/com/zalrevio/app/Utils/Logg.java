/*
 * Logging facade that forwards tagged messages to Crashlytics at a fixed Android log priority, but
 * only while DEBUG is true; otherwise every call does nothing.
 */
package com.zalrevio.app.Utils;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Logg {
    /**
     * Public and mutable, so any caller can switch all six methods on or off at runtime; starts
     * enabled.
     */
    public static boolean DEBUG = true;


    public static void i(String tag, String message) {
        if(DEBUG)
            Crashlytics.log(Log.INFO, tag, message);
    }

    public static void d(String tag, String message) {
        if(DEBUG)
            Crashlytics.log(Log.DEBUG, tag, message);
    }

    public static void v(String tag, String message) {
        if(DEBUG)
            Crashlytics.log(Log.VERBOSE, tag, message);
    }

    public static void e(String tag, String message) {
        if(DEBUG)
            Crashlytics.log(Log.ERROR, tag, message);
    }

    /**
     * Same priority as d.
     */
    public static void t(String tag, String message) {
        if(DEBUG)
            Crashlytics.log(Log.DEBUG, tag, message);
    }

    /**
     * Same priority as e.
     */
    public static void m(String tag, String message) {
        if(DEBUG)
            Crashlytics.log(Log.ERROR, tag, message);
    }
}
