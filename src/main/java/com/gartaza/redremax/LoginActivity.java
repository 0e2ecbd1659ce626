/*
 * Starts the app. If the "auth" preferences already hold a non-empty token, it opens MainActivity
 * and finishes at once; otherwise it shows the login form. Tapping login posts the trimmed
 * username and the password as typed, as JSON. saveSession writes a successful reply into two
 * preference files, and then openMain replaces this screen. A 401, a failed request or a reply
 * whose fields can't be read shows a toast and leaves the form open.
 */
package com.gartaza.redremax;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A stored token goes straight on to MainActivity; otherwise the user logs in and
 * the session is stored where the other screens read it.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Opened in onCreate on the file named by R.string.auth. Both the stored-token check and
     * saveSession use it, so it must be set before either runs.
     */
    private SharedPreferences prefs;

    /**
     * The "auth" preferences hold the session; "user" holds the names and phone that
     * ContactIntents puts in mail subjects.
     */
    private void saveSession(JSONObject response) throws JSONException {
        // Each field is read with getString, which throws JSONException when the reply lacks it. A
        // reply without a token or user_id therefore ends in the catch in onResponse and shows the
        // bad-reply toast instead of opening MainActivity.
        prefs.edit()
                .putString(getString(R.string.token), response.getString("token"))
                .putString(getString(R.string.user_id), response.getString("user_id"))
                .putString(getString(R.string.displayName), response.getString("displayName"))
                .putString(getString(R.string.username), response.getString("username"))
                .apply();
        // phone is the only optional field. optLong falls back to 0 when it is absent or not a
        // number, so a reply with no phone still logs in and stores 0.
        getSharedPreferences("user", MODE_PRIVATE).edit()
                .putString("name", response.getString("name"))
                .putString("last", response.getString("last"))
                .putLong("phone", response.optLong("phone", 0))
                .apply();
    }

    /**
     * finish takes the login screen off the back stack, so Back from MainActivity does not return
     * to the form. Both the stored-token path and a successful login end here.
     */
    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * JsonObjectRequest with a non-null body sends a POST. Volley delivers the reply to the
     * listeners below on the main thread, where they can show toasts and start activities.
     */
    private void login() {
        JSONObject body = new JSONObject();
        try {
            // Only the username is trimmed; spaces in the password are sent as part of it.
            body.put("username", ((EditText) findViewById(R.id.username)).getText().toString().trim());
            body.put("password", ((EditText) findViewById(R.id.password)).getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.listings.example/v1/api/login/";

        JsonObjectRequest request = new JsonObjectRequest(url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The session is saved before openMain, so MainActivity, which registers the
                    // push token for the logged-in user, finds it in the preferences.
                    saveSession(response);
                    openMain();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(LoginActivity.this, "Respuesta del servidor incorrecta", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // 401 is a wrong username or password; anything else is the connection.
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    Toast.makeText(LoginActivity.this, "Usuario o contraseña incorrectos", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, "Falló la conexión", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Volley.newRequestQueue(this).add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before the token check below, which reads through this field.
        prefs = getSharedPreferences(getString(R.string.auth), MODE_PRIVATE);

        // logout writes an empty token, so only a non-empty one is a session.
        if (!prefs.getString(getString(R.string.token), "").equals("")) {
            // Returning skips setContentView, so the form is never inflated for a stored session.
            openMain();
            return;
        }

        setContentView(R.layout.activity_login);

        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }
}
