/*
 * Robolectric tests of the home screen. Each case stores a session with logIn, builds MainActivity
 * and polls with waitFor until asynchronous replies reach the views. Checks read what the views
 * show, what the server received through calls, server.log and held, and which activities or
 * broadcasts were started. The cases cover the property list with its colour bands, the empty
 * view, the questions tab across a resume, push-token registration and broadcasts, and a refused
 * token.
 */
package com.gartaza.redremax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.gartaza.redremax.firebase.MFirebaseMessagingService;
import com.gartaza.redremax.message.MessagesFragment;
import com.gartaza.redremax.property.PropertyActivity;
import com.gartaza.redremax.property.PropertyListFragment;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class HomeTest extends StandInTest {

    @Test
    public void listsMyPropertiesWithTheirBands() {
        logIn("tok-ana", "u1");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = fragmentView(activity, PropertyListFragment.class).findViewById(R.id.list);
        // Rows only appear once the list reply has been bound, so the test polls for both of this
        // user's properties.
        waitFor(() -> list.getChildCount() == 2);

        View first = list.getChildAt(0);
        assertEquals("Casa en Palermo", text(first, R.id.title));
        assertEquals("Casa, Quinta", text(first, R.id.type));
        assertEquals("MLS-100", text(first, R.id.code));
        assertEquals("85%", text(first, R.id.percent));
        assertEquals("1", text(first, R.id.unread));
        // The band colour follows the percentage: 85% is drawn green here and 30% orange below.
        assertEquals(ContextCompat.getColor(activity, R.color.green),
                ((ColorDrawable) first.findViewById(R.id.percent_color).getBackground()).getColor());
        View second = list.getChildAt(1);
        assertEquals("30%", text(second, R.id.percent));
        // A property with no unread questions shows "0" rather than an empty field.
        assertEquals("0", text(second, R.id.unread));
        assertEquals(ContextCompat.getColor(activity, R.color.orange),
                ((ColorDrawable) second.findViewById(R.id.percent_color).getBackground()).getColor());
        // a recycled row of a property without photos shows no other property's photo
        assertPhotoDropped(first.findViewById(R.id.iv), () -> list.getAdapter().bindViewHolder(list.getChildViewHolder(first), 1));
    }

    @Test
    public void unreadableReplyShowsTheEmptyViewWithItsReload() {
        logIn("tok-carla", "u3");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The empty view is not inside the list, so it is looked up from the list's root view.
        View empty = fragmentView(activity, PropertyListFragment.class).findViewById(R.id.list).getRootView().findViewById(R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // The reload action must show along with the empty view, so the user can retry.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.actionReload).getVisibility());
    }

    @Test
    public void questionsTabListsEveryQuestionOfTheUser() {
        logIn("tok-ana", "u1");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = fragmentView(home.get(), MessagesFragment.class).findViewById(R.id.lv);
        waitFor(() -> list.getChildCount() == 2);
        // a property screen opened in between must not narrow the list when it reloads
        open(PropertyActivity.class, propertyIntent("Lote en Pilar"));
        // Pausing and resuming makes the questions tab load again. Three calls are the home tab's
        // first load, the property screen's load and this reload.
        home.pause().resume();
        waitFor(() -> calls("GET /questions/") == 3);
        // Draining the main looper binds the reloaded rows before their texts are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("Perez Juan", text(list.getChildAt(0), R.id.sender_name));
        assertEquals("Pendiente", text(list.getChildAt(0), R.id.state));
        assertEquals("¿Acepta mascotas?", text(list.getChildAt(1), R.id.question));
        assertEquals("Leído", text(list.getChildAt(1), R.id.state));
    }

    @Test
    public void pushTokenIsSentForTheLoggedInUserAndMessagesAreBroadcast() {
        logIn("tok-beto", "u2");
        MFirebaseMessagingService service = Robolectric.setupService(MFirebaseMessagingService.class);
        // The device token arrives before the home screen opens, and registering on opening must
        // still send it for u2.
        service.onNewToken("device-beto");
        Robolectric.setupActivity(MainActivity.class);
        // held reads the server's users record with id u2, so this shows the device token reached
        // the server.
        waitFor(() -> "device-beto".equals(held("users", "id", "u2").optString("device_token")));

        Bundle push = new Bundle();
        push.putString("questionId", "101");
        // This push carries notification keys besides the question id, while the second push below
        // carries data only; each must produce its own broadcast.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.body", "Nueva consulta");
        service.onMessageReceived(new RemoteMessage(push));
        // No wait is needed here, since the broadcast is already recorded when onMessageReceived
        // returns.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("NEW_MESSAGE", broadcast.getAction());
        Bundle dataOnly = new Bundle();
        dataOnly.putString("questionId", "102");
        service.onMessageReceived(new RemoteMessage(dataOnly));
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void refusedRepliesLandingAfterTheHomeScreenClosedAreDropped() {
        logIn("tok-revoked", "u1");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class);
        // Setup, the switch to the visits tab and destroy all run while the test holds the
        // server's lock. The replies it expects to be dropped therefore only arrive after the
        // screen is gone.
        synchronized (server) {
            home.setup();
            ((ViewPager) home.get().findViewById(R.id.viewPager)).setCurrentItem(2);
            waitFor(() -> server.log.contains("GET /questions/")
                    && calls("POST /pagedvisits/") == 2);
            home.pause().stop().destroy();
        }
        // each refused call is sent twice, and the second refusal is delivered
        waitFor(() -> calls("POST /pagedvisits/") == 4
                && calls("GET /questions/") == 2);
    }

    @Test
    public void refusedTokenEndsTheSession() {
        logIn("tok-revoked", "u1");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Both are needed: the DELETE shows the push token was removed, and the started activity
        // shows the screen moved on.
        waitFor(() -> server.log.contains("DELETE /firebase/") && shadowOf(activity).peekNextStartedActivity() != null);

        SharedPreferences auth = activity.getSharedPreferences("auth", Context.MODE_PRIVATE);
        // The token and id are emptied rather than removed. getString with a null default returns
        // "" only because the keys still exist.
        assertEquals("", auth.getString("token", null));
        assertEquals("", auth.getString("user_id", null));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK discards the whole back stack, so Back from the login screen
        // cannot reach the home screen again.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
