/*
 * Runs a Facebook check-in and waits for the reward it earns: openCheckin opens a
 * FacebookCheckinDialog, and when the post succeeds it records an analytics event, shows a
 * cancelable wait dialog and long-polls for a "facebook_gift_received" event. A reward whose
 * params.for names the same post ID with type "Facebook_Action" is handed to
 * DefaultCheckinAlertController for the location check-in; any other outcome just closes the wait
 * dialog. The Activity and Fragment overloads share the static wait dialog and cancelled flag, so
 * the most recent call owns them.
 */
package com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalrevio.app.Activities.VendorScreens.FacebookCheckinDialog;
import com.zalrevio.app.GenUtils;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.FacebookRewardObject;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.app.Utils.Logg;
import com.zalrevio.app.Utils.Router;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookCheckinAlertController {

	/**
	 * Milliseconds, used both as the long-poll timeout passed in the event URL and as the Volley
	 * request timeout.
	 */
	public final static int SOCKET_TIMEOUT = 3000;
	private static ProgressDialog checkinWaitDialog;

	/**
	 * Set when the user cancels the wait dialog; the request keeps running, but its response is
	 * then ignored.
	 */
	private static boolean cancelled = false;

	public static void openCheckin(final Activity activity, final FacebookRewardObject model,
									CallbackManager manager)
			{
		checkinWaitDialog = new ProgressDialog(activity);
		checkinWaitDialog.setMessage("Waiting for your Reward");
		checkinWaitDialog.setCancelable(true);

		checkinWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				cancelled = true;
			}
		});

		// Cancelling the Facebook dialog only logs; the wait dialog is never shown in that case.
		new FacebookCheckinDialog(activity, model.vendorPlaceID, model.vendorName, model.vendorCaption, model.vendorImage)
				.start(new FacebookCheckinDialog.FacebookDialogCallback() {
			@Override
			public void onCancel() {
				Logg.d("FACEBOOK-CHECKIN-CONTROLLER", "Checkin Failed.");
			}

			@Override
			public void onSuccess(final String _postID) {
				String analyticsUrl = GenUtils.getDefaultAnalyticsUriBuilder(activity.getApplicationContext(), "Facebook_Checkin_Done")
						.appendQueryParameter("dimensions[vendor_id]", model.vendorID)
						.appendQueryParameter("dimensions[post_id]", _postID)
						.appendQueryParameter("dimensions[access_token]", AccessToken.getCurrentAccessToken().getToken())
						.build().toString();

				GenUtils.putAnalytics(activity.getApplicationContext(), "FACEBOOK-CHECKIN-CONTROLLER", analyticsUrl);

				//Set up the long-poll listener for the gift event
				String url = Router.Events.longPollForEvent("facebook_gift_received", SOCKET_TIMEOUT);

				// Reset before showing so a cancel from an earlier wait does not suppress this
				// response.
				cancelled = false;
				checkinWaitDialog.show();

				JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						if (!cancelled) {
							try {
								// Only a JSON boolean true passes; a string "true", false or any
								// other value closes the wait dialog, and a missing "result"
								// throws into the catch below.
								if (jsonObject.get("result").equals(new Boolean(true))) {
									RewardsObject reward = RewardsObject.decodeFromServer(jsonObject.getJSONObject("reward"));

									JSONObject forWhat = new JSONObject(reward.rawString)
											.getJSONObject("params")
											.getJSONObject("for");

									// The reward is accepted only when it points back to this
									// exact post ID and to a Facebook action, so gifts for other
									// posts just close the wait dialog.
									if(forWhat.getString("post_id").equals(_postID)
										&& forWhat.getString("type").equals("Facebook_Action")) {
										//This was your action
										checkinWaitDialog.dismiss();
										DefaultCheckinAlertController.openCheckinDirectly(activity, reward);
									} else {
										checkinWaitDialog.dismiss();
									}
								} else {
									checkinWaitDialog.dismiss();
								}
							} catch (JSONException ex) {
								checkinWaitDialog.dismiss();

								ex.printStackTrace();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						checkinWaitDialog.dismiss();
					}
				});

				// 3 s timeout with one retry, which the 1.0 multiplier grows to 6 s; a final
				// failure closes the wait dialog.
				req.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f));
				MainApplication.getInstance().getRequestQueue().add(req);

			}
		}, manager);

	}

	public static void openCheckin(final Fragment fragment, final FacebookRewardObject model,
								   CallbackManager manager)
	{
		checkinWaitDialog = new ProgressDialog(fragment.getActivity());
		checkinWaitDialog.setMessage("Waiting for your Reward");
		checkinWaitDialog.setCancelable(true);

		checkinWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				cancelled = true;
			}
		});

		new FacebookCheckinDialog(fragment, model.vendorPlaceID, model.vendorName, model.vendorCaption, model.vendorImage)
				.start(new FacebookCheckinDialog.FacebookDialogCallback() {
					@Override
					public void onCancel() {
						Logg.d("FACEBOOK-CHECKIN-CONTROLLER", "Checkin Failed.");
					}

					@Override
					public void onSuccess(final String _postID) {
						// Analytics get the profile ID joined to the post ID, e.g. "123" and "456"
						// give "123_456", while the match below still compares the bare _postID.
						String postID = Profile.getCurrentProfile().getId() + "_" + _postID;

						Logg.d("FACEBOOK-CHECKIN-CONTROLLER", "Checkin SUCCESS: " + _postID);

						String analyticsUrl = GenUtils.getDefaultAnalyticsUriBuilder(fragment.getActivity(),
								"Facebook_Checkin_Done")
								.appendQueryParameter("dimensions[vendor_id]", model.vendorID)
								.appendQueryParameter("dimensions[post_id]", postID)
								.appendQueryParameter("dimensions[access_token]", AccessToken.getCurrentAccessToken().getToken())
								.build().toString();

						GenUtils.putAnalytics(fragment.getActivity(), "FACEBOOK-CHECKIN-CONTROLLER", analyticsUrl);

						//Set up the long-poll listener for the gift event
						String url = Router.Events.longPollForEvent("facebook_gift_received", SOCKET_TIMEOUT);

						cancelled = false;
						checkinWaitDialog.show();

						JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject jsonObject) {
								if (!cancelled) {
									try {
											Logg.d("FCAC", "Got something: " + jsonObject);
											// Unlike the Activity overload, no "result" flag is
											// checked; a missing "reward" throws JSONException and
											// closes the wait dialog.
											RewardsObject reward = RewardsObject.decodeFromServer(jsonObject.getJSONObject("reward"));
											// The vendor ID comes from the Facebook model, and
											// makeCheckin later puts it in the check-in URL.
											reward.vendorId = model.vendorID;
											JSONObject forWhat = new JSONObject(reward.rawString)
													.getJSONObject("params")
													.getJSONObject("for");

											if(forWhat.getString("post_id").equals(_postID)
													&& forWhat.getString("type").equals("Facebook_Action")) {	//This was your action
												checkinWaitDialog.dismiss();
												DefaultCheckinAlertController.openCheckinDirectly(fragment.getActivity(), reward);
											} else {
												checkinWaitDialog.dismiss();
											}
									} catch (JSONException ex) {
										Logg.d("FCAC", "Failed to get reward.");
										checkinWaitDialog.dismiss();

										ex.printStackTrace();
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError volleyError) {
								checkinWaitDialog.dismiss();
							}
						});

						req.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f));
						MainApplication.getInstance().getRequestQueue().add(req);

					}
				}, manager);

	}
}
