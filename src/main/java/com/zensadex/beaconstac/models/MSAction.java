/*
 * Holds one action that a rule fires: its id, name, owning rule, type, JSON meta, status and two
 * timestamps, plus a message map that is set on its own. Objects come either from the field
 * constructor or from a Parcel written by writeToParcel, and those two Parcel methods must read
 * and write the fields in the same order. executeWebhook runs only for webhook-type actions. It
 * posts the caller's data as JSON to the message map's "url" entry through the shared Volley queue
 * and reports the reply or error to a WebhookHandler.
 */
package com.zensadex.beaconstac.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zensadex.beaconstac.core.MSConstants;
import com.zensadex.beaconstac.utils.MSException;
import com.zensadex.beaconstac.utils.MSVolleySingleton;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MSAction extends ModelBase implements Parcelable {

    /**
     * Action kinds, each tied to the integer code that getMSActionType and writeToParcel use to
     * map to and from an int.
     */
    public enum MSActionType {
        MSActionTypeNone(0),
        MSActionTypePopup(1),
        MSActionTypeWebpage(2),
        MSActionTypeCard(3),
        MSActionTypeWebhook(4),
        MSActionTypeCustom(5);

        private int value;

        MSActionType(int val) {
            value = val;
        }

        /**
         * Searches the constants one by one for a matching code and returns null for a code no
         * constant carries, such as 7 or -1, so an unknown code gives a null type rather than an
         * exception.
         */
        public static MSActionType getMSActionType(int val) {
            MSActionType[] vals = MSActionType.values();
            for (MSActionType type : vals) {
                if (type.value == val) {
                    return type;
                }
            }
            return null;
        }
    }

    private int actionID;
    private String name;
    private MSActionType type;
    private JSONObject meta;
    private String status;
    private Date created;
    private Date updated;
    private int ruleID;
    private String ruleName;
    /**
     * Set only by setMessage or read back from a Parcel, so the field constructor leaves it null;
     * executeWebhook reads its "url" entry.
     */
    private HashMap<String, Object> message;

    /**
     * Receives the result of executeWebhook: Volley's success listener calls onSuccess and its
     * error listener calls onError.
     */
    public interface WebhookHandler {
        void onSuccess(JSONObject response);
        void onError(VolleyError error);
    }

    /**
     * actionType goes through getMSActionType, so a code no constant carries leaves type null.
     */
    public MSAction(int id, String actionName, int rID, String rName, int actionType, JSONObject actionMeta, Date created_at, Date updated_at, String stat) {
        actionID = id;
        name = actionName;
        ruleID = rID;
        ruleName = rName;
        type = MSActionType.getMSActionType(actionType);
        meta = actionMeta;
        created = created_at;
        updated = updated_at;
        status = stat;
    }

    public int getActionID() {
        return actionID;
    }

    public String getName() {
        return name;
    }

    public MSActionType getType() {
        return type;
    }

    public HashMap<String, Object> getMessage() {
        return message;
    }

    public void setMessage(HashMap<String, Object> message) {
        this.message = message;
    }

    public int getRuleID() {
        return ruleID;
    }

    public void setRuleID(int ruleID) {
        this.ruleID = ruleID;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public JSONObject getMeta() {
        return meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Checks the type before anything is built or sent, so a non-webhook action fails here with
     * MSException.
     */
    public void executeWebhook(Context context, HashMap<String, String> postData, final HashMap<String, String> additionalHeaders, final WebhookHandler handler) throws MSException {
        if (type != MSActionType.MSActionTypeWebhook) {
            throw new MSException("This action type does not support this method", new Throwable("MethodNotSupportedException"));
        }
        // Copies each postData entry into the JSON body as a string value; a put that fails is
        // logged and that key is skipped.
        JSONObject params = new JSONObject();
        for (String key : postData.keySet()) {
            try {
                params.put(key, postData.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The target URL is cast from the message map's "url" entry, so message must hold a String
        // under that key before this call.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, (String) message.get("url"), params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handler.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handler.onError(error);
            }
        }) {
            // Replaces Volley's default request headers with the caller's map.
            @Override
            public Map getHeaders() throws AuthFailureError {
                return additionalHeaders;
            }
        };
        // Only queues the request, so this method returns before either handler method is called.
        MSVolleySingleton.getInstance(context).addToRequestQueue(jsonObjectRequest);
    }

    // PARCELABLE IMPLEMENTATION

    public static final Creator<MSAction> CREATOR = new Creator<MSAction>() {
        public MSAction createFromParcel(Parcel p) {
            return new MSAction(p);
        }

        public MSAction[] newArray(int size) {
            return new MSAction[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side means
     * changing the other.
     */
    public MSAction(Parcel p) {
        actionID = p.readInt();
        name = p.readString();
        ruleID = p.readInt();
        ruleName = p.readString();
        type = MSActionType.getMSActionType(p.readInt());
        // The map is read with this class's loader, which is used to resolve the class of any
        // value that needs one.
        message = p.readHashMap(getClass().getClassLoader());
        // If the meta string does not parse, the failure is logged and meta stays null.
        try {
            meta = new JSONObject(p.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both dates come back through apiDateFormat; if a parse fails, the failure is logged and
        // the date that failed is left null.
        try {
            created = MSConstants.apiDateFormat.parse(p.readString());
            updated = MSConstants.apiDateFormat.parse(p.readString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        status = p.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(actionID);
        dest.writeString(name);
        dest.writeInt(ruleID);
        dest.writeString(ruleName);
        // The type is stored as its integer value and mapped back with getMSActionType; an
        // unknown (null) type is stored as -1, which no constant carries.
        dest.writeInt(type == null ? -1 : type.value);
        dest.writeMap(message);
        // meta is written as JSON text and both dates in apiDateFormat, so the Parcel constructor
        // can parse them back.
        dest.writeString(meta.toString());
        dest.writeString(MSConstants.apiDateFormat.format(created));
        dest.writeString(MSConstants.apiDateFormat.format(updated));
        dest.writeString(status);
    }
}
