/*
 * Drives LoginActivity with Robolectric. logInWith fills both fields and clicks login, and waitFor
 * polls until the reply has acted. The cases check that a correct pair fills both preference files
 * and starts MainActivity, that a rejected pair keeps the screen with a toast, and that a stored
 * token skips the form.
 */
package com.gartaza.redremax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends StandInTest {

    private LoginActivity logInWith(String username, String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // The click only queues the request; callers must wait for its effect before asserting.
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void rightPairStoresTheSessionAndOpensTheHomeScreen() {
        final LoginActivity activity = logInWith("ana", "secreto1");
        // isFinishing becomes true only after saveSession and openMain have run, so both
        // preference files are complete by then.
        waitFor(() -> activity.isFinishing());

        SharedPreferences auth = RuntimeEnvironment.getApplication().getSharedPreferences("auth", Context.MODE_PRIVATE);
        assertEquals("tok-ana", auth.getString("token", ""));
        assertEquals("u1", auth.getString("user_id", ""));
        assertEquals("Ana Ruiz", auth.getString("displayName", ""));
        assertEquals("ana", auth.getString("username", ""));
        SharedPreferences user = RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
        assertEquals("Ruiz", user.getString("last", ""));
        // The phone is stored as a long; a non-zero value shows it came from the reply and not
        // from the 0 fallback.
        assertEquals(45551234L, user.getLong("phone", 0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPairStaysWithAMessage() {
        final LoginActivity activity = logInWith("ana", "mala");
        // Any toast means the error listener ran; the assert below then checks that it took the
        // 401 branch.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());
        // No started activity shows the rejected pair never reached openMain.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void storedTokenGoesStraightOn() {
        logIn("tok-ana", "u1");
        // No click is needed: onCreate alone finds the token stored by logIn and finishes.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);

        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
