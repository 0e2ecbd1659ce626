package com.gartaza.redremax.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.a.a.a.k;
import com.a.a.o;
import com.a.a.p;
import com.a.a.u;
import com.gartaza.redremax.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration happens as a side effect of construction; the instance keeps nothing afterwards.
 */
public class TokenRegistrar {

    private String tag = this.getClass().getSimpleName();

    public TokenRegistrar(final Context context) {

        o queue = com.a.a.a.o.a(context);

        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.auth), Context.MODE_PRIVATE);

        final Map<String, String> head = new HashMap<>();

        final String authToken = prefs.getString(context.getString(R.string.token), "");

        head.put("Authorization", authToken);

        // An empty user_id means no one is logged in (logout writes ""), so nothing is sent.
        final String userId = prefs.getString(context.getString(R.string.user_id), "");

        assert userId != null;
        if (userId.equals("")) {
            return;
        }

        Log.i(tag, "registering firebase token");

        JSONObject body = new JSONObject();
        try {
            body.put("id", userId);
            // This is empty if no token has yet been delivered to saveToken.
            body.put("token", prefs.getString("firebase_token", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.listings.example/v1/api/firebase/";

        k request = new k(url, body, new p.b_2<JSONObject>(){
            @Override
            public void a(JSONObject response) {
                Log.i(tag, "onResponse > " + response);
            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                error.printStackTrace();
            }
        }) {
            // Returns the head map built above, with the Authorization token read at construction.
            @Override
            public Map<String, String> g() {
                return head;
            }

        };

        queue.a(request);
    }

}
