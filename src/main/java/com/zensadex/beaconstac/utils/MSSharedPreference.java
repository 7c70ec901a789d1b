package com.zensadex.beaconstac.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The SDK's stored values, in two SharedPreferences files: settings (region, token, scan
 * durations, ...) and facts. Facts are what rule conditions test: the SDK's own (nearbeacon,
 * lastEvent, lastCamponDate, ...) and the ones the app sets through Beaconstac.setUserFacts.
 */
public class MSSharedPreference {
    private static final String PREFS_SETTINGS = "com.beaconstac.settings";
    private static final String PREFS_FACTS = "com.beaconstac.facts";

    private static SharedPreferences getPreferences(Context context, boolean facts) {
        return context.getSharedPreferences(facts ? PREFS_FACTS : PREFS_SETTINGS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit(Context context, boolean facts) {
        return getPreferences(context, facts).edit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context, false).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return getPreferences(context, false).getInt(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPreferences(context, false).getLong(key, defValue);
    }

    public static float getFloat(Context context, String key, float defValue) {
        return getPreferences(context, false).getFloat(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return getPreferences(context, false).getBoolean(key, defValue);
    }

    /**
     * The put methods store a setting and return whether it was written to storage.
     */
    public static boolean put(Context context, String key, String value) {
        return edit(context, false).putString(key, value).commit();
    }

    public static boolean put(Context context, String key, int value) {
        return edit(context, false).putInt(key, value).commit();
    }

    public static boolean put(Context context, String key, long value) {
        return edit(context, false).putLong(key, value).commit();
    }

    public static boolean put(Context context, String key, float value) {
        return edit(context, false).putFloat(key, value).commit();
    }

    public static boolean put(Context context, String key, boolean value) {
        return edit(context, false).putBoolean(key, value).commit();
    }

    /**
     * The setFact methods store a fact. With commit the fact is on storage when the method
     * returns; without it (the SDK's frequent own facts) it is written in the background. Either
     * way getFact sees it at once.
     */
    public static void setFact(Context context, String key, String fact, boolean commit) {
        save(edit(context, true).putString(key, fact), commit);
    }

    public static void setFact(Context context, String key, int fact, boolean commit) {
        save(edit(context, true).putInt(key, fact), commit);
    }

    public static void setFact(Context context, String key, long fact, boolean commit) {
        save(edit(context, true).putLong(key, fact), commit);
    }

    public static void setFact(Context context, String key, float fact, boolean commit) {
        save(edit(context, true).putFloat(key, fact), commit);
    }

    public static void setFact(Context context, String key, String fact) {
        setFact(context, key, fact, false);
    }

    public static void setFact(Context context, String key, int fact) {
        setFact(context, key, fact, false);
    }

    public static void setFact(Context context, String key, long fact) {
        setFact(context, key, fact, false);
    }

    private static void save(SharedPreferences.Editor editor, boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * Facts are read by the type the condition needs, whatever type they were set with: a number
     * fact set as long or float reads as an int, and any fact reads as its text.
     */
    public static int getFact(Context context, String key, int defValue) {
        Object fact = getPreferences(context, true).getAll().get(key);
        return (fact instanceof Number) ? ((Number) fact).intValue() : defValue;
    }

    public static long getFact(Context context, String key, long defValue) {
        Object fact = getPreferences(context, true).getAll().get(key);
        return (fact instanceof Number) ? ((Number) fact).longValue() : defValue;
    }

    public static String getFact(Context context, String key, String defValue) {
        Object fact = getPreferences(context, true).getAll().get(key);
        return (fact != null) ? fact.toString() : defValue;
    }

    /**
     * Returns every stored fact (facts true) or setting (facts false) as a JSON object, for
     * example {"nearbeacon":"<uuid>:1:2","age":30}.
     */
    public static JSONObject getAllKeys(Context context, boolean facts) {
        return new JSONObject(getPreferences(context, facts).getAll());
    }
}
