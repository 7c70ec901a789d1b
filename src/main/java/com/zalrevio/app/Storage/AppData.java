package com.zalrevio.app.Storage;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import java.util.UUID;

import org.json.JSONException;

/**
 * The app's data, made once by MainApplication and reached through its "data" field.
 */
public class AppData {

    public final UserMain userMain;

    public AppData(Context context) {
        userMain = new UserMain(SharedPrefs.getInstance(context));
    }

    /**
     * The user of this install: an id made on the first start, and the one-time flags, kept in
     * SharedPrefs userData.
     */
    public static class UserMain {
        private final SharedPrefs prefs;

        UserMain(SharedPrefs prefs) {
            this.prefs = prefs;
            if (!prefs.userData.has("user_id")) {
                put("user_id", UUID.randomUUID().toString());
            }
        }

        public String getUserId() {
            return prefs.userData.optString("user_id");
        }

        public boolean isBluetoothDialogShown() {
            return prefs.userData.optBoolean("bluetooth_dialog_shown", false);
        }

        public void setBluetoothDialogShown() {
            put("bluetooth_dialog_shown", true);
        }

        private void put(String key, Object value) {
            try {
                prefs.userData.put(key, value);
            } catch (JSONException e) {
                Crashlytics.logException(e);
            }
            prefs.saveUserData();
        }
    }
}
