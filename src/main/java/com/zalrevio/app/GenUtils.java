package com.zalrevio.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.zalrevio.app.Utils.Logg;
import com.zalrevio.app.Utils.Router;

/**
 * Helpers shared by the screens and receivers: analytics hits and the loading dialog.
 */
public class GenUtils {

    /**
     * The analytics hit URL for an event, with the user and the time of the event. Callers append
     * their own "dimensions[name]" parameters before building it.
     */
    public static Uri.Builder getDefaultAnalyticsUriBuilder(Context context, String event) {
        MainApplication app = (MainApplication) context.getApplicationContext();
        return Uri.parse(Router.Analytics.hit()).buildUpon()
                .appendQueryParameter("event", event)
                .appendQueryParameter("user_id", app.data.userMain.getUserId())
                .appendQueryParameter("platform", "android")
                .appendQueryParameter("ts", String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Sends the hit in the background. A failed hit is only logged; it is not retried.
     */
    public static void putAnalytics(Context context, final String tag, final String url) {
        MainApplication app = (MainApplication) context.getApplicationContext();
        Logg.d(tag, "Analytics: " + url);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logg.d(tag, "Analytics sent: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logg.e(tag, "Analytics failed: " + error);
            }
        });
        app.getRequestQueue().add(request);
    }

    /**
     * Shows a spinner with the message that only the caller can close (dismiss).
     */
    public static ProgressDialog generateLoader(Activity activity, String message) {
        ProgressDialog loader = new ProgressDialog(activity);
        loader.setMessage(message);
        loader.setIndeterminate(true);
        loader.setCancelable(false);
        loader.show();
        return loader;
    }
}
