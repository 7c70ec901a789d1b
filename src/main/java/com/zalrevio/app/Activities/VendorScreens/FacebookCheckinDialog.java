/*
 * Builds a Facebook Open Graph restaurant.visited story for one place and shows it in the Facebook
 * share dialog, reporting the outcome through FacebookDialogCallback. A constructor fixes the
 * host, either an activity or a fragment, and the story text. start then assembles the object,
 * action and content, registers the callback on the supplied CallbackManager and shows the dialog.
 * The host must forward its onActivityResult to that same CallbackManager, as QuickCheckinActivity
 * does, or no outcome is delivered.
 */
package com.zalrevio.app.Activities.VendorScreens;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zalrevio.app.Utils.Logg;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;

public class FacebookCheckinDialog {

    public static final String TAG = "FACEBOOK-CHECKIN-DIALOG";

    /**
     * Each constructor sets only one of these hosts. start uses activity when it is non-null and
     * otherwise uses fragment.
     */
    public Activity activity;
    public Fragment fragment;

    private final String title;
    private final String description;
    private final String place_id;
    private final String image;

    public FacebookCheckinDialog(Activity hostActivity, String vendor_place_id, String title, String description, String image) {
        this.activity = hostActivity;
        this.title = title;
        this.description = description;
        this.place_id = vendor_place_id;
        this.image = image;
        Logg.d(TAG, "Facebook Checkin Dialog INIT: " + title + ", " + description + ", " + place_id + ", " + image);
    }

    public FacebookCheckinDialog(Fragment hostFragment, String vendor_place_id, String title, String description, String image) {
        this.fragment = hostFragment;
        this.title = title;
        this.description = description;
        this.place_id = vendor_place_id;
        this.image = image;
        Logg.d(TAG, "Facebook Checkin Dialog INIT: " + title + ", " + description + ", " + place_id + ", " + image);
    }

    public void start(final FacebookDialogCallback callback, CallbackManager callbackManager) {

        Logg.d(TAG, "Facebook Checkin Dialog Started.");

        // The Open Graph object describes the restaurant. Its title, description and image come
        // straight from the constructor arguments.
        ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                .putString("og:type", "restaurant.restaurant")
                .putString("og:title", this.title)
                .putString("og:description", this.description)
                .putString("og:image", this.image)
                .build();

        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType("restaurant.visited")
                .putObject("restaurant:restaurant", object)
                .build();

        // The preview property name must match the key the object was put under in the action,
        // restaurant:restaurant.
        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("restaurant:restaurant")
                .setAction(action)
                .setPlaceId(this.place_id)
                .build();

        ShareDialog shareDialog;
        if(this.activity != null) {
            shareDialog = new ShareDialog(this.activity);
        } else {
            shareDialog = new ShareDialog(this.fragment);
        }

        // Registration comes before show, so the result that reaches the CallbackManager already
        // has a listener.
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        callback.onSuccess(result.getPostId());
                    }

                    @Override
                    public void onCancel() {
                        callback.onCancel();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // Errors are reported as cancels, so callers cannot tell a failed share
                        // from a dismissed one.
                        callback.onCancel();
                    }
                });

        shareDialog.show(content);
    }


    /**
     * Implemented by callers of start. onSuccess receives the post id from the share result.
     */
    public static abstract class FacebookDialogCallback {
        public abstract void onSuccess(String postId);
        public abstract void onCancel();
    }

}
