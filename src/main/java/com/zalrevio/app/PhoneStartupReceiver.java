/*
 * Logs "boot done" through Logg.e under its TAG whenever a broadcast arrives, without reading the
 * intent or context.
 */
package com.zalrevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrevio.app.Utils.Logg;

public class PhoneStartupReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneStartupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logg.e(TAG, "boot done");
    }
}
