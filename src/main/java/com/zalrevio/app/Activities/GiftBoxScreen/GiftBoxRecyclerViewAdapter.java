/*
 * Binds a list of GiftBoxItem rewards into expandable RecyclerView rows, each showing the vendor
 * name, caption, description and image, plus an overlay when the reward is locked. Tapping a row
 * toggles it open. The click handler records this in a single static expanded position, which
 * onBindViewHolder reads, so rows are redrawn through notifyItemChanged rather than by editing
 * views directly. The redeem button hands the bound item and the shared Facebook CallbackManager
 * to CheckinController, while the gift button only shows a toast.
 */
package com.zalrevio.app.Activities.GiftBoxScreen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinController;
import com.zalrevio.app.GenUtils;
import com.zalrevio.app.GiftBoxItem;
import com.zalrevio.app.R;
import com.facebook.CallbackManager;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

public class GiftBoxRecyclerViewAdapter extends RecyclerView.Adapter<GiftBoxRecyclerViewAdapter.ListItemViewHolder> {

    public boolean NotNow;
    /**
     * Static, so it is shared by every adapter instance; -1 means no row is expanded.
     */
    private static int expandedPosition = -1;
    ProgressDialog progressDialog;
    /**
     * Static and overwritten by each constructor call, so every instance uses the activity passed
     * most recently.
     */
    static Activity activity;
    private ArrayList<GiftBoxItem> values;
    /** Gets the Facebook share dialog's result; GiftBoxActivity forwards its activity results here. */
    CallbackManager callbackManager = CallbackManager.Factory.create();

    GiftBoxRecyclerViewAdapter(ArrayList<GiftBoxItem> offers, Activity activity) {
        this.values = offers;
        GiftBoxRecyclerViewAdapter.activity = activity;
    }

    @Override
    public GiftBoxRecyclerViewAdapter.ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.giftbox_item_layout, viewGroup, false);

        GiftBoxRecyclerViewAdapter.ListItemViewHolder holder = new ListItemViewHolder(itemView);

        // The row click listener reads this tag to find the holder's current adapter position,
        // rather than the position captured at bind time, which can change after the list shifts.
        holder.itemView.setTag(holder);

        return holder;
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder holder, final int position) {
        holder.currentItem = values.get(position);
        final GiftBoxItem current = values.get(position);

        holder.caption.setText(current.getVendorName());
        holder.vendorId = current.getVendorId();
        holder.extraDesc.setText(current.getDescription());
        holder.timeInterval.setText(current.extra_text);
        // Captions of 32 or more characters keep their first 32 and get "..." appended, so a
        // 40-character caption shows as 35 characters.
        String desc = current.getCaption();
        if (desc.length() >= 32) {
            desc = desc.substring(0, 32) + "...";
        }
        holder.description.setText(desc);
        // Ion loads the image URL asynchronously into the recycled ImageView.
        Ion.with(holder.image).load(current.getImageUrl());


        if (current.unlocked) {
            //OFFER IS AVAILABLE

            holder.overlay.setVisibility(View.GONE);

        } else {
            //OFFER IS NOT AVAILABLE

            holder.overlay.setVisibility(View.VISIBLE);
        }

        // Expansion comes only from expandedPosition, so every rebind resets the expand area and
        // arrows to match it.
        if (position == expandedPosition) {

            holder.collapse.setVisibility(View.VISIBLE);
            holder.uparrow.setVisibility(View.VISIBLE);
            holder.downarrow.setVisibility(View.GONE);
        } else {
            holder.collapse.setVisibility(View.GONE);
            holder.uparrow.setVisibility(View.GONE);
            holder.downarrow.setVisibility(View.VISIBLE);
        }

        holder.giftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Toast.makeText(activity, "This feature is launching soon.", Toast.LENGTH_SHORT).show();
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) view.getTag();
                // Tapping the row that is already open collapses it.
                if (expandedPosition == holder.getPosition()) {
                    expandedPosition = -1;
                    notifyItemChanged(holder.getPosition());
                } else {

                    // Check for an expanded view, collapse if you find one


                    if (expandedPosition >= 0) {
                        int prev = expandedPosition;
                        // This only schedules a rebind. expandedPosition is changed right after,
                        // so when the old row is rebound it no longer matches and collapses,
                        // leaving at most one row open.
                        notifyItemChanged(prev);
                    }
                    // Set the current position to "expanded"
                    expandedPosition = holder.getPosition();
                    notifyItemChanged(expandedPosition);

                }

            }
        });
        // The listener captures this bind's item, so a recycled holder gets a fresh listener on
        // each bind.
        holder.redeemButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens check-in for the bound item.
                CheckinController.openCheckinDirectly(activity, current, callbackManager);

            }
        });
    }

    @Override
    public int getItemCount() {
        return values.size();
    }

    /**
     * Dismisses any dialog still showing before creating a new one through
     * GenUtils.generateLoader, so the field refers to one loader at a time.
     */
    private void showLoader(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = GenUtils.generateLoader(activity, message);
    }

    private void hideLoader() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Looks up the row's child views once per inflated row; vendorName and vendorId start empty,
     * and vendorId is reset on each bind.
     */
    public static final class ListItemViewHolder extends RecyclerView.ViewHolder {
        public GiftBoxItem currentItem;


        View freebielayout;
        public ImageView image;
        TextView caption;
        View overlay;
        TextView description;
        ImageView gifticon;
        public Button redeemButton;
        public Button giftButton;
        public LinearLayout collapse;
        public ImageView uparrow;
        public ImageView downarrow;
        public TextView timeInterval;
        public TextView extraDesc;
        public String vendorName;
        public String vendorId;


        public ListItemViewHolder(View itemView) {
            super(itemView);
            freebielayout = itemView.findViewById(R.id.freebielayout);
            image = (ImageView) itemView.findViewById(R.id.freebieimage);
            caption = (TextView) itemView.findViewById(R.id.freebiename);
            overlay = itemView.findViewById(R.id.overlay);
            description = (TextView) itemView.findViewById(R.id.freebiedescription);
            redeemButton = (Button) itemView.findViewById(R.id.redeemgift);
            giftButton = (Button) itemView.findViewById(R.id.gifttouser);
            collapse = (LinearLayout) itemView.findViewById(R.id.expandArea);
            uparrow = (ImageView) itemView.findViewById(R.id.uparrow);
            downarrow = (ImageView) itemView.findViewById(R.id.downarrow);
            extraDesc = (TextView) itemView.findViewById(R.id.extradescription);
            timeInterval = (TextView) itemView.findViewById(R.id.timeinterval);
            vendorName = "";
            vendorId = "";
        }


    }


}
