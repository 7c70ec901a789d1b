/*
 * Shows one vendor. onCreate reads the vendor_id and reward extras, wires up a plain text list,
 * and starts a GET whose listener fills in the name and the rewards. The rewards list and
 * rewardsAdapter are filled in step, one reward and its caption at a time, so a tapped row's
 * position indexes the matching RewardsObject. callbackManager is handed to every check-in opened
 * here and receives each activity result.
 */
package com.zalrevio.app.Activities.VendorScreens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalrevio.app.Activities.VendorScreens.Subviews.CheckinControllers.CheckinController;
import com.zalrevio.app.Handlers.ToastMain;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Models.RewardsObject;
import com.zalrevio.app.R;
import com.zalrevio.app.Utils.Logg;
import com.zalrevio.app.Utils.Router;
import com.facebook.CallbackManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vendor's screen: the name and the rewards of the vendor in the "vendor_id" extra, fetched from
 * the server. A tap on a reward opens its check-in. A reward in the "reward" extra (an offer picked
 * in a notification) opens its check-in straight away, as QuickCheckinActivity does.
 */
public class VendorActivity extends Activity {

    public static final String TAG = "VENDOR-SCREEN";

    /** Gets the Facebook share dialog's result through onActivityResult. */
    CallbackManager callbackManager = CallbackManager.Factory.create();

    private String vendorId;
    private TextView vendorName;
    private ArrayAdapter<String> rewardsAdapter;
    /**
     * Parallel to rewardsAdapter: index i here is row i of the list, and loadVendor only ever
     * grows both together.
     */
    private final ArrayList<RewardsObject> rewards = new ArrayList<RewardsObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vendor);

        vendorId = getIntent().getStringExtra("vendor_id");
        vendorName = (TextView) findViewById(R.id.vendor_name);

        ListView rewardsList = (ListView) findViewById(R.id.vendor_rewards);
        rewardsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        rewardsList.setAdapter(rewardsAdapter);
        rewardsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position comes from the list, so it is valid for rewards only while the two stay
                // the same length.
                CheckinController.openCheckinDirectly(VendorActivity.this, rewards.get(position), callbackManager);
            }
        });

        // getSerializableExtra gives null when the extra is absent, so only a launch carrying a
        // reward opens a check-in here, and it does so before the vendor's data has loaded.
        RewardsObject reward = (RewardsObject) getIntent().getSerializableExtra("reward");
        if (reward != null) {
            CheckinController.openCheckinDirectly(this, reward, callbackManager);
        }

        loadVendor();
    }

    /**
     * Fetches the vendor's name and rewards. Every reward gets this screen's vendor id, which its
     * check-in needs.
     */
    private void loadVendor() {
        String url = Router.VendorScreen.getRewardsData(vendorId);
        Logg.d(TAG, "Loading vendor: " + url);

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The name is set before the rewards array is read, so a response without
                    // rewards still shows the name before the catch reports the failure.
                    vendorName.setText(response.getString("name"));
                    // getJSONArray throws before the loop starts, so a missing rewards array
                    // leaves both lists empty rather than half filled.
                    for (RewardsObject reward : RewardsObject.decodeFromServer(response.getJSONArray("rewards"))) {
                        // Set before the reward is stored, so any reward reached by a later tap
                        // already carries this screen's id.
                        reward.vendorId = vendorId;
                        rewards.add(reward);
                        rewardsAdapter.add(reward.caption);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastMain.showSmartToast(VendorActivity.this, "Could not read this vendor's offers");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastMain.showSmartToast(VendorActivity.this, "Could not load this vendor's offers",
                        "Network Error : " + error.getLocalizedMessage());
            }
        });

        // The request runs asynchronously, so taps made before it answers find an empty list.
        MainApplication.getInstance().getRequestQueue().add(req);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded without a check, since callbackManager is created along with the activity and
        // is never null.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
