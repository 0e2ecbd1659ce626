/*
 * Ends the user's session. logout first starts a DELETE of the device registration, then blanks
 * the stored auth token and user id. It then opens LoginActivity as a new task with the old one
 * cleared, so back does not return to signed-in screens. With the user id empty, TokenRegistrar
 * sends nothing until a new one is stored.
 */
package com.gartaza.redremax.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.gartaza.redremax.LoginActivity;
import com.gartaza.redremax.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SessionManager {

    private final String tag = this.getClass().getSimpleName();

    private void unregisterDevice(final Context context) {

        RequestQueue queue = Volley.newRequestQueue(context);

        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.auth), Context.MODE_PRIVATE);

        final Map<String, String> head = new HashMap<>();

        // The token is read here, before logout blanks it. getHeaders returns this already-filled
        // map, so the DELETE still carries the old token even though it runs after the preferences
        // are cleared.
        final String authToken = prefs.getString(context.getString(R.string.token), "");

        // With the empty-string default the header is still set, possibly to an empty value.
        if (authToken != null) {
            head.put("Authorization", authToken);
        }

        String url = "https://api.listings.example/v1/api/firebase/";

        // The request has no body; only the Authorization header identifies the caller.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>(){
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

    public void logout(Context context) {

        unregisterDevice(context);

        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.auth), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(context.getString(R.string.token), "");
        editor.putString(context.getString(R.string.user_id), "");
        editor.apply();

        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets the start work from a context that is not an activity, and CLEAR_TASK
        // removes the screens already in that task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

    }

}
