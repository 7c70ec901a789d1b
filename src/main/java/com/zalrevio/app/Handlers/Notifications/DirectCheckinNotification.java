/*
 * Shows a check-in notification offering one or two rewards, each opening VendorActivity on page 1
 * for that reward's vendor. All wiring happens in setIntents, which push runs just before
 * notifying: each reward gets a wrapped PendingIntent tagged with its button_position. That
 * PendingIntent is used both as a notification action and as the click target of a RemoteViews
 * button. The second button and action exist only when reward2 is non-null.
 */
package com.zalrevio.app.Handlers.Notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.zalrevio.app.Activities.VendorScreens.VendorActivity;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.app.R;
import com.zalrevio.app.Utils.Logg;

import java.util.HashMap;

public class DirectCheckinNotification extends AbstractZalrevioNotification {

    private final RewardsObject reward1;
    private final RewardsObject reward2;
    private final RemoteViews view;
    private String title;
    private String message;

    public DirectCheckinNotification(Context ctx, RewardsObject reward1, RewardsObject reward2, String title, String message) {
        super(ctx);
        this.reward1 = reward1;
        this.reward2 = reward2;
        view = new RemoteViews(ctx.getPackageName(), R.layout.direct_checkin_notification);
        this.title = title;
        this.message = message;
    }

    @Override
    protected void setIntents() {
        Logg.d("DCN", "Showing DCN");

        Intent offer1 = new Intent(context, VendorActivity.class);
        offer1.putExtra("reward", reward1);
        offer1.putExtra("start_page", 1);
        offer1.putExtra("vendor_id", reward1.vendorId);

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "direct_checkin");
        map.put("button_position", "1");
        map.put("reward_id", reward1.rewardId);
        map.put("vendor_id", reward1.vendorId);

        // Request code 0 here and 1 for the second reward become notif_id*2 and notif_id*2+1 in
        // the wrapper, so the two buttons keep separate extras; for notif_id 3 the codes are 6 and
        // 7.
        PendingIntent pOffer1 = getWrapperPendingIntent(offer1, map, 0);

        view.setOnClickPendingIntent(R.id.dcn_button1, pOffer1);
        view.setTextViewText(R.id.dcn_button1, reward1.caption);

        // With one reward the action label may run to 25 characters; with two, each label is cut
        // to 11 so both fit.
        builder.addAction(R.drawable.ic_action_accept, shortenOfferText(reward1.caption, reward2 == null ? 25 : 11), pOffer1);


        if(reward2 != null) {
            view.setViewVisibility(R.id.dcn_button2, View.VISIBLE);
            Intent offer2 = new Intent(context, VendorActivity.class);
            offer2.putExtra("reward", reward2);
            offer2.putExtra("start_page", 1);
            offer2.putExtra("vendor_id", reward2.vendorId);

            HashMap<String, String> map2 = new HashMap<String, String>();
            map2.put("type", "direct_checkin");
            map2.put("button_position", "2");
            map2.put("reward_id", reward2.rewardId);
            map2.put("vendor_id", reward2.vendorId);

            PendingIntent pOffer2 = getWrapperPendingIntent(offer2, map2, 1);

            view.setOnClickPendingIntent(R.id.dcn_button2, pOffer2);
            view.setTextViewText(R.id.dcn_button2, reward2.caption);

            builder.addAction(R.drawable.ic_action_accept, shortenOfferText(reward2.caption, 11), pOffer2);

        } else {
            view.setViewVisibility(R.id.dcn_button2, View.GONE);
        }

        builder.setContentTitle(title);
        builder.setContentText(message);

        // The body reuses pOffer1, so a plain tap opens the first reward and is logged as
        // button_position 1.
        builder.setContentIntent(pOffer1);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(title).setSummaryText(message));
        notification = builder.build();

    }

    /**
     * Truncates to length characters and appends an ellipsis, so 'Free coffee with any meal' at 11
     * becomes 'Free coffee...'; a caption of 11 or fewer characters is returned unchanged.
     */
    private CharSequence shortenOfferText(String caption, int length) {
        if(caption.length() > length)
            return caption.substring(0, length) + "...";
        else return caption;
    }

    /**
     * The overridden setIntents builds its own intents and does not call this.
     */
    @Override
    protected Intent getTargetIntent() {
        return null;
    }
}
