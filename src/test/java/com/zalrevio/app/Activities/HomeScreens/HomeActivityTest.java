/*
 * Launches HomeActivity twice through the package's launcher intent against StubServer and checks
 * the dialogs each launch opens. launch counts the dialogs already shown and collects only newer
 * ones, polling until the feedback form, found by its question container, is among them. The first
 * launch shows the Bluetooth dialog and then the form. The second shows only the form, because the
 * Bluetooth dialog is marked shown and the form is still unanswered, and its gift box button
 * starts GiftBoxActivity.
 */
package com.zalrevio.app.Activities.HomeScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.zalrevio.app.Activities.GiftBoxScreen.GiftBoxActivity;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.FeedbackHandlerMain;
import com.zalrevio.app.R;
import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The launcher screen - Bluetooth dialog once, the unanswered feedback form, the gift box. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /**
     * Launches the app's launcher activity and returns the dialogs it opened, once the feedback
     * form that the stand-in's answer brings up is among them.
     */
    private static List<Dialog> launch(List<Activity> started) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to HomeActivity, so the test covers what the launcher
        // actually opens.
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        // ShadowDialog keeps every dialog shown in the test, so this count lets the second launch
        // see only its own dialogs.
        int before = ShadowDialog.getShownDialogs().size();
        started.add(Robolectric.buildActivity(HomeActivity.class, launcher).setup().get());
        List<Dialog> opened = new ArrayList<>();
        TestSupport.waitFor(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // The list is rebuilt on every poll, because more dialogs can be shown while the poll
            // is waiting.
            opened.clear();
            opened.addAll(shown.subList(before, shown.size()));
            return opened.stream().anyMatch(d -> d.findViewById(R.id.form_questions_cont) != null);
        }, 10000);
        return opened;
    }

    @Test
    public void homeShowsBluetoothDialogOnceAndTheUsersOpenFeedbackForm() throws Exception {
        StubServer.start();
        List<Activity> homes = new ArrayList<>();
        List<Dialog> first = launch(homes);
        // Exactly two dialogs are shown, in order: the Bluetooth dialog first, then the feedback
        // form.
        assertEquals(2, first.size());
        Dialog bluetooth = first.get(0);
        // Pressing OK closes the dialog and records in the user data that it was shown, so the
        // next launch skips it.
        bluetooth.findViewById(R.id.btn_ok).performClick();
        assertFalse(bluetooth.isShowing());
        assertTrue(MainApplication.getInstance().data.userMain.isBluetoothDialogShown());
        // The stand-in's pending form, a rating row per question.
        ViewGroup questions = first.get(1).findViewById(R.id.form_questions_cont);
        // The pending form has two question rows.
        assertEquals(2, questions.getChildCount());

        // Not answered yet: it comes back on the next start, and is cached once.
        List<Dialog> second = launch(homes);
        // Only the form is shown again, and the form store still holds one form, so fetching it a
        // second time adds no duplicate.
        assertEquals(1, second.size());
        assertEquals(1, FeedbackHandlerMain.getInstance(RuntimeEnvironment.getApplication()).getAllForms().size());

        // homes.get(1) is the second launch's HomeActivity.
        homes.get(1).findViewById(R.id.btn_giftbox).performClick();
        assertEquals(GiftBoxActivity.class.getName(),
                shadowOf(homes.get(1)).getNextStartedActivity().getComponent().getClassName());
    }
}
