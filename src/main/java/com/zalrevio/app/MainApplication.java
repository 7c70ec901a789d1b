package com.zalrevio.app;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalrevio.app.BeaconStuff.ScreenReceiver;
import com.zalrevio.app.Storage.AppData;
import com.zalrevio.app.Utils.Logg;
import com.zensadex.beaconstac.core.Beaconstac;
import com.facebook.FacebookSdk;

/**
 * The app process: the request queue every screen and receiver shares, the app data, and the
 * beacon SDK set up from resources.
 */
public class MainApplication extends Application {

    private static final String TAG = "MAIN-APPLICATION";
    private static MainApplication instance;

    public AppData data;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        requestQueue = Volley.newRequestQueue(this);
        data = new AppData(this);
        // The check-in share dialog needs the Facebook SDK (app id from the manifest).
        FacebookSdk.sdkInitialize(getApplicationContext());

        Beaconstac bstac = Beaconstac.getInstance(this);
        bstac.setRegionParams(getString(R.string.beacon_region_uuid), getString(R.string.beacon_region_identifier));
        bstac.setDevToken(getString(R.string.api_key));
        bstac.setOrgId(getResources().getInteger(R.integer.organization_id));
        // The places of the organization, and their geofences watched from the start.
        bstac.syncPlaces();
        bstac.enableGeofences(true);

        // Screen on and off are only delivered to receivers registered in code.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenReceiver(), screenFilter);

        Logg.d(TAG, "Started for user " + data.userMain.getUserId());
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
