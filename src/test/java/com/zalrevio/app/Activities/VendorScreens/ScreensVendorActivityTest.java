/*
 * Checks that a notification posted by the app leads, through NotificationHelperActivity, to
 * VendorActivity showing the vendor and its rewards. It also checks that a check-in follows either
 * from the reward the notification carries or from a tap on a list row. open() replays a click: it
 * builds the helper from the intent saved in the PendingIntent, then builds VendorActivity from
 * whatever the helper started next, then waits for the rewards list to fill. Check-in results are
 * read through CheckinFlowTest's shared helpers and the check-ins AppApi records. StubServer is
 * started before each test, and singletons are reset after it.
 */
package com.zalrevio.app.Activities.VendorScreens;

import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.fixLocation;
import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.pinPopup;
import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.reward;
import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.shareOnFacebook;
import static com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinFlowTest.signInToFacebook;
import static com.zalrevio.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrevio.app.Activities.Helpers.NotificationHelperActivity;
import com.zalrevio.app.AppFixtures;
import com.zalrevio.app.Handlers.Notifications.DirectCheckinNotification;
import com.zalrevio.app.Handlers.Notifications.VendorNotification;
import com.zalrevio.app.R;
import com.zalrevio.stub.AppApi;
import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The vendor screen, opened from the app's notifications. */
@RunWith(RobolectricTestRunner.class)
public class ScreensVendorActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted before any activity is built, because the check-ins below
        // need a location fix from fixLocation.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION");
    }

    @After
    public void tearDown() throws Exception {
        // The app's singletons would otherwise carry state such as recorded check-ins or the
        // location into the next test.
        TestSupport.resetSingletons();
    }

    /** Follows the notification's intent through NotificationHelperActivity to the vendor screen. */
    private VendorActivity open(android.app.PendingIntent clicked) throws InterruptedException {
        // The saved intent is what the PendingIntent would send on a click; it starts the helper
        // activity, not the vendor screen.
        Intent wrapper = shadowOf(clicked).getSavedIntent();
        NotificationHelperActivity helper = Robolectric.buildActivity(NotificationHelperActivity.class, wrapper).setup().get();
        // This takes the intent the helper forwarded; if the helper started nothing it is null and
        // building VendorActivity fails.
        Intent target = shadowOf(helper).getNextStartedActivity();
        VendorActivity vendor = Robolectric.buildActivity(VendorActivity.class, target).setup().get();
        ListView rewards = vendor.findViewById(R.id.vendor_rewards);
        // The rewards adapter fills after the activity is set up, so without this wait captions()
        // could read an empty list.
        waitFor(() -> rewards.getAdapter().getCount() > 0, 10000);
        return vendor;
    }

    private static Notification posted() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification; each test pushes only one, and an empty list throws
        // IndexOutOfBoundsException.
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private static List<String> captions(VendorActivity vendor) {
        ListView rewards = vendor.findViewById(R.id.vendor_rewards);
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < rewards.getAdapter().getCount(); i++) {
            // Adapter items are read as caption strings; any other item type would throw
            // ClassCastException.
            captions.add((String) rewards.getAdapter().getItem(i));
        }
        return captions;
    }

    @Test
    public void offerButtonOpensVendorAndChecksInItsReward() throws Exception {
        new DirectCheckinNotification(app, reward("r101-coffee", "{\"active\":true}"), null,
                "Welcome to Cafe Lumen", "Pick an Offer").push();
        // The first action button, the offer, is clicked rather than the notification body.
        VendorActivity vendor = open(posted().actions[0].actionIntent);

        assertEquals("Cafe Lumen", ((TextView) vendor.findViewById(R.id.vendor_name)).getText().toString());
        assertEquals(List.of("Free Coffee", "Pastry of the Day", "Birthday Cake", "Share your visit"), captions(vendor));
        // Each pass sends a fresh fix before looking for the PIN popup, so a fix arrives after the
        // check-in has begun asking for one, whenever that happens.
        waitFor(() -> { fixLocation(); return pinPopup() != null; }, 10000);
        // The first check-in the server recorded is for the reward the notification carried.
        assertEquals("r101-coffee", AppApi.checkins().get(0).getString("reward_id"));
    }

    @Test
    public void vendorNotificationOnlyListsAndATapChecksIn() throws Exception {
        new VendorNotification(app, "The hunt is on", "Find the clues", "102").push();
        // A vendor notification is opened through its content intent, since it has no offer button
        // here.
        VendorActivity vendor = open(posted().contentIntent);
        assertEquals(5, captions(vendor).size());
        fixLocation();
        // A fix alone gives no popup, showing that opening the vendor screen only lists rewards
        // and does not check in.
        assertNull(pinPopup());

        ListView rewards = vendor.findViewById(R.id.vendor_rewards);
        // Clicking position 4 with id 4 is the fifth row, whose reward is r102-badge according to
        // the check below.
        rewards.performItemClick(null, 4, 4);
        waitFor(() -> { fixLocation(); return pinPopup() != null; }, 10000);
        assertEquals("r102-badge", AppApi.checkins().get(0).getString("reward_id"));
        // The vendor id comes from the "102" the notification was pushed with.
        assertEquals("102", AppApi.checkins().get(0).getString("vendor_id"));
    }

    @Test
    public void facebookOfferGetsTheShareDialogsResult() throws Exception {
        signInToFacebook();
        // The vendor screen is built directly with a vendor id and a facebookCheckin reward,
        // skipping the notification path.
        Intent intent = new Intent(app, VendorActivity.class).putExtra("vendor_id", "101").putExtra("reward",
                reward("r101-photo", "{\"active\":true,\"type\":\"facebookCheckin\",\"vendor_id\":\"101\"}"));
        VendorActivity vendor = Robolectric.buildActivity(VendorActivity.class, intent).setup().get();
        // Answers the FacebookActivity the vendor screen started for a result, with post id
        // "post-5".
        shareOnFacebook(vendor, "post-5");
        assertEquals("post-5", AppFixtures.awaitHit("Facebook_Checkin_Done", "dimensions[post_id]"));
    }
}
