/*
 * Runs a location-based reward check-in: openCheckinDirectly shows a blocking progress dialog
 * until a location arrives, then makeCheckin sends the coordinates to the server and, on a
 * response carrying "vendor", getNewPopupWindow shows the reward PIN with a countdown that closes
 * it. For automatic rewards it also turns on Bluetooth beacon ranging and long-polls for a
 * "Checkin_Validated" event, whose outcome either marks the open popup as validated or replaces it
 * with an error alert. The static dialog field is the state shared between the popup builder and
 * those validation callbacks.
 */
package com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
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
import com.crashlytics.android.Crashlytics;
import com.zensadex.beaconstac.core.Beaconstac;
import com.zensadex.beaconstac.utils.MSException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultCheckinAlertController {

    /**
     * Popup built by getNewPopupWindow and read by the validation callbacks, which treat null as
     * no popup shown yet.
     */
    private static Dialog dialog = null;
    /**
     * Held statically so the location callback can dismiss it; each call to openCheckinDirectly
     * replaces it.
     */
    private static ProgressDialog waitingDialog = null;
    private final static String TAG = "DEFAULT-CHECKIN-CONTROLLER";

    public static void openCheckinDirectly(final Context context, final RewardsObject model) {
        waitingDialog = new ProgressDialog(context);
        waitingDialog.setCancelable(false);
        waitingDialog.setMessage("Waiting for Location");
        waitingDialog.show();

        MyLocation myLocation = new MyLocation();
        myLocation.getLocation(context, new MyLocation.LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                //Got the location!
                Log.e(TAG, "Obtained Location: " + location.toString());

                // The wait dialog is not cancelable, so this callback is what closes it before the
                // check-in starts.
                waitingDialog.dismiss();
                makeCheckin(context, model, location.getLatitude(), location.getLongitude());
            }
        });
    }

    public static void makeCheckin(final Context context,
                                   final RewardsObject model,
                                   double lat, double lng) {
        // The URL carries the reward, the push registration ID and the coordinates; it is built
        // even for a locked reward but only requested in the unlocked branch.
        String url = Router.VendorScreen.checkInAReward(model.rewardId, model.vendorId, GCMRegistrar.getRegistrationId(context), lat, lng, model.automatic);
        Logg.d("FreebieDescription", "checkin url - " + url);
        // A locked reward makes no request: the user sees reject_message if the server supplied
        // one, otherwise a generic notice.
        if (!model.unlocked) {
            if (model.reject_message != null) {
                ToastMain.showSmartToast(context, "" + model.reject_message);
            } else {
                ToastMain.showSmartToast(context, "Sorry you are yet to unlock the reward");
            }
        } else {
            // The validation answers below belong to this check-in's popup, not to an earlier one.
            dialog = null;

            // GET with an empty JSON body; success is decided by the presence of a "vendor" key,
            // while HTTP failures go to the error listener below.
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // Success callback
                    try {
                        if (response.has("vendor")) {
                            Toast.makeText(context, "Please show the code to the staff to claim your reward", Toast.LENGTH_SHORT).show();
                            // A JSONException from building the popup, such as a missing "pin", is
                            // caught below and only printed.
                            getNewPopupWindow(context, response, model);

                        } else {
                            Toast.makeText(context, "Check In Failed. Please try again", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            },
                    // Error callback
                    new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Creating the AlertDialog object and notifying the user of the server error
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(context);
                            String errormsg = "There was an error with our servers. Code: ";
                            try {
                                // The message is chosen in order: full_error.description replaces
                                // the whole text; failing that, err.code is appended to the
                                // default prefix, e.g. {"err":{"code":"E42"}} gives "There was an
                                // error with our servers. Code: E42"; if neither parses, or there
                                // is no networkResponse as on a timeout, the text becomes "Servers
                                // are currently down."
                                errormsg = new JSONObject(new String(error.networkResponse.data)).getJSONObject("full_error").getString("description");
                            } catch (Exception ex) {
                                try {
                                    errormsg += new JSONObject(new String(error.networkResponse.data)).getJSONObject("err").getString("code");
                                } catch (Exception ex2) {
                                    errormsg = "Servers are currently down.";
                                    ex2.printStackTrace();
                                }

                                ex.printStackTrace();
                            }

                            builder.setMessage(errormsg)
                                    .setTitle("OOPS")
                                    .setCancelable(true);
                            AlertDialog dialog2 = builder.create();
                            dialog2.show();
                        }
                    });

            //Fire up the automatic listener
            if (model.automatic) {
                // A ranging failure, such as a device without Bluetooth, is logged to Crashlytics
                // but does not stop the validation listener from being queued.
                try {
                    restartBeaconRanging(context);
                } catch (MSException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }

                // Any successful response counts as validation without its body being inspected,
                // and any error, including a timeout, tells the user they are not in the store.
                String listenerUrl = Router.Events.longPollForEvent("Checkin_Validated", 15000);
                Log.d(TAG, "Starting listener: " + listenerUrl);
                final JsonObjectRequest validationListener = new JsonObjectRequest(Request.Method.GET, listenerUrl, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "Listener received: " + response.toString());
                        onValidationSuccess(context);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Listener failed");
                        error.printStackTrace();
                        onValidationError(context);
                    }
                });

                // 15 s timeout with one retry; Volley grows the timeout by the 1.0 multiplier, so
                // the retry waits 30 s, about 45 s in all before onValidationError runs.
                validationListener.setRetryPolicy(new DefaultRetryPolicy(15000,
                        1,
                        1.0f));

                MainApplication.getInstance().getRequestQueue().add(validationListener);
            }


            // Adding JsonObjectRequest to the RequestQueue
            MainApplication.getInstance().getRequestQueue().add(req);
        }

    }

    /**
     * Throws MSException when the device has no Bluetooth adapter; otherwise switches Bluetooth on
     * directly, without a user prompt, and starts Beaconstac ranging.
     */
    private static void restartBeaconRanging(Context context) throws MSException {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            throw new MSException("Bluetooth not supported on your device", new Throwable("BluetoothNotSupportedException"));
        }
        mBluetoothAdapter.enable();
        Toast.makeText(context, "Enabling Bluetooth to verify location.", Toast.LENGTH_LONG).show();

        Beaconstac bstac = Beaconstac.getInstance(context);
        bstac.startRangingBeacons();
    }

    /**
     * Closes the PIN popup if one is open, then shows a separate alert; the local dialog below
     * shadows the static field, which still holds the dismissed popup.
     */
    private static void onValidationError(Context context) {
        if (dialog != null) {
            dialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("You're not in the store!")
                .setTitle("OOPS")
                .setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private static void onValidationSuccess(Context context) {
        // A validation that arrives before any popup exists is dropped; nothing records it for
        // later.
        if (dialog == null) {
            return;
        }
        TextView text = (TextView) dialog.findViewById(R.id.validate_text);
        text.setText("VALIDATED");

        View bar = dialog.findViewById(R.id.validate_bar);
        bar.setVisibility(View.GONE);

    }


    /**
     * Builds and shows the PIN popup and starts its auto-close countdown; throws JSONException
     * when the response has no "pin", after the static dialog has already been replaced.
     */
    public static void getNewPopupWindow(Context context, JSONObject response, RewardsObject model) throws JSONException {
        // create the popup dialog
        dialog = new Dialog(context, R.style.PopupWindowAnimation);
        // hide title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.checkin_pin_confirm);
        Window window = dialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.dimAmount = (float) 0.7;
        wlp.gravity = Gravity.CENTER;
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(wlp);

        dialog.setCanceledOnTouchOutside(true);
        View dateTimeLayout = dialog.findViewById(R.id.dateTimeLayout);
        // Date and time come from the device clock in its default time zone; the time reads like
        // "14:07 hrs".
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String date = dateFormat.format(new Date(System.currentTimeMillis()));
        dateFormat = new SimpleDateFormat("HH:mm");
        String time = dateFormat.format(new Date(System.currentTimeMillis())) + " hrs";
        TextView tv_time = (TextView) dateTimeLayout.findViewById(R.id.timeView);
        tv_time.setText(time);
        TextView tv_date = (TextView) dateTimeLayout.findViewById(R.id.dateView);
        tv_date.setText(date);
        TextView tv_uniqueCode = (TextView) dialog.findViewById(R.id.tv_rewardUniqueCode);
        tv_uniqueCode.setText(response.getString("pin"));
        TextView tv_title1 = (TextView) dialog.findViewById(R.id.tv_title1);
        tv_title1.setText(model.caption);
        TextView tv_title2 = (TextView) dialog.findViewById(R.id.tv_title2);
        tv_title2.setText(model.description);

        // Manual rewards get no validation, so their validation text and progress bar are hidden.
        if (!model.automatic) {
            TextView text = (TextView) dialog.findViewById(R.id.validate_text);
            text.setVisibility(View.GONE);

            View bar = dialog.findViewById(R.id.validate_bar);
            bar.setVisibility(View.GONE);
        }

        final TextView countdownText = (TextView) dialog.findViewById(R.id.timer);
        // Final copy so the timer closes this popup even if a later check-in replaces the static
        // field.
        final Dialog popup = dialog;

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
            }
        });

        // Five minutes, 300000 ms, used when there is no expiry or it fails to parse.
        long timeArg = 1000 * 60 * 5;

        if (response.has("expiry")) {
            try {
                // Expiry is read as UTC with milliseconds and a literal Z; the countdown is expiry
                // minus now, e.g. an expiry 90 s ahead gives 90000 ms, and a past expiry gives
                // zero or less.
                DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                df1.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = df1.parse(response.getString("expiry"));
                Logg.d(TAG, "Found expiry-date: " + d);

                Date currentTime = new Date();
                timeArg = d.getTime() - currentTime.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Shown before the countdown starts, so an expiry already past closes it at once.
        dialog.show();

        new CountDownTimer(timeArg, 1000) {

            @Override
            public void onTick(long l) {
                // Remaining milliseconds are rendered as a UTC time of day so they read as
                // HH:mm:ss, e.g. 125000 ms becomes 00:02:05.
                Date date = new Date(l);
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTime(date);

                String hms = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cal.get(Calendar.MINUTE)) + ":" + String.format("%02d", cal.get(Calendar.SECOND));
                countdownText.setText(hms);
            }

            @Override
            public void onFinish() {
                popup.dismiss();
            }
        }.start();

    }


}
