package com.zensadex.beaconstac.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device can reach the network, and over what.
 */
public class MSReachability {

    public enum ReachabilityState {
        notReachable,
        reachabilityWifi,
        reachabilityMobile
    }

    private static MSReachability mInstance;
    private Context mContext;

    private MSReachability(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized MSReachability getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MSReachability(context);
        }
        return mInstance;
    }

    /**
     * Wi-Fi, Ethernet and other non-mobile networks count as Wi-Fi.
     */
    private static ReachabilityState getState(NetworkInfo info) {
        if (info == null || !info.isConnected()) {
            return ReachabilityState.notReachable;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return ReachabilityState.reachabilityMobile;
        }
        return ReachabilityState.reachabilityWifi;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public ReachabilityState getReachabilityState() {
        return getState(getActiveNetwork(mContext));
    }

    /**
     * Names the connection for analytics headers: "WIFI", "MOBILE" followed by the mobile network
     * type when known (for example "MOBILE LTE"), or "NONE".
     */
    public static String getNetworkInfo(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        switch (getState(info)) {
            case reachabilityWifi:
                return "WIFI";
            case reachabilityMobile:
                String subtype = info.getSubtypeName();
                return (subtype == null || subtype.length() == 0) ? "MOBILE" : "MOBILE " + subtype;
            default:
                return "NONE";
        }
    }
}
