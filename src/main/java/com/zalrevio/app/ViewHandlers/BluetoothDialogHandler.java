/*
 * Builds a title-less dialog from the bluetooth layout that back presses and outside touches
 * cannot close. Its OK button records in the shared application data that the dialog was shown,
 * then dismisses it.
 */
package com.zalrevio.app.ViewHandlers;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.zalrevio.app.MainApplication;
import com.zalrevio.app.R;

public class BluetoothDialogHandler {

    Dialog dialog;

    View btn_ok;

    public BluetoothDialogHandler(Activity activity){
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bluetooth);
        // With both cancel paths off, the OK handler is the one place the shown flag gets set.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        btn_ok = dialog.findViewById(R.id.btn_ok);

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.getInstance().data.userMain.setBluetoothDialogShown();
                dialog.dismiss();
            }
        });
    }

    public void showDialog(){
        dialog.show();
    }
}
