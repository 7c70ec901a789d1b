package com.zensadex.beaconstac.core;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalrevio.testing.TestSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What the SDK broadcast, and what the app's BeaconReceiver made of it (its log lines). */
final class Broadcasts {
    static final String PREFIX = "com.zensadex.beaconstac.intent.action.";

    private Broadcasts() {
    }

    /** The broadcasts sent so far with the action PREFIX + name. */
    static List<Intent> sent(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((PREFIX + name).equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    static void await(String name) throws InterruptedException {
        TestSupport.waitFor(() -> !sent(name).isEmpty(), 30000);
    }

    /** The lines the app's BeaconReceiver logged, e.g. "Ranged Place: <beacon key>". */
    static List<String> received() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BEACONSTAC-RECEIVER")) {
            lines.add(item.msg);
        }
        return lines;
    }
}
