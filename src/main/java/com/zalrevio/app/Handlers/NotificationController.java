/*
 * Builds and posts system notifications that open the home screen when tapped, and cancels them by
 * id. A single shared controller keeps the context it was first created with. Callers pass an id,
 * such as one of the class constants, so posting again with the same id replaces the earlier
 * notification rather than adding a second one.
 */
package com.zalrevio.app.Handlers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.zalrevio.app.Activities.HomeScreens.HomeActivity;
import com.zalrevio.app.R;
import com.zalrevio.app.Storage.SharedPrefs;

public class NotificationController {
    public static final int STANDARD_NOTIFICATION = 1220,
            REVIEW_NOTIFICATION = 1121,
            GIFT_NOTIFICATION = 1221,
            BIRTHDAY_NOTIFICATION = 1122;
    private static final String TAG = "NOTIFCONTROLLER";
    static NotificationController instance;
    Context mContext;
    SharedPrefs sPrefs;

    private NotificationController(Context context) {
        this.mContext = context;
        sPrefs = SharedPrefs.getInstance(context);
    }

    /**
     * Lazily creates the single instance; later calls ignore their context argument and reuse the
     * first one.
     */
    public static NotificationController getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationController(context);
        }
        return instance;
    }

    /**
     * Strings over 30 characters are cut to their first 25 plus "...", so a 40-character name
     * becomes 28 characters; 30 or fewer come back unchanged.
     */
    private String getTrimmedString(String name) {
        String title = name;
        int limit = 30;
        if (title.length() > limit) {
            int new_length = limit - 5;
            title = title.substring(0, new_length) + "...";
        }
        return title;
    }

    public void showNotification(String title, String content, String content_big, int id) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setTicker("Zalrevio");
        // When a long text is given it shows in the expanded view, with the short content reused
        // as the summary line.
        if (content_big != null) {
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(content_big).setSummaryText(content));
        }
        Intent resultIntent = new Intent(mContext, HomeActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent, which is updated in place on each post.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(id, mBuilder.build());
    }

    public void hideNotification(int notifyId) {
        NotificationManager nMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancel(notifyId);
    }
}
