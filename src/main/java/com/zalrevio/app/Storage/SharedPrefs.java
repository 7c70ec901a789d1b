package com.zalrevio.app.Storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holding the app's stored JSON documents. Callers change the objects in
 * place and then call the matching save method, which writes that document to SharedPreferences.
 */
public class SharedPrefs {

    private static final String PREFS_NAME = "zalrevio";
    private static final String KEY_LOCATION = "locationData";
    private static final String KEY_FEEDBACKS = "feedbacksData";
    private static final String KEY_USER = "userData";

    private static SharedPrefs instance;

    /**
     * Place context (PlaceContextHandler).
     */
    public JSONObject locationData;
    /**
     * Cached feedback forms under "allForms" (FeedbackHandlerMain).
     */
    public JSONObject feedbacksData;
    /**
     * The user's own settings (AppData.UserMain).
     */
    public JSONObject userData;

    private final SharedPreferences prefs;

    private SharedPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        locationData = load(KEY_LOCATION);
        feedbacksData = load(KEY_FEEDBACKS);
        userData = load(KEY_USER);
    }

    /**
     * The first caller's application context is kept.
     */
    public static SharedPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPrefs(context);
        }
        return instance;
    }

    /**
     * A document that does not parse is logged and starts empty.
     */
    private JSONObject load(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (JSONException e) {
            Crashlytics.logException(e);
            return new JSONObject();
        }
    }

    public void saveLocationData() {
        prefs.edit().putString(KEY_LOCATION, locationData.toString()).apply();
    }

    public void saveFeedbacksData() {
        prefs.edit().putString(KEY_FEEDBACKS, feedbacksData.toString()).apply();
    }

    public void saveUserData() {
        prefs.edit().putString(KEY_USER, userData.toString()).apply();
    }
}
