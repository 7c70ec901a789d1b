/*
 * Keeps a single Volley RequestQueue for the process, built on the first getInstance call and
 * reused after that.
 */
package com.zensadex.beaconstac.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the SDK's requests, built on the application context.
 */
public class MSVolleySingleton {
    private static MSVolleySingleton mInstance;
    private RequestQueue mRequestQueue;

    /**
     * The application context keeps the static queue from holding an activity alive.
     */
    private MSVolleySingleton(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so that two first callers on different threads cannot build two queues.
     */
    public static synchronized MSVolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MSVolleySingleton(context);
        }
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
