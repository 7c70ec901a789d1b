/*
 * Notification that opens VendorActivity on page 1 for one vendor. Title and message are set on
 * the builder at construction. setIntents, run by push, wraps the target intent with this class's
 * analytics map and adds a BigTextStyle so a long message can be expanded before building.
 * GeoNotification reuses this path and changes only the analytics data.
 */
package com.zalrevio.app.Handlers.Notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zalrevio.app.Activities.VendorScreens.VendorActivity;

import java.util.HashMap;

public class VendorNotification extends AbstractZalrevioNotification {

    private String title, message;
    private final String vendor_id;

    public VendorNotification(Context context, String title, String message, String vendor_id) {
        super(context);
        builder.setContentTitle(title);
        builder.setContentText(message);

        this.title = title;
        this.message = message;
        this.vendor_id = vendor_id;

    }

    @Override
    protected Intent getTargetIntent() {
        Intent resultIntent = new Intent(context, VendorActivity.class);
        resultIntent.putExtra("vendor_id", vendor_id);
        resultIntent.putExtra("start_page", 1);
        return resultIntent;
    }

    /**
     * Uses the same request code 0 as the default, and calls getAnalyticsData directly so a
     * subclass override still applies.
     */
    @Override
    protected void setIntents() {
        builder.setContentIntent(getWrapperPendingIntent(getTargetIntent(), getAnalyticsData(), 0));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        notification = builder.build();
    }

    /**
     * Clicks are tagged type "vendor" together with vendor_id. Subclasses may replace this map, as
     * GeoNotification does.
     */
    @Override
    protected HashMap<String, String> getAnalyticsData() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "vendor");
        map.put("vendor_id", vendor_id);
        return map;
    }

}
