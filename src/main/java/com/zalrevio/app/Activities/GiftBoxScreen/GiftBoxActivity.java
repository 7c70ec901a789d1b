/*
 * Builds the gift list screen. onCreate sets up the RecyclerView and starts one GET through the
 * app's shared Volley queue, with a progress dialog showing until the answer comes. The response's
 * gifts array is parsed into GiftBoxItem objects, and only then is the adapter created and
 * attached. onActivityResult forwards results to that adapter's callbackManager, which exists only
 * after a successful response.
 */
package com.zalrevio.app.Activities.GiftBoxScreen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalrevio.app.GenUtils;
import com.zalrevio.app.GiftBoxItem;
import com.zalrevio.app.Handlers.ToastMain;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.R;
import com.zalrevio.app.Utils.Logg;
import com.zalrevio.app.Utils.Router;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gift box: the rewards the user holds at any vendor, fetched from the server and listed with
 * GiftBoxRecyclerViewAdapter (a tap expands a row; redeem checks in, gift is not launched yet).
 */
public class GiftBoxActivity extends Activity {

    public static final String TAG = "GIFTBOX";

    private RecyclerView giftList;
    private GiftBoxRecyclerViewAdapter adapter;
    private ProgressDialog loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_box);

        giftList = (RecyclerView) findViewById(R.id.giftbox_list);
        // A RecyclerView lays out no rows without a layout manager, so it is set before any
        // adapter arrives.
        giftList.setLayoutManager(new LinearLayoutManager(this));

        loadGifts();
    }

    /**
     * Fetches the gift list and shows it. An entry that cannot be parsed is left out.
     */
    private void loadGifts() {
        loader = GenUtils.generateLoader(this, "Opening your gift box");
        String url = Router.GiftBox.getGiftBoxData();
        Logg.d(TAG, "Loading gifts: " + url);

        // A GET with an empty JSON object as its body; Volley calls one of the two listeners on
        // the main thread.
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                loader.dismiss();
                ArrayList<GiftBoxItem> gifts = new ArrayList<GiftBoxItem>();
                // optJSONArray gives null when the key is missing or is not an array, and the loop
                // condition then leaves the list empty.
                JSONArray arr = response.optJSONArray("gifts");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    // The try sits inside the loop, so a bad entry is skipped and the rest still
                    // load.
                    try {
                        gifts.add(GiftBoxItem.parseFromServer(arr.getJSONObject(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                adapter = new GiftBoxRecyclerViewAdapter(gifts, GiftBoxActivity.this);
                giftList.setAdapter(adapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both listeners dismiss the loader, so it does not stay up once the request ends.
                loader.dismiss();
                ToastMain.showSmartToast(GiftBoxActivity.this, "Could not open your gift box",
                        "Network Error : " + error.getLocalizedMessage());
            }
        });

        MainApplication.getInstance().getRequestQueue().add(req);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result that arrives before the gift list has loaded has no adapter to go to, and is
        // dropped.
        if (adapter != null) {
            adapter.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
