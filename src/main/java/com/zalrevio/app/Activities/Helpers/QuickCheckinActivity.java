package com.zalrevio.app.Activities.Helpers;

import android.app.Activity;
import android.os.Bundle;

import com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinController;
import com.zalrevio.app.Models.RewardsObject;

/**
 * Entry point that starts a check-in for the reward carried in the "reward" extra.
 */
public class QuickCheckinActivity extends Activity {

    public static final String TAG = "QUICK-CHECKIN";

    @Override
    protected void onCreate(Bundle savedInsanceState) {
        super.onCreate(savedInsanceState);

        RewardsObject obj = (RewardsObject) getIntent().getSerializableExtra("reward");

        // The reward goes straight to the controller, with null as the third argument. No layout
        // is set here.
        CheckinController.openCheckinDirectly(this, obj, null);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

}
