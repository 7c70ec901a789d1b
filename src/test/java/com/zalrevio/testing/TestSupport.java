package com.zalrevio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.zalrevio.app.MainApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/** Shared by the tests: singletons dropped between tests, and waiting on the main looper. */
public final class TestSupport {
    /** Classes that keep their own instance, or a request queue, in a static field. */
    private static final String[] SINGLETONS = {
            "com.zensadex.beaconstac.core.Beaconstac",
            "com.zensadex.beaconstac.core.MSRuleProcessor",
            "com.zensadex.beaconstac.core.MSBLEService",
            "com.zensadex.beaconstac.models.MSSQLiteOpenHelper",
            "com.zensadex.beaconstac.utils.MSVolleySingleton",
            "com.zensadex.beaconstac.utils.MSReachability",
            "com.zalrevio.app.MainApplication",
            "com.zalrevio.app.Models.FeedbackHandlerMain",
            "com.zalrevio.app.Handlers.NotificationController",
            "com.zalrevio.app.Handlers.PlaceContextHandler",
            "com.zalrevio.app.Storage.SharedPrefs",
    };

    private TestSupport() {
    }

    /**
     * Drops every singleton, so that the next test's application builds new ones on its own
     * context. The app's request queue, and a static one, have their requests cancelled first, so
     * that answers still on their way do not reach the next test. Call it from each test class's @After.
     */
    public static void resetSingletons() throws Exception {
        if (MainApplication.getInstance() != null) {
            MainApplication.getInstance().getRequestQueue().cancelAll(request -> true);
        }
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(name);
            for (Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)
                        && (field.getType() == type || field.getType() == RequestQueue.class)) {
                    field.setAccessible(true);
                    if (field.get(null) instanceof RequestQueue) {
                        ((RequestQueue) field.get(null)).cancelAll(request -> true);
                    }
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main looper until done says so, or fails after the given time. */
    public static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
