/*
 * Exercises the feedback dialog that the home screen opens for a pending form from StubServer.
 * setUp launches HomeActivity, waits until the latest dialog holds the questions container, and
 * keeps that dialog. Each question is a child row with its own RatingBar, read by position through
 * rating(). Submitting posts the form id, ratings and remark, and marks the cached form in
 * SharedPrefs as sent with the ratings filled in. Skipping marks it sent without any post.
 */
package com.zalrevio.app.ViewHandlers;

import static com.zalrevio.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalrevio.app.Activities.HomeScreens.HomeActivity;
import com.zalrevio.app.R;
import com.zalrevio.app.Storage.SharedPrefs;
import com.zalrevio.stub.AppApi;
import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The feedback form dialog - a rating row per question; submit or skip. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogTest {
    private Application app;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET");
        // The home screen shows the stand-in's pending form 54de57354gs53et735.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Polls until the latest dialog contains the questions container, which appears once the
        // form has been fetched and shown.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.form_questions_cont) != null, 10000);
        dialog = ShadowDialog.getLatestDialog();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private RatingBar rating(int row) {
        // The row index follows the form's question order; each row has its own ratingBar, so the
        // id lookup is scoped to that child.
        return ((ViewGroup) dialog.findViewById(R.id.form_questions_cont)).getChildAt(row).findViewById(R.id.ratingBar);
    }

    private static JSONObject cachedForm() throws Exception {
        // Reads the first entry of allForms in feedbacksData, where submit and skip record the
        // form's state.
        return SharedPrefs.getInstance(RuntimeEnvironment.getApplication()).feedbacksData.getJSONArray("allForms").getJSONObject(0);
    }

    @Test
    public void submitPostsRatingsAndRemarkAndSavesTheCache() throws Exception {
        ViewGroup questions = dialog.findViewById(R.id.form_questions_cont);
        assertEquals(2, questions.getChildCount());
        assertEquals("rate the ambience", ((TextView) questions.getChildAt(1).findViewById(R.id.tv_question)).getText().toString());
        rating(0).setRating(4);
        rating(1).setRating(5);
        ((EditText) dialog.findViewById(R.id.et_remark)).setText("Great coffee");
        dialog.findViewById(R.id.btn_submit).performClick();
        // The dialog closes on the click, before any network answer; the toast awaited next is
        // what signals that the post succeeded.
        assertFalse(dialog.isShowing());

        waitFor(() -> "Your feedback was successfully submitted".equals(ShadowToast.getTextOfLatestToast()), 10000);
        JSONObject sent = AppApi.feedback().get(0);
        assertEquals("54de57354gs53et735", sent.getString("form_id"));
        // Ratings may serialize as floats such as 4.0; stripping ".0" compares them as the whole
        // numbers 4 and 5.
        assertEquals("[4,5]", sent.getJSONArray("answers").toString().replace(".0", ""));
        assertEquals("Great coffee", sent.getString("content"));
        JSONObject cached = cachedForm();
        assertTrue(cached.getBoolean("sent"));
        // The cached copy keeps each question's rating, here 5 for the second question.
        assertEquals(5, cached.getJSONObject("feedback").getJSONArray("questions").getJSONObject(1).getInt("rating"));
    }

    @Test
    public void skipMarksTheFormSentWithoutPosting() throws Exception {
        dialog.findViewById(R.id.btn_skip).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(cachedForm().getBoolean("sent"));
        // Two seconds of looper time give a post the chance to go out, so the empty feedback list
        // shows that skipping sends nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(AppApi.feedback().isEmpty());
    }
}
