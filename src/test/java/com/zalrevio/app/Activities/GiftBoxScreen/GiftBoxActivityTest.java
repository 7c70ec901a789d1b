/*
 * Checks GiftBoxActivity against StubServer's gift list, opened both from a pushed gift
 * notification and directly. open builds the activity and waits for the list's adapter. row forces
 * a layout so view holders exist, and label and expandArea read views from a row. The redeem and
 * Facebook tests reuse CheckinFlowTest's helpers and check the check-in AppApi recorded or the
 * analytics hit AppFixtures awaits.
 */
package com.zalrevio.app.Activities.GiftBoxScreen;

import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.fixLocation;
import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.pinPopup;
import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.shareOnFacebook;
import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.signInToFacebook;
import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.text;
import static com.zalrevio.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrevio.app.AppFixtures;
import com.zalrevio.app.Handlers.Notifications.GiftNotification;
import com.zalrevio.app.R;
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
import org.robolectric.shadows.ShadowToast;

/** The gift box - its list from the stand-in, expand/collapse, redeem and gift. */
@RunWith(RobolectricTestRunner.class)
public class GiftBoxActivityTest {
    private Application app;
    private GiftBoxActivity box;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // StubServer is started before any activity is built, so the gift list request has a
        // server to answer it.
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    private void open(Intent intent) throws InterruptedException {
        box = Robolectric.buildActivity(GiftBoxActivity.class, intent).setup().get();
        list = box.findViewById(R.id.giftbox_list);
        // The adapter is set only once the list has loaded, so this polls for it with 10000 as the
        // limit.
        waitFor(() -> list.getAdapter() != null, 10000);
    }

    /** The row at the position after a layout pass (which applies the adapter's changes). */
    private View row(int position) {
        // The list is measured and laid out by hand at 1080 by 1920. Without that pass,
        // findViewHolderForAdapterPosition finds no holder for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int expandArea(int position) {
        return row(position).findViewById(R.id.expandArea).getVisibility();
    }

    @Test
    public void giftNotificationOpensTheGiftList() throws Exception {
        new GiftNotification(app, "A gift for you", "Open your gift box").push();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's PendingIntent saves a wrapper intent, and the gift box intent it
        // leads to is carried in the wrapper's "target" extra.
        Intent wrapper = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        open(wrapper.getParcelableExtra("target"));

        // There are three gifts, and the overlay is hidden on row 0 but shown on row 1.
        assertEquals(3, list.getAdapter().getItemCount());
        View muffin = row(0);
        assertEquals("Cafe Lumen", label(muffin, R.id.freebiename));
        assertEquals("Welcome Muffin", label(muffin, R.id.freebiedescription));
        assertEquals("Valid for 30 days", label(muffin, R.id.timeinterval));
        assertEquals(View.GONE, muffin.findViewById(R.id.overlay).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void tapExpandsOneRowAtATime() throws Exception {
        open(new Intent(app, GiftBoxActivity.class));
        row(0).performClick();
        assertEquals(View.VISIBLE, expandArea(0));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.uparrow).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.downarrow).getVisibility());

        // Opening another row collapses the one already open, and tapping the open row again
        // collapses it.
        row(1).performClick();
        assertEquals(View.GONE, expandArea(0));
        assertEquals(View.VISIBLE, expandArea(1));
        row(1).performClick();
        assertEquals(View.GONE, expandArea(1));
    }

    @Test
    public void redeemChecksInAndGiftIsNotLaunchedYet() throws Exception {
        open(new Intent(app, GiftBoxActivity.class));
        // The gift-to-user button shows only a toast.
        row(0).findViewById(R.id.gifttouser).performClick();
        assertEquals("This feature is launching soon.", ShadowToast.getTextOfLatestToast());

        row(0).findViewById(R.id.redeemgift).performClick();
        // Each poll supplies a location and checks for the PIN popup, until the redeem's check-in
        // produces that popup.
        waitFor(() -> { fixLocation(); return pinPopup() != null; }, 10000);
        // The first check-in AppApi recorded carries the gift's reward and vendor ids.
        JSONObject checkin = AppApi.checkins().get(0);
        assertEquals("g-welcome", checkin.getString("reward_id"));
        assertEquals("101", checkin.getString("vendor_id"));
        assertEquals("Welcome Muffin", text(pinPopup(), R.id.tv_title1));
    }

    @Test
    public void facebookGiftGetsTheShareDialogsResult() throws Exception {
        // The user signs in to Facebook before the activity opens, ahead of the share.
        signInToFacebook();
        open(new Intent(app, GiftBoxActivity.class));
        row(2).findViewById(R.id.redeemgift).performClick();
        // The post id returned by the share dialog reaches the Facebook_Checkin_Done hit as
        // dimensions[post_id].
        shareOnFacebook(box, "post-9");
        assertEquals("post-9", AppFixtures.awaitHit("Facebook_Checkin_Done", "dimensions[post_id]"));
    }
}
