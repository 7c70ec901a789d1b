/*
 * Logs "shutting down" through Logg.e under its TAG whenever a broadcast arrives, without reading
 * the intent or context.
 */
package com.zalrevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrevio.app.Utils.Logg;

public class PhoneShutdownReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneShutdownReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logg.e(TAG, "shutting down");
    }
}
