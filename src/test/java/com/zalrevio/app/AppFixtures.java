package com.zalrevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalrevio.stub.AppApi;
import com.zalrevio.testing.TestSupport;
import com.zensadex.beaconstac.models.MSAction;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the app tests share: the beacon broadcasts they send and what the app posted or sent. */
public final class AppFixtures {
    public static final String UUID_STORES = "3b9e2c4a-7d1f-4e8b-9a6c-5f0d2e1b7c84";
    public static final String ENTRANCE = UUID_STORES + ":100:1";
    public static final String FOUNTAIN = UUID_STORES + ":200:1";

    private AppFixtures() {
    }

    /** Sends TRIGGERED_RULE with one custom action whose text is the given JSON, as the SDK does. */
    public static void triggerCustom(String json) throws Exception {
        MSAction action = new MSAction(1, "custom", 1, "rule", 5, new JSONObject(), new Date(), new Date(), "A");
        HashMap<String, Object> message = new HashMap<>();
        message.put("text", json);
        action.setMessage(message);
        ArrayList<MSAction> actions = new ArrayList<>();
        actions.add(action);
        Intent intent = new Intent("com.zensadex.beaconstac.intent.action.TRIGGERED_RULE");
        intent.putExtra("ruleName", "rule");
        intent.putParcelableArrayListExtra("actions", actions);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    public static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : notifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    /**
     * Waits for the stand-in to get an analytics hit of the event that has the parameter, and
     * returns that parameter's value.
     */
    public static String awaitHit(String event, String param) throws InterruptedException {
        TestSupport.waitFor(() -> hit(event, param) != null, 10000);
        return hit(event, param);
    }

    private static String hit(String event, String param) {
        for (Map<String, String> hit : AppApi.hits()) {
            if (event.equals(hit.get("event")) && hit.containsKey(param)) {
                return hit.get(param);
            }
        }
        return null;
    }
}
