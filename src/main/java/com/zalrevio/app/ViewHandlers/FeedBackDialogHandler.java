/*
 * Builds a feedback dialog from a FeedBackFormObject, adding one row per question with its text
 * and a yellow-tinted star RatingBar; each rating change is written straight into that question
 * object. Submit copies the remark into the form, calls submitToServer and closes. Skip marks the
 * form sent, has the FeedbackHandlerMain singleton save its cache locally, and closes. The form is
 * mutated in place, so later code sees whatever state the dialog left.
 */
package com.zalrevio.app.ViewHandlers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalrevio.app.Models.FeedBackFormObject;
import com.zalrevio.app.Models.FeedbackHandlerMain;
import com.zalrevio.app.R;

public class FeedBackDialogHandler {

    FeedBackFormObject form;

    Dialog dialog;

    LinearLayout form_questions_cont;

    EditText et_remark;
    View btn_submit;
    View btn_skip;

    public FeedBackDialogHandler(final Activity activity, final FeedBackFormObject form){
        this.form = form;
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.feedback_dialog);
        dialog.setTitle(form.form_title);

        form_questions_cont = (LinearLayout)dialog.findViewById(R.id.form_questions_cont);

        et_remark = (EditText)dialog.findViewById(R.id.et_remark);
        btn_submit = dialog.findViewById(R.id.btn_submit);
        btn_skip = dialog.findViewById(R.id.btn_skip);

        // Rows follow the order of form.questions; an empty list shows only the remark field and
        // buttons.
        for(final FeedBackFormObject.Question question : form.questions){
            LayoutInflater inflater = LayoutInflater.from(activity);
            View itemView = inflater.inflate(R.layout.feedback_dialog_item, null);
            TextView tv_question = (TextView)itemView.findViewById(R.id.tv_question);
            RatingBar ratingBar = (RatingBar)itemView.findViewById(R.id.ratingBar);
            // All three layers of the progress drawable get the same SRC_ATOP yellow filter, so
            // empty and filled stars share one colour.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(2).setColorFilter(activity.getResources().getColor(R.color.colorYellow), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(1).setColorFilter(activity.getResources().getColor(R.color.colorYellow), PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(0).setColorFilter(activity.getResources().getColor(R.color.colorYellow), PorterDuff.Mode.SRC_ATOP);
            tv_question.setText(question.text);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // A question the user never rates keeps whatever rating it already held.
                    question.rating = rating;
                }
            });
            form_questions_cont.addView(itemView);
        }


        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remark is stored before submitToServer so the upload includes it; the dialog
                // closes once that call returns.
                form.remark = et_remark.getText().toString();
                form.submitToServer();
                dialog.dismiss();
            }
        });

        btn_skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                form.sent = true;
                FeedbackHandlerMain.getInstance(activity).saveCacheDataLocally();
                dialog.dismiss();
            }
        });
    }

    public void showDialog(){
        dialog.show();
    }

}
