/*
 * Opens a check-in for a reward passed in the intent without showing a screen of its own, and
 * hands the flow to CheckinController. The activity owns the CallbackManager that the flow uses
 * and forwards every activity result to it, which is how Facebook share results get back to the
 * controller.
 */
package com.zalrevio.app.Activities.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinController;
import com.zalrevio.app.Models.RewardsObject;
import com.facebook.CallbackManager;

public class QuickCheckinActivity extends Activity {

    public static final String TAG = "QUICK-CHECKIN";

    /** Gets the Facebook share dialog's result through onActivityResult. */
    CallbackManager callbackManager = CallbackManager.Factory.create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RewardsObject obj = (RewardsObject) getIntent().getSerializableExtra("reward");

        // The reward goes straight to the controller. No layout is set here.
        CheckinController.openCheckinDirectly(this, obj, callbackManager);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This call must follow super. Without it, callbacks registered on this manager never see
        // the share dialog's result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

}
