/*
 * Process-wide holder of all feedback forms, loaded from SharedPrefs feedbacksData under allForms
 * when the instance is first created. addNewForm and addTestIncompleteForm insert at index 0, so
 * newer forms come first. saveCacheDataLocally rewrites the whole array and persists it.
 * showFeedbackForLastIncompleteForm opens a dialog for the first unsent form in that order.
 */
package com.zalrevio.app.Models;

import android.app.Activity;
import android.content.Context;

import com.zalrevio.app.Storage.SharedPrefs;
import com.zalrevio.app.Utils.Logg;
import com.zalrevio.app.ViewHandlers.FeedBackDialogHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackHandlerMain {
    private SharedPrefs sPrefs;
    String TAG = "FEEDBACKHANDLER";
    public List<FeedBackFormObject> allForms = new ArrayList<FeedBackFormObject>();
    public String name;
    private Context mContext;

    private static FeedbackHandlerMain instance = null;

    /**
     * The context from the first call is kept for the life of the instance; contexts passed in
     * later calls are ignored.
     */
    public static FeedbackHandlerMain getInstance(Context context) {

        if(instance == null) {
            instance = new FeedbackHandlerMain(context);
        }

        return instance;
    }

    private FeedbackHandlerMain(Context context) {
        mContext = context;
        pullCacheDataFromLocal();
    }

    /**
     * Sets sPrefs, which saveCacheDataLocally needs. It appends to allForms without clearing it,
     * so a second call lists each cached form twice.
     */
    public void pullCacheDataFromLocal() {
        sPrefs = SharedPrefs.getInstance(mContext);
        try {
            JSONArray jsonArray = sPrefs.feedbacksData.has("allForms") ? sPrefs.feedbacksData.getJSONArray("allForms") : new JSONArray();
            for(int i = 0; i < jsonArray.length(); i++) {
                FeedBackFormObject form = FeedBackFormObject.decodeFromLocal(mContext, jsonArray.getJSONObject(i));
                allForms.add(form);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void saveCacheDataLocally() {
        try {
            JSONArray allFormsArr = new JSONArray();
            for(FeedBackFormObject form: allForms) {
                allFormsArr.put(form.encodeToLocal());
            }
            sPrefs.feedbacksData.put("allForms", allFormsArr);
            Logg.d(TAG, "Saving forms data : " + allFormsArr.toString(3));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even when building the array failed, storing whatever feedbacksData holds at that
        // point.
        sPrefs.saveFeedbacksData();
    }

    public List<FeedBackFormObject> getAllForms() {
        return allForms;
    }


    /**
     * FOR TESTING PURPOSES ONLY
     */
    public void addTestIncompleteForm(Activity activity) {
        try {
            JSONObject obj = new JSONObject(FeedBackFormObject.getDefaultServerResponse());
            FeedBackFormObject form = FeedBackFormObject.decodeFromServer(activity, obj.getJSONObject("message"));
            allForms.add(0, form);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Scans from index 0, which with forms inserted at the front yields the most recently added
     * unsent form. At most one dialog is shown, and the log line runs only when no unsent form is
     * found.
     */
    public void showFeedbackForLastIncompleteForm(Activity activity) {
        if(allForms.size() > 0) {
            // show the first form that has not been sent yet
            for(FeedBackFormObject form: allForms) {
                if(form.sent == true)
                    continue;

                FeedBackDialogHandler formHandler = new FeedBackDialogHandler(activity, form);
                formHandler.showDialog();
                return;
            }
        }
        Logg.d(TAG, "No incomplete feedback forms of total " + allForms.size() + " forms");

    }

    public void addNewForm(FeedBackFormObject form) {
        allForms.add(0, form);
    }
}
