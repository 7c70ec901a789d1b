/*
 * Plain notification whose tap opens GiftBoxActivity through the helper wrapper. It uses the base
 * class's default setIntents with request code 0 and analytics type gift.
 */
package com.zalrevio.app.Handlers.Notifications;

import android.content.Context;
import android.content.Intent;

import com.zalrevio.app.Activities.GiftBoxScreen.GiftBoxActivity;

import java.util.HashMap;

public class GiftNotification extends AbstractZalrevioNotification {

    /**
     * Title and message go straight into the builder; nothing else is stored.
     */
    public GiftNotification(Context context, String title, String message) {
        super(context);
        builder.setContentTitle(title);
        builder.setContentText(message);
    }

    @Override
    protected Intent getTargetIntent() {
        return new Intent(context, GiftBoxActivity.class);
    }


    @Override
    protected HashMap<String, String> getAnalyticsData() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "gift");
        return map;
    }

}
