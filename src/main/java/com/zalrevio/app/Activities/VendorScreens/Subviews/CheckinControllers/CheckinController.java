/*
 * Routes a reward's check-in to a handler chosen by its type string: "facebookCheckin" goes to the
 * Facebook flow after conversion to a FacebookRewardObject, "treasureHuntClue" and
 * "treasureHuntBadge" go to their treasure-hunt controllers, and every other type falls to the
 * default location-based check-in. The Activity and Fragment overloads choose identically; the
 * Fragment one passes fragment.getActivity() to the non-Facebook handlers, and only the Facebook
 * branch uses the CallbackManager.
 */
package com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.TreasureHunt.TreasureHuntBadgeController;
import com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.TreasureHunt.TreasureHuntClueController;
import com.zalrevio.app.Models.FacebookRewardObject;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.app.Utils.Logg;
import com.facebook.CallbackManager;

import org.json.JSONException;

public class CheckinController {
	public CallbackManager manager;

	public static void openCheckinDirectly(Activity activity,
										   RewardsObject reward, CallbackManager manager)
	{
		Logg.d("Checkin-Controller", "Opening RType: " + reward.type);
		// reward.type must be non-null, since equals is called on it before any branch is chosen.
		if(reward.type.equals("facebookCheckin"))
		{
			// A conversion failure is only printed, so no check-in dialog opens for that reward.
			try {
				FacebookCheckinAlertController.openCheckin(activity, FacebookRewardObject.convertToFacebookReward(reward), manager);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(reward.type.equals("treasureHuntClue"))
		{
			TreasureHuntClueController.openCheckinDirectly(activity, reward);
		} else if(reward.type.equals("treasureHuntBadge"))
		{
			TreasureHuntBadgeController.openCheckinDirectly(activity, reward);
		} else
		{
			DefaultCheckinAlertController.openCheckinDirectly(activity, reward);
		}
	}

	public static void openCheckinDirectly(Fragment fragment,
										   RewardsObject reward, CallbackManager manager)
	{
		Logg.d("Checkin-Controller", "Opening RType: " + reward.type);

		if(reward.type.equals("facebookCheckin"))
		{
			try {
				FacebookCheckinAlertController.openCheckin(fragment, FacebookRewardObject.convertToFacebookReward(reward), manager);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(reward.type.equals("treasureHuntClue"))
		{
			TreasureHuntClueController.openCheckinDirectly(fragment.getActivity(), reward);
		} else if(reward.type.equals("treasureHuntBadge"))
		{
			TreasureHuntBadgeController.openCheckinDirectly(fragment.getActivity(), reward);
		} else
		{
			DefaultCheckinAlertController.openCheckinDirectly(fragment.getActivity(), reward);
		}
	}
}
