/*
 * Tests of the question screen, opened either from a row of a property's messages tab or from a
 * push intent carrying listing and question ids. openQuestion logs in, opens PropertyActivity,
 * waits for its two rows and clicks one. It then opens the activity that click requested and waits
 * until the sender's name is filled. The cases check the shown fields, the automatic change to
 * READ, answering, setting a state from the menu, the dial and mail intents, and Back after a
 * push.
 */
package com.gartaza.redremax;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gartaza.redremax.message.MessageActivity;
import com.gartaza.redremax.message.MessagesFragment;
import com.gartaza.redremax.property.PropertyActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MessageScreenTest extends StandInTest {

    /** Opens the question of the row tapped on the property's Mensajes tab. */
    private MessageActivity openQuestion(int row) {
        logIn("tok-ana", "u1");
        PropertyActivity property = open(PropertyActivity.class, propertyIntent("Casa en Palermo"));
        RecyclerView list = fragmentView(property, MessagesFragment.class).findViewById(R.id.lv);
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(row).performClick();
        // Under Robolectric the click only records the intent; open builds the MessageActivity
        // from it.
        MessageActivity activity = open(MessageActivity.class, shadowOf(property).getNextStartedActivity());
        // An empty name means the question has not loaded yet.
        waitFor(() -> text(activity, R.id.tv_name).length() > 0);
        return activity;
    }

    private static JSONObject question(int index) throws Exception {
        // Indexes follow the order of p1's stored questions, which is also the order of the rows.
        return held("properties", "_id", "p1").getJSONArray("questions").getJSONObject(index);
    }

    @Test
    public void readingAPendingQuestionShowsItAndMarksItRead() throws Exception {
        MessageActivity activity = openQuestion(0);
        // The asserts wait until the POST to contacts has been logged, so the screen's loading
        // calls have gone out.
        waitFor(() -> server.log.contains("POST /contacts/"));

        assertEquals("Zonaprop", text(activity, R.id.tv_portal));
        assertEquals("Pendiente", text(activity, R.id.tv_state));
        // The subtitle is the property title with each word capitalised: "Casa en Palermo" shows
        // as "Casa En Palermo".
        assertEquals("Casa En Palermo", text(activity, R.id.tv_sub_title));
        assertEquals("Perez Juan", text(activity, R.id.tv_name));
        assertEquals("juan@mail.example", text(activity, R.id.tv_email));
        assertEquals("11-55550000", text(activity, R.id.tv_phone));
        assertEquals("¿Sigue disponible?", text(activity, R.id.tv_text));
        // The date is relative, so only its last word is checked.
        assertTrue(text(activity, R.id.tv_date).endsWith("atrás"));
        assertEquals("MLS-ID MLS-100", activity.getTitle().toString());
        // Showing a pending question changes its stored status to READ; this is read from the
        // server, not the screen.
        waitFor(() -> "READ".equals(held("properties", "_id", "p1").optJSONArray("questions").optJSONObject(0).optString("status")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anAnswerIsStoredAndShown() throws Exception {
        MessageActivity activity = openQuestion(0);
        EditText answer = activity.findViewById(R.id.et_message);
        View send = ((ViewGroup) activity.findViewById(R.id.container_answer)).getChildAt(1);

        answer.setText(" hola ");
        send.performClick();
        // A padded answer this short is refused locally: a toast shows and no answer is posted.
        assertEquals("Mensaje demaciado corto.", ShadowToast.getTextOfLatestToast());
        assertFalse(server.log.contains("POST /questions/"));

        answer.setText("Sí, sigue disponible");
        send.performClick();
        // The answer shows on the screen, and the state changes both on screen and in the stored
        // question.
        waitFor(() -> text(activity, R.id.tv_answer).equals("Sí, sigue disponible"));
        assertEquals("Respondido", text(activity, R.id.tv_state));
        assertEquals("ANSWERED", question(0).getString("status"));
        assertEquals("Sí, sigue disponible", question(0).getString("answer"));
    }

    @Test
    public void aStateFromTheMenuIsStoredAndClosesTheScreen() throws Exception {
        MessageActivity activity = openQuestion(0);
        // The automatic READ write is awaited first, so the final status can only come from the
        // menu choice.
        waitFor(() -> "READ".equals(held("properties", "_id", "p1").optJSONArray("questions").optJSONObject(0).optString("status")));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.UNANSWERED, 0);
        // Choosing a state from the menu stores it and then closes the screen.
        waitFor(activity::isFinishing);
        assertEquals("UNANSWERED", question(0).getString("status"));
    }

    @Test
    public void theSenderCanBeCalledAndMailed() {
        MessageActivity activity = openQuestion(0);

        activity.findViewById(R.id.tv_phone).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone shows with a dash but dials as digits only: 11-55550000 becomes
        // tel:1155550000.
        assertEquals("tel:1155550000", dial.getDataString());
        activity.findViewById(R.id.tv_email).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Mail goes through a chooser; the mail intent itself is the chooser's EXTRA_INTENT,
        // addressed to the sender alone.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"juan@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aPushOpensTheQuestionAndBackGoesHome() {
        logIn("tok-ana", "u1");
        // The push intent carries only the two ids; the screen loads everything else itself.
        Intent push = new Intent().putExtra("listingId", "p1").putExtra("questionId", "102");
        MessageActivity activity = open(MessageActivity.class, push);
        waitFor(() -> text(activity, R.id.tv_name).length() > 0);

        assertEquals("Gómez María", text(activity, R.id.tv_name));
        assertEquals("44440000", text(activity, R.id.tv_phone));
        activity.findViewById(R.id.tv_phone).performClick();
        // A phone shown without a dash dials unchanged.
        assertEquals("tel:44440000", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.onBackPressed();
        // Opened from a push, the screen has no home screen behind it, so Back starts MainActivity
        // and finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
