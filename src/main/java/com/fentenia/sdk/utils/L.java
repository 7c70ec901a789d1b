/*
 * Sends SDK log lines to android.util.Log under one fixed tag, so a single logcat filter shows
 * them all.
 */
package com.fentenia.sdk.utils;

import android.util.Log;

/**
 * Logging of the SDK, all under one tag.
 */
public final class L {
  private static final String TAG = "FenteniaSDK";

  private L() {
  }

  public static void d(String msg) {
    Log.d(TAG, msg);
  }

  public static void i(String msg) {
    Log.i(TAG, msg);
  }

  public static void v(String msg) {
    Log.v(TAG, msg);
  }

  public static void e(String msg, Throwable e) {
    Log.e(TAG, msg, e);
  }
}
