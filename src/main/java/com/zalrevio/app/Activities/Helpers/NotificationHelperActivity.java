/*
 * Records a Notification_Opened analytics event for a tapped notification, then launches the
 * Intent that the notification carried. The event is tagged with type direct_checkin. Each entry
 * of the serializable props map becomes one more dimension, and the target screen starts only
 * after the analytics call is issued.
 */
package com.zalrevio.app.Activities.Helpers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalrevio.app.GenUtils;
import com.zalrevio.app.Utils.Logg;

import java.util.HashMap;
import java.util.Map;

public class NotificationHelperActivity extends Activity {

    public static final String TAG = "NOTIFICATION-HELPER";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logg.d(TAG, "Notification Clicked.");

        super.onCreate(savedInstanceState);

        Intent targetIntent = getIntent().getParcelableExtra("target");
        HashMap<String, String> analyticsProps = (HashMap<String, String>) getIntent().getSerializableExtra("props");

        Uri.Builder b = GenUtils.getDefaultAnalyticsUriBuilder(this, "Notification_Opened");
        b.appendQueryParameter("dimensions[type]", "direct_checkin");
        // The props extra must be present. Each entry k to v is appended as dimensions[k]=v, so a
        // map holding source to push adds dimensions[source]=push.
        for (Map.Entry<String, String> e: analyticsProps.entrySet()) {
            b.appendQueryParameter("dimensions[" + e.getKey() + "]", e.getValue());
        }
        GenUtils.putAnalytics(this, TAG, b.build().toString());

        Logg.d(TAG, "Starting activity.");
        startActivity(targetIntent);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

}
