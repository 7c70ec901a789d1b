package com.zalrevio.app.Activities.HomeScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalrevio.app.Activities.GiftBoxScreen.GiftBoxActivity;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.FeedBackFormObject;
import com.zalrevio.app.R;
import com.zalrevio.app.Storage.SharedPrefs;
import com.zalrevio.testing.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Z1: the launcher screen - Bluetooth dialog once, the unanswered feedback form, the gift box. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Launches the app's launcher activity and returns the dialogs it opened. */
    private static List<Dialog> launch(List<Activity> started) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        int before = ShadowDialog.getShownDialogs().size();
        started.add(Robolectric.buildActivity(HomeActivity.class, launcher).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        return new ArrayList<>(shown.subList(before, shown.size()));
    }

    @Test
    public void homeShowsBluetoothDialogOnceAndTheOpenFeedbackForm() throws Exception {
        // A feedback form that came in earlier and was not answered yet.
        Application app = RuntimeEnvironment.getApplication();
        JSONObject fromServer = new JSONObject(FeedBackFormObject.getDefaultServerResponse()).getJSONObject("message");
        SharedPrefs prefs = SharedPrefs.getInstance(app);
        prefs.feedbacksData.put("allForms", new JSONArray().put(
                FeedBackFormObject.decodeFromServer(app, fromServer).encodeToLocal()));
        prefs.saveFeedbacksData();

        List<Activity> homes = new ArrayList<>();
        List<Dialog> first = launch(homes);
        assertEquals(2, first.size());
        ViewGroup questions = first.get(0).findViewById(R.id.form_questions_cont);
        assertEquals(2, questions.getChildCount());
        Dialog bluetooth = first.get(1);
        bluetooth.findViewById(R.id.btn_ok).performClick();
        assertFalse(bluetooth.isShowing());
        assertTrue(MainApplication.getInstance().data.userMain.isBluetoothDialogShown());

        List<Dialog> second = launch(homes);
        assertEquals(1, second.size());
        assertNull(second.get(0).findViewById(R.id.btn_ok));

        homes.get(1).findViewById(R.id.btn_giftbox).performClick();
        assertEquals(GiftBoxActivity.class.getName(),
                shadowOf(homes.get(1)).getNextStartedActivity().getComponent().getClassName());
    }
}
