package com.zalrevio.app.Activities.HomeScreens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.zalrevio.app.Activities.GiftBoxScreen.GiftBoxActivity;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.FeedBackFormObject;
import com.zalrevio.app.Models.FeedbackHandlerMain;
import com.zalrevio.app.R;
import com.zalrevio.app.Utils.Router;
import com.zalrevio.app.ViewHandlers.BluetoothDialogHandler;

import org.json.JSONArray;

/**
 * The launcher screen. On the first start it asks for Bluetooth once; on every start it brings
 * back the last feedback form not yet answered. Its button leads to the gift box.
 */
public class HomeActivity extends Activity {

    public static final String TAG = "HOME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        findViewById(R.id.btn_giftbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, GiftBoxActivity.class));
            }
        });

        if (!MainApplication.getInstance().data.userMain.isBluetoothDialogShown()) {
            new BluetoothDialogHandler(this).showDialog();
        }

        // The user's pending forms join the cached ones, then the last incomplete form shows;
        // when the server can't be reached, from the cache alone.
        final FeedbackHandlerMain feedback = FeedbackHandlerMain.getInstance(getApplicationContext());
        MainApplication.getInstance().getRequestQueue().add(new JsonArrayRequest(Router.Feedback.getPendingForms(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        for (FeedBackFormObject form : FeedBackFormObject.decodeFromServer(getApplicationContext(), response)) {
                            if (!isCached(feedback, form.id)) {
                                feedback.addNewForm(form);
                            }
                        }
                        feedback.saveCacheDataLocally();
                        feedback.showFeedbackForLastIncompleteForm(HomeActivity.this);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        feedback.showFeedbackForLastIncompleteForm(HomeActivity.this);
                    }
                }));
    }

    private static boolean isCached(FeedbackHandlerMain feedback, String formId) {
        for (FeedBackFormObject cached : feedback.getAllForms()) {
            if (cached.id.equals(formId)) {
                return true;
            }
        }
        return false;
    }
}
