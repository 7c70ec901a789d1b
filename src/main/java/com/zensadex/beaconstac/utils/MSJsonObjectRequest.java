package com.zensadex.beaconstac.utils;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zensadex.beaconstac.core.Beaconstac;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request to the Beaconstac API. It authenticates with the developer token in the header
 * "Authorization: Token <token>".
 */
public class MSJsonObjectRequest extends JsonObjectRequest {
    private String mDevToken;

    public MSJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        // Read on the caller's thread; getHeaders runs on Volley's network thread.
        mDevToken = Beaconstac.getInstance(context).getDevToken();
    }

    /**
     * A GET request without a body.
     */
    public MSJsonObjectRequest(Context context, String url,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(context, Method.GET, url, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>(super.getHeaders());
        headers.put("Authorization", "Token " + mDevToken);
        return headers;
    }
}
