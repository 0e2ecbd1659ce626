/*
 * Handles Firebase Cloud Messaging callbacks for the app. A refreshed registration token is saved
 * under "firebase_token" in the same private preferences file that holds the login data, and
 * TokenRegistrar reads it from there to register the device with the server. Every incoming
 * message, with or without a notification part, triggers a "NEW_MESSAGE" broadcast with no extras
 * and is then logged.
 */
package com.gartaza.redremax.firebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.gartaza.redremax.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MFirebaseMessagingService extends FirebaseMessagingService {

    private void saveToken(String token) {

        SharedPreferences prefs = getSharedPreferences(getString(R.string.auth), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("firebase_token", token);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a later read in the same process already sees the new token.
        editor.apply();

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Log.e("FirebaseService", "Refreshed token");

        saveToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        sendBroadcast(new Intent("NEW_MESSAGE"));

        Log.d("FirebaseService", "questionId " + remoteMessage.getData().get("questionId") );

        Log.d("FirebaseService", "From: " + remoteMessage.getFrom());
        // A data-only message has no notification part.
        if (remoteMessage.getNotification() != null) {
            Log.d("FirebaseService", "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

    }
}
