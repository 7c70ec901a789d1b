package com.zalrevio.app.Handlers.Notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.zalrevio.app.Activities.Helpers.NotificationHelperActivity;
import com.zalrevio.app.R;

import java.util.HashMap;

/**
 * Base for app notifications. The constructor sets shared builder defaults, subclasses supply the
 * target intent and an optional analytics map, and push builds and posts the notification.
 */
public abstract class AbstractZalrevioNotification {

    private String bigText;
    protected NotificationCompat.Builder builder;
    protected Notification notification;
    protected Intent targetWrapper;
    protected int notif_id;

    public int getNotificationID() {
        return notif_id;
    }

    protected Context context;

    static int num_notifs = 0;

    public AbstractZalrevioNotification(Context ctx) {

        context = ctx;

        builder = new NotificationCompat.Builder(ctx);
        builder.setTicker("Zalrevio");
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setSmallIcon(R.drawable.ic_launcher);
        // Pattern in milliseconds: wait 0, vibrate 1000, pause 1000, vibrate 1000, pause 1000.
        builder.setVibrate(new long[]{0, 1000, 1000, 1000, 1000});

        // Each instance takes the next value of a process-wide counter that starts at 0.
        notif_id = num_notifs++;

        targetWrapper = new Intent(ctx, NotificationHelperActivity.class);

    }

    protected PendingIntent getWrapperPendingIntent(Intent intent, int requestCode) {
        return getWrapperPendingIntent(intent, null, requestCode);
    }

    /**
     * A click opens NotificationHelperActivity first, carrying the real target, this
     * notification's id and the props map when it is non-null. Each PendingIntent gets its own
     * copy of the wrapper and a request code made of this notification's id and requestCode, so
     * FLAG_UPDATE_CURRENT never replaces the extras of another live notification or button.
     */
    protected PendingIntent getWrapperPendingIntent(Intent intent, HashMap<String, String> props, int requestCode) {
        targetWrapper.putExtra("target", intent);
        targetWrapper.putExtra("notif_id", notif_id);

        if(props != null)
            targetWrapper.putExtra("props", props);
        return PendingIntent.getActivity(context, notif_id * 2 + requestCode, new Intent(targetWrapper), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected HashMap<String, String> getAnalyticsData() {
        return null;
    }

    /**
     * Default wiring: the content intent uses request code 0 of this notification.
     */
    protected void setIntents() {
        HashMap<String, String> h = getAnalyticsData();
        builder.setContentIntent(getWrapperPendingIntent(getTargetIntent(), h,  0));
        notification = builder.build();
    }

    protected abstract Intent getTargetIntent();

    public void push(int notif_id) {
        setIntents();

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(notif_id, notification);

    }

    public void push() {
        push(notif_id);
    }

}
