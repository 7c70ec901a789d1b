/*
 * Runs a treasure-hunt badge check-in. openCheckinDirectly gets the device location and passes it
 * to makeCheckin, which refuses a locked reward with a toast and otherwise sends a GET to the
 * check-in URL through the app-wide Volley queue. A response holding "vendor" leads to
 * getNewPopupWindow, which shows the returned pin with the reward caption, the description and the
 * current date and time. That popup closes itself when a countdown to the server's expiry ends,
 * five minutes by default. A failed request becomes an alert whose text comes from the error body
 * when that body can be parsed.
 */
package com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.TreasureHunt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalrevio.app.Handlers.ToastMain;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.app.MyLocation;
import com.zalrevio.app.R;
import com.zalrevio.app.Receivers.gcm.GCMRegistrar;
import com.zalrevio.app.Utils.Logg;
import com.zalrevio.app.Utils.Router;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TreasureHuntBadgeController {
    public static void openCheckinDirectly(final Context c, final RewardsObject model) {
        MyLocation loc = new MyLocation();
        // The location lookup reports back through a callback, so the check-in is made from there
        // rather than right away.
        loc.getLocation(c, new MyLocation.LocationResult() {

            @Override
            public void gotLocation(Location location) {
                makeCheckin(c, model, location);
            }
        });
    }

    public static void makeCheckin(final Context c, final RewardsObject model, Location location) {
        // The URL is built and logged even for a locked reward, but it is only sent in the
        // unlocked branch. The location must be non-null here because its coordinates are read at
        // once.
        String url = Router.VendorScreen.checkInAReward(model.rewardId, model.vendorId,
                GCMRegistrar.getRegistrationId(c), location.getLatitude(), location.getLongitude(), model.automatic);

        Logg.d("FreebieDescription", "checkin url - " + url);
        // A locked reward never reaches the server. The reward's own reject message is shown when
        // it has one, otherwise a generic notice.
        if (!model.unlocked) {
            if (model.reject_message != null) {
                ToastMain.showSmartToast(c, "" + model.reject_message);
            } else {
                ToastMain.showSmartToast(c, "Sorry you are yet to unlock the reward");
            }
        } else {
            // Volley runs these listeners on the main thread, which lets them create toasts and
            // dialogs directly.
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(),
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Only the presence of a "vendor" key marks success; its value is
                                // never read. If "pin" is missing, getNewPopupWindow throws a
                                // JSONException, which is caught here and only printed, so no
                                // popup appears.
                                if (response.has("vendor")) {
                                    Toast.makeText(c, "Please show the code to the staff to claim your reward",
                                            Toast.LENGTH_SHORT).show();

                                    getNewPopupWindow(c, response, model);

                                } else {
                                    Toast.makeText(c, "Check In Failed. Please try again", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    // The message is picked in three tiers. "full_error.description" replaces this
                    // text; failing that, "err.code" is appended to it; if both attempts throw,
                    // the text becomes "Servers are currently down." Both attempts also throw when
                    // there is no network response at all.
                    String errormsg = "There was an error with our servers. Code: ";
                    try {
                        JSONObject obj = new JSONObject(new String(error.networkResponse.data));
                        errormsg = obj.getJSONObject("full_error").getString("description");
                    } catch (Exception ex) {
                        try {
                            JSONObject obj = new JSONObject(new String(error.networkResponse.data));
                            errormsg += obj.getJSONObject("err").getString("code");
                        } catch (Exception ex1) {
                            errormsg = "Servers are currently down.";
                            ex1.printStackTrace();
                        }
                        ex.printStackTrace();
                    }
                    builder.setMessage(errormsg).setTitle("OOPS").setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });

            MainApplication.getInstance().getRequestQueue().add(request);
        }
    }

    public static void getNewPopupWindow(final Context c, JSONObject response, final RewardsObject rewardsObject)
            throws JSONException {

        final Dialog dialog = new Dialog(c, R.style.PopupWindowAnimation);
        // remove the title bar
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set content view
        dialog.setContentView(R.layout.checkin_pin_confirm);
        final Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The 0.7 dim amount only takes effect together with FLAG_DIM_BEHIND, added just below.
        wlp.dimAmount = 0.7F;
        wlp.gravity = Gravity.CENTER;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(wlp);

        dialog.setCanceledOnTouchOutside(true);

        final View dateTimeLayout = dialog.findViewById(R.id.dateTimeLayout);
        // Date and time are those at the moment the popup opens, in the device's default time
        // zone, formatted as dd.MM.yyyy and HH:mm followed by " hrs".
        String date = new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis()));
        String time = new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis())) + " hrs";

        ((TextView) dateTimeLayout.findViewById(R.id.timeView)).setText(time);
        ((TextView) dateTimeLayout.findViewById(R.id.dateView)).setText(date);

        TextView tv = (TextView) dialog.findViewById(R.id.tv_rewardUniqueCode);

        tv.setText(response.getString("pin"));
        ((TextView) dialog.findViewById(R.id.tv_title1)).setText(rewardsObject.caption);
        ((TextView) dialog.findViewById(R.id.tv_title2)).setText(rewardsObject.description);

        final TextView countdownText = (TextView) dialog.findViewById(R.id.timer);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }
        });

        // The default lifetime is 5 × 60 × 1000 = 300000 ms. It is kept when the response has no
        // "expiry" or when that value fails to parse.
        long expiryDelta = 5L * 60 * 1000;

        if (response.has("expiry")) {
            try {
                // The expiry is read as UTC with milliseconds and a literal Z. The lifetime is the
                // expiry minus the device's current time, so it depends on the device clock
                // matching the server's.
                DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df1.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = df1.parse(response.getString("expiry"));
                Logg.d("DEFAULT-CHECKIN-CONTROLLER", "Found expiry-date: " + d);
                expiryDelta = d.getTime() - (new Date()).getTime();
                Logg.d("DEFAULT-CHECKIN-CONTROLLER", "Expiry delta: " + expiryDelta + ", " + d.getTime() + ", " + (new Date()).getTime());
            } catch (ParseException ex) {
                ex.printStackTrace();
            }
        }

        // Shown before the countdown starts, so an expiry already past closes it at once.
        dialog.show();

        // Ticks once a second, so the on-screen countdown changes each second.
        new CountDownTimer(expiryDelta, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining milliseconds are treated as a moment after the epoch and read in
                // UTC, so the hour, minute and second fields give the time left. For example,
                // 125000 ms shows as 00:02:05.
                Date d1 = new Date(millisUntilFinished);

                final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                c.setTime(d1);
                String counterText = String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":"
                        + String.format("%02d", c.get(Calendar.MINUTE)) + ":"
                        + String.format("%02d", c.get(Calendar.SECOND));
                countdownText.setText(counterText);
            }

            @Override
            public void onFinish() {
                // Closing the popup when the countdown ends keeps an expired pin from staying on
                // screen.
                dialog.dismiss();
            }
        }.start();
    }
}
