/*
 * Shows a treasure-hunt clue in a modal dialog. The constructor builds a title-less layout, starts
 * loading the image URL into its image view, fills or hides the caption, and makes the OK button
 * dismiss the dialog; showDialog then puts it on screen.
 */
package com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.TreasureHunt;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrevio.app.R;
import com.koushikdutta.ion.Ion;

public class THClueDialogHandler {

    Dialog dialog;
    View btn_ok;
    private final ImageView imageView;
    private final TextView textView;
    private final Context context;
    private final String imageURL;

    public THClueDialogHandler(Context context, String imageURL, String textString) {

        this.context = context;
        this.imageURL = imageURL;

        dialog = new Dialog(this.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_generic_imageview);
        // Neither the back key nor a tap outside closes it, so the OK button is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        btn_ok = dialog.findViewById(R.id.btn_ok);
        imageView = (ImageView) dialog.findViewById(R.id.image);
        textView = (TextView) dialog.findViewById(R.id.text);

        Ion.with(imageView).load(this.imageURL);
        // A null caption sets the text view to GONE, which takes it out of the layout so no empty
        // space is left under the image.
        if (textString == null) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(textString);
        }

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    public void showDialog() {
        dialog.show();
    }
}
