/*
 * Registers the signed-in user's Firebase token with the server. All the work happens in the
 * constructor. It reads the auth token, the user id and the stored "firebase_token" from the auth
 * preferences and posts them in one Volley request; the reply or error is only logged. Nothing is
 * sent while the user id is empty, which is its state after SessionManager.logout.
 */
package com.gartaza.redremax.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.gartaza.redremax.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRegistrar {

    private String tag = this.getClass().getSimpleName();

    public TokenRegistrar(final Context context) {

        // A new queue is made for each instance, and the request runs asynchronously after the
        // constructor returns.
        RequestQueue queue = Volley.newRequestQueue(context);

        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.auth), Context.MODE_PRIVATE);

        final Map<String, String> head = new HashMap<>();

        final String authToken = prefs.getString(context.getString(R.string.token), "");

        head.put("Authorization", authToken);

        final String userId = prefs.getString(context.getString(R.string.user_id), "");

        assert userId != null;
        if (userId.equals("")) {
            return;
        }

        Log.i(tag, "registering firebase token");

        JSONObject body = new JSONObject();
        try {
            body.put("id", userId);
            // Before the messaging service has stored a token, this sends an empty string.
            body.put("token", prefs.getString("firebase_token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.listings.example/v1/api/firebase/";

        // With a non-null body and no method argument, Volley's JsonObjectRequest sends a POST.
        JsonObjectRequest request = new JsonObjectRequest(url, body, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject response) {
                Log.i(tag, "onResponse > " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return head;
            }

        };

        queue.add(request);
    }

}
