package com.zalrevio.app.Activities.HomeScreens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalrevio.app.Activities.GiftBoxScreen.GiftBoxActivity;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.FeedbackHandlerMain;
import com.zalrevio.app.R;
import com.zalrevio.app.ViewHandlers.BluetoothDialogHandler;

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

        // The form shows first, so the Bluetooth dialog ends up on top of it.
        FeedbackHandlerMain.getInstance(getApplicationContext()).showFeedbackForLastIncompleteForm(this);

        if (!MainApplication.getInstance().data.userMain.isBluetoothDialogShown()) {
            new BluetoothDialogHandler(this).showDialog();
        }
    }
}
