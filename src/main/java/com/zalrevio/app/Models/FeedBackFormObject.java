/*
 * Holds one feedback form: its questions with their ratings, a remark, a type and a sent flag. It
 * uses two JSON shapes whose keys differ: the server shape read by decodeFromServer, and a local
 * cache shape written by encodeToLocal and read back by decodeFromLocal. Answers go back to the
 * server through encodeForServer and submitToServer. Parse errors are printed, and each decoder
 * returns a form holding whatever it filled so far.
 */
package com.zalrevio.app.Models;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalrevio.app.Handlers.ToastMain;
import com.zalrevio.app.MainApplication;
import com.zalrevio.app.Utils.Logg;
import com.zalrevio.app.Utils.Router;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackFormObject  {

    public static class Question {
        public String text;
        public float rating = 0;

        Question() {

        }

        public JSONObject encode() {
            JSONObject obj = new JSONObject();
            try {
                obj.put("text", text);
                obj.put("rating", rating);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }

        public static Question decode(JSONObject obj) {
            Question question = new Question();

            try {
                // Missing text falls back to 'Dummy text' and a missing rating to 0. getInt
                // truncates, so a rating stored as 3.5 by encode comes back as 3.
                question.text = obj.has("text") ? obj.getString("text") : "Dummy text";
                question.rating = obj.has("rating") ? obj.getInt("rating"): 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return question;
        }
    }

    public ArrayList<Question> questions = new ArrayList<Question>();
    public String id;
    public String form_title;
    public String form_message;
    public String type;
    public String remark;
    public boolean sent;

    Context mContext;
    static final String TAG = "FORMOBJECT";

    public FeedBackFormObject(Context context) {
        mContext = context;
    }

    /**
     * Reads the server shape: an object holding feedback with _id, title, message and questions as
     * plain strings, each question starting at rating 0. If feedback is missing, the JSONException
     * is printed and a form with null fields and no questions is returned.
     */
    public static FeedBackFormObject decodeFromServer(Context context, JSONObject obj) {
        FeedBackFormObject form = new FeedBackFormObject(context);

        try {
            JSONObject feedback = obj.getJSONObject("feedback");
            form.id = feedback.has("_id") ? feedback.getString("_id") : "";
            form.form_title = feedback.has("title") ? feedback.getString("title") : "";
            form.form_message = feedback.has("message") ? feedback.getString("message") : "";

            JSONArray jsonArray = feedback.has("questions") ? feedback.getJSONArray("questions") : new JSONArray();
            for(int i = 0; i < jsonArray.length(); i++) {
                Question question = new Question();
                question.text = jsonArray.getString(i);
                form.questions.add(question);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return form;
    }

    /**
     * Keeps input order, and an element that is not an object is skipped rather than stopping the
     * loop.
     */
    public static ArrayList<FeedBackFormObject> decodeFromServer(Context context, JSONArray arr) {
        ArrayList<FeedBackFormObject> forms = new ArrayList<FeedBackFormObject>();
        for(int i = 0; i < arr.length(); i++) {
            try {
                forms.add(decodeFromServer(context, arr.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return forms;
    }

    /**
     * answers lists the ratings in question order, so two questions rated 4 and 2.5 give [4, 2.5].
     * content holds remark, and org.json's put drops the key when remark is null. type is added
     * only when it is non-empty.
     */
    public JSONObject encodeForServer() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray answers = new JSONArray();
            for(int i = 0; i < questions.size(); i++) {
                answers.put(questions.get(i).rating);
            }

            jsonObject.put("answers", answers);
            jsonObject.put("content", remark);

            if(type != null && !type.isEmpty()) {
                jsonObject.put("type", type);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Posts encodeForServer to the submit route for id through the application's Volley queue and
     * returns at once. sent is set before the request is queued and again in both callbacks, so a
     * form counts as sent even after a network error. Only the success path writes the handler's
     * cache to storage.
     */
    public void submitToServer() {

        String url = Router.Feedback.submitFeedback(id);
        sent = true;
        Logg.d("url", url);

        JSONObject params = encodeForServer();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logg.d(TAG, "Received response for Zalrevio Form Submit");
                ToastMain.showSmartToast(mContext, "Your feedback was successfully submitted");
                sent = true;
                FeedbackHandlerMain.getInstance(mContext).saveCacheDataLocally();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logg.d("ERROR" + TAG, "Error in submitting Form" + error.getLocalizedMessage());
                ToastMain.showSmartToast(mContext, "Error in submitting form to server", "Network Error : " + error.getLocalizedMessage());
                sent = true;
            }
        });

        MainApplication.getInstance().getRequestQueue().add(jsonObjectRequest);

    }

    public void dismissDialog() {

    }

    /**
     * Reads the shape written by encodeToLocal. A missing sent means false, and a missing feedback
     * object gives empty strings and no questions.
     */
    public static FeedBackFormObject decodeFromLocal(Context context, JSONObject obj) {
        FeedBackFormObject form = new FeedBackFormObject(context);

        try {
            form.sent = obj.has("sent") ? obj.getBoolean("sent") : false;
            JSONObject feedback = obj.has("feedback") ? obj.getJSONObject("feedback") : new JSONObject();
            form.id = feedback.has("id") ? feedback.getString("id") : "";
            // keys as written by encodeToLocal
            form.form_title = feedback.has("form_title") ? feedback.getString("form_title") : "";
            form.form_message = feedback.has("form_message") ? feedback.getString("form_message") : "";

            JSONArray jsonArray = feedback.has("questions") ? feedback.getJSONArray("questions") : new JSONArray();
            for(int i = 0; i < jsonArray.length(); i++) {
                Question question = Question.decode(jsonArray.getJSONObject(i));
                form.questions.add(question);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return form;
    }

    /**
     * Stores sent, id, both titles and the full questions with their ratings. type and remark are
     * not written, so they do not survive a save followed by decodeFromLocal. A null id is dropped
     * by put and decodes as an empty string.
     */
    public JSONObject encodeToLocal() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("sent", sent);

            JSONObject feedback = new JSONObject();
            feedback.put("id", id);
            feedback.put("form_title", form_title);
            feedback.put("form_message", form_message);

            JSONArray quesArr = new JSONArray();
            for(Question que: questions) {
                quesArr.put(que.encode());
            }

            feedback.put("questions", quesArr);
            jsonObject.put("feedback", feedback);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Sample payload used by addTestIncompleteForm, which decodes the form under "message".
     */
    public static String getDefaultServerResponse() {
        return "{\"type\":\"REVIEW\",\"message\":{\"title\":\"title\",\"message\":\"message\",\"feedback\":{\"_id\":\"54de57354gs53et735\",\"questions\":[\"how was the food?\",\"rate the ambience\"],\"title\":\"FEEDBACK\",\"message\":\"We at Example Labs constantly strive to improve our user exprerience. Help us improve!\"}}}";
    }
}
