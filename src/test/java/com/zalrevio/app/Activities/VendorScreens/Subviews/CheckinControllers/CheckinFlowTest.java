/*
 * Starts QuickCheckinActivity the way QuickCheckinActivity is started, with rewards decoded from
 * server-shaped JSON, and checks what each kind of reward leads to. These cover a PIN popup that
 * counts down and closes, a Facebook check-in that reports the share and checks in the gift it
 * gets back, and beacon validation of automatic rewards. They also cover locked rewards, server
 * refusals and errors, and treasure hunt clues and badges. The public static helpers are shared
 * with ScreensVendorActivityTest. quickCheckin sends a location fix only after setup, because the
 * default check-in waits for location. Results are read back from AppApi's recorded check-ins and
 * analytics hits, and from the dialogs and toasts Robolectric tracks.
 */
package com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers;

import static com.zalrevio.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.internal.NativeProtocol;
import com.zalrevio.app.Activities.Helpers.QuickCheckinActivity;
import com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.TreasureHunt.TreasureHuntBadgeController;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.app.R;
import com.zalrevio.stub.AppApi;
import com.zalrevio.stub.StubServer;
import com.zalrevio.testing.TestSupport;
import com.zensadex.beaconstac.core.MSBLEService;
import com.zensadex.beaconstac.models.MSBeacon;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** Check-in and treasure hunt clue/badge, started as QuickCheckinActivity does. */
@RunWith(RobolectricTestRunner.class)
public class CheckinFlowTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Coarse location is granted here as well as fine, unlike in the vendor screen test.
        shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    /** A reward of vendor 101 as the server sends it. */
    public static RewardsObject reward(String id, String params) throws Exception {
        // The JSON is built by concatenation, so id must not contain quotes and params must be a
        // valid JSON value. Caption becomes "Cap <id>" and description "Desc <id>", which the
        // popup tests read back. The vendor is always 101.
        return RewardsObject.decodeFromServer(new JSONObject("{\"_id\":\"" + id + "\",\"caption\":\"Cap " + id
                + "\",\"description\":\"Desc " + id + "\",\"vendor\":{\"_id\":\"101\"},\"params\":" + params + "}"));
    }

    /** The device's location provider gets a fix. */
    public static void fixLocation() {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(12.97);
        loc.setLongitude(77.59);
        loc.setTime(System.currentTimeMillis());
        // The shadow LocationManager delivers this fix, stamped with the current time, to the
        // app's registered location listeners.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(loc);
    }

    static QuickCheckinActivity quickCheckin(RewardsObject reward) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuickCheckinActivity.class).putExtra("reward", reward);
        // setup() runs create, start and resume first, so the activity's location request exists
        // before the fix below is sent.
        QuickCheckinActivity activity = Robolectric.buildActivity(QuickCheckinActivity.class, intent).setup().get();
        fixLocation();
        return activity;
    }

    /** The PIN popup on screen, or null. */
    public static Dialog pinPopup() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog is examined, so a dialog opened after the PIN popup makes this
        // return null. The popup is recognised by its tv_rewardUniqueCode view.
        return d != null && d.isShowing() && d.findViewById(R.id.tv_rewardUniqueCode) != null ? d : null;
    }

    public static String text(Dialog d, int id) {
        // The view must exist and be a TextView, or this throws.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void checkinShowsPinPopupUntilItExpires() throws Exception {
        quickCheckin(reward("r101-coffee", "{\"active\":true}"));
        waitFor(() -> pinPopup() != null, 10000);

        Dialog popup = pinPopup();
        JSONObject checkin = AppApi.checkins().get(0);
        assertEquals("r101-coffee", checkin.getString("reward_id"));
        // The PIN on screen must equal the pin the server returned for this check-in.
        assertEquals(checkin.getString("pin"), text(popup, R.id.tv_rewardUniqueCode));
        assertEquals("Cap r101-coffee", text(popup, R.id.tv_title1));
        assertEquals("Desc r101-coffee", text(popup, R.id.tv_title2));
        // The date is formatted in the default time zone, the same way the popup is expected to
        // show today's date.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(popup, R.id.dateView));
        assertTrue(text(popup, R.id.timeView).endsWith(" hrs"));
        // The validation text is hidden for a non-automatic reward; the automatic test expects it
        // visible.
        assertEquals(View.GONE, popup.findViewById(R.id.validate_text).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds into a timer that starts near five minutes, the text reads about 00:04:58.
        // The message argument prints the actual timer text on failure.
        assertTrue(text(popup, R.id.timer), text(popup, R.id.timer).startsWith("00:04:5"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Idling five more minutes passes the expiry, so the popup has been dismissed.
        assertFalse(popup.isShowing());
    }

    /** Does Facebook's part: a signed-in user, and the share dialog's answer for the activity. */
    public static void shareOnFacebook(Activity host, String postId) {
        // The share dialog must have been started for a result; this fails if it is not
        // FacebookActivity, and throws if nothing was started.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        Bundle results = new Bundle();
        results.putString("post_id", postId);
        // The result intent is built through NativeProtocol so the Facebook SDK reads it as a
        // completed share carrying post_id.
        shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(started.intent, results, null));
    }

    public static void signInToFacebook() {
        // The token uses the SDK's configured application id and the same user id as the profile
        // set below.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", FacebookSdk.getApplicationId(), "fb-user-1",
                null, null, null, null, null, null));
        Profile.setCurrentProfile(new Profile("fb-user-1", "Asha", null, "Rao", "Asha Rao", null));
    }

    @Test
    public void facebookCheckinChecksInTheGiftItBrings() throws Exception {
        signInToFacebook();
        QuickCheckinActivity activity = quickCheckin(reward("r101-photo", "{\"active\":true,\"type\":\"facebookCheckin\","
                + "\"vendor_id\":\"101\",\"vendor_name\":\"Cafe Lumen\",\"place_id\":\"fb-place-cafe-lumen\"}"));
        shareOnFacebook(activity, "post-1");

        // After the share, fixes are sent on each pass until the gift's PIN popup appears.
        waitFor(() -> { fixLocation(); return pinPopup() != null; }, 10000);
        // The first analytics hit must be the check-in event, carrying vendor, post and token
        // dimensions.
        Map<String, String> hit = AppApi.hits().get(0);
        assertEquals("Facebook_Checkin_Done", hit.get("event"));
        assertEquals("101", hit.get("dimensions[vendor_id]"));
        assertEquals("post-1", hit.get("dimensions[post_id]"));
        assertEquals("fb-token-1", hit.get("dimensions[access_token]"));
        // The check-in is for gift-1, not for r101-photo, and the popup shows the gift's caption.
        assertEquals("gift-1", AppApi.checkins().get(0).getString("reward_id"));
        assertEquals("Free Cookie", text(pinPopup(), R.id.tv_title1));
        // "Waiting for your Reward" is gone with the gift.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void pinPopupCountsDownToItsUtcExpiryAndAnExpiredPinCloses() throws Exception {
        // A plain Activity is enough to host the popups, because both controllers build them from
        // the activity, the check-in JSON and the reward.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The literal 'Z' plus the UTC zone make the string a UTC time, which is what the
        // controllers must parse.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONObject in9Hours = new JSONObject().put("pin", "0420")
                .put("expiry", iso.format(new Date(System.currentTimeMillis() + 9 * 3600000L + 30000)));
        JSONObject expired = new JSONObject().put("pin", "0421")
                .put("expiry", iso.format(new Date(System.currentTimeMillis() - 60000)));
        RewardsObject coffee = reward("r101-coffee", "{\"active\":true}");

        // The tests run at UTC+05:30: read as local time, the expiry would be 3:30 away.
        DefaultCheckinAlertController.getNewPopupWindow(activity, in9Hours, coffee);
        // Idling runs the posted timer update, so the timer text is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(pinPopup(), R.id.timer), text(pinPopup(), R.id.timer).startsWith("09:00:"));
        TreasureHuntBadgeController.getNewPopupWindow(activity, in9Hours, coffee);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(pinPopup(), R.id.timer), text(pinPopup(), R.id.timer).startsWith("09:00:"));

        DefaultCheckinAlertController.getNewPopupWindow(activity, expired, coffee);
        // A PIN that expired a minute ago shows no popup from either controller.
        assertNull(pinPopup());
        TreasureHuntBadgeController.getNewPopupWindow(activity, expired, coffee);
        assertNull(pinPopup());
    }

    @Test
    public void automaticCheckinIsValidatedByTheStoresBeacon() throws Exception {
        // Bluetooth LE is reported as present, so the automatic check-in can start beacon ranging.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        quickCheckin(reward("r101-pastry", "{\"active\":true,\"automatic\":true}"));
        waitFor(() -> pinPopup() != null, 10000);
        Dialog popup = pinPopup();
        // For an automatic reward the validation text is visible, unlike the default check-in.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.validate_text).getVisibility());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // getNextStartedService consumes each intent, so other started services are skipped until
        // MSBLEService turns up.
        waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            return started != null && started.getComponent().getClassName().equals(MSBLEService.class.getName());
        }, 5000);

        // Ranging finds a beacon of the store: BeaconReceiver sends its Beacon_Ranged hit a second later.
        ArrayList<MSBeacon> beacons = new ArrayList<>();
        // Major 100 and minor 1 of the store UUID match AppFixtures.ENTRANCE.
        beacons.add(new MSBeacon(UUID.fromString("3b9e2c4a-7d1f-4e8b-9a6c-5f0d2e1b7c84"), 100, 1));
        app.sendBroadcast(new Intent("com.zensadex.beaconstac.intent.action.RANGED_BEACON")
                .putParcelableArrayListExtra("beacons", beacons));
        // Advancing the main looper's clock lets that delayed work run; without it the text would
        // not change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> text(popup, R.id.validate_text).equals("VALIDATED"), 10000);
        // Once validated, the progress bar is hidden while the popup stays open.
        assertEquals(View.GONE, popup.findViewById(R.id.validate_bar).getVisibility());
        assertTrue(popup.isShowing());
    }

    @Test
    public void refusedAutomaticCheckinLeavesTheEarlierPopup() throws Exception {
        quickCheckin(reward("r101-coffee", "{\"active\":true}"));
        waitFor(() -> pinPopup() != null, 10000);
        Dialog popup = pinPopup();

        // The server refuses the cake: its validation poll ends unanswered.
        quickCheckin(reward("r101-cake", "{\"active\":true,\"automatic\":true}"));
        // This has the longest wait in the file, because the refusal dialog appears only after the
        // validation poll runs out.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "You're not in the store!"
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 15000);
        // The coffee popup from the first check-in is still showing after the second one is
        // refused.
        assertTrue(popup.isShowing());
    }

    @Test
    public void lockedRewardShowsItsRejectMessageWithoutRequest() throws Exception {
        quickCheckin(reward("r101-cake", "{\"active\":false,\"reject_message\":\"Visit 5 times first.\"}"));
        waitFor(() -> ShadowToast.getLatestToast() != null, 5000);
        // An inactive reward with a reject_message shows that text as a toast.
        assertEquals("Visit 5 times first.", ShadowToast.getTextOfLatestToast());

        quickCheckin(reward("r103-bookmark", "{\"active\":false}"));
        // Without a reject_message, a fixed default text is shown instead.
        waitFor(() -> ShadowToast.getTextOfLatestToast().equals("Sorry you are yet to unlock the reward"), 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one more second idle, no check-in request has reached the server for either locked
        // reward.
        assertTrue(AppApi.checkins().isEmpty());
        assertNull(pinPopup());
    }

    @Test
    public void serverErrorShowsOopsWithTheServersDescription() throws Exception {
        // The app thinks the cake is unlocked; the server knows better.
        quickCheckin(reward("r101-cake", "{\"active\":true}"));
        // The server's refusal appears as an alert titled OOPS, with the server's description as
        // its message.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "OOPS".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10000);
        assertEquals("Visit 5 times to unlock the Birthday Cake.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(pinPopup());
    }

    @Test
    public void treasureHuntClueShowsItsImageDialog() throws Exception {
        quickCheckin(reward("r102-fountain", "{\"active\":true,\"type\":\"treasureHuntClue\",\"beacon_id\":\"b1\","
                + "\"big_image\":\"https://cdn.zalrevio.example/hunt/fountain.png\",\"dialog_text\":\"Find the clock.\"}"));
        // The clue dialog is shown right after quickCheckin, without any wait or location fix.
        Dialog clue = ShadowDialog.getLatestDialog();
        assertTrue(clue.isShowing());
        assertEquals("Find the clock.", text(clue, R.id.text));
        // The OK button dismisses the clue dialog.
        clue.findViewById(R.id.btn_ok).performClick();
        assertFalse(clue.isShowing());

        quickCheckin(reward("r102-clock", "{\"active\":true,\"type\":\"treasureHuntClue\",\"beacon_id\":\"b1\","
                + "\"big_image\":\"https://cdn.zalrevio.example/hunt/clock.png\"}"));
        // Without dialog_text, the clue dialog hides its text view.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.text).getVisibility());
        // Neither clue sends a check-in.
        assertTrue(AppApi.checkins().isEmpty());
    }

    @Test
    public void treasureHuntBadgeChecksInAndShowsPin() throws Exception {
        // The reward is decoded directly because it needs vendor 102 and its own caption, which
        // reward() cannot produce.
        quickCheckin(RewardsObject.decodeFromServer(new JSONObject("{\"_id\":\"r102-badge\",\"caption\":\"Hunter Badge\","
                + "\"vendor\":{\"_id\":\"102\"},\"params\":{\"active\":true,\"type\":\"treasureHuntBadge\"}}")));
        waitFor(() -> pinPopup() != null, 10000);
        // The badge's own controller: no "Waiting for Location" dialog as the default check-in has.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
        // The badge's PIN popup shows the pin the server returned for the check-in.
        assertEquals(AppApi.checkins().get(0).getString("pin"), text(pinPopup(), R.id.tv_rewardUniqueCode));
        assertEquals("Hunter Badge", text(pinPopup(), R.id.tv_title1));
    }
}
