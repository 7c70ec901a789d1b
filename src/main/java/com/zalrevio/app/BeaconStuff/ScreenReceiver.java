/*
 * Ties beacon ranging to screen state: a screen-on broadcast stops ranging on the Beaconstac
 * instance for the context, and a screen-off broadcast starts it. Ranging errors are printed and
 * otherwise swallowed.
 */
package com.zalrevio.app.BeaconStuff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrevio.app.Utils.Logg;
import com.zensadex.beaconstac.core.Beaconstac;
import com.zensadex.beaconstac.utils.MSException;

public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            Logg.d("ScreenReceiver", "SCREEN ON Detected. Stopping beacon scan");
            Beaconstac bcstac = Beaconstac.getInstance(context);
            try {
                bcstac.stopRangingBeacons();
            } catch (MSException e) {
                e.printStackTrace();
            }
        }
        // This is checked separately from the screen-on case, so any other action matches neither
        // branch and leaves ranging as it is.
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Logg.d("ScreenReceiver", "SCREEN OFF Detected. Starting beacon scan");
            Beaconstac bcstac = Beaconstac.getInstance(context);
            try {
                bcstac.startRangingBeacons();
            } catch (MSException e) {
                e.printStackTrace();
            }
        }
    }
}
