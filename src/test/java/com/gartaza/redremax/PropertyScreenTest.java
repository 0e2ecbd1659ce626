/*
 * Tests of PropertyActivity, opened for a property picked by its title. They cover the header, the
 * messages tab with its bulk state editing, the portals tab with per-portal status, reports and
 * links, and the mail-links dialog. Each case logs in, opens the screen and waits for the lists to
 * fill. It then checks views, dialogs, toasts and the server's stored property through held and
 * calls. Dialogs are looked up by tag after the main looper is idled, because showing a
 * DialogFragment commits a transaction that runs later.
 */
package com.gartaza.redremax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.gartaza.redremax.message.MessagesFragment;
import com.gartaza.redremax.portal.PortalsFragment;
import com.gartaza.redremax.property.PropertyActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PropertyScreenTest extends StandInTest {

    private PropertyActivity openProperty(String title) {
        logIn("tok-ana", "u1");
        // propertyIntent picks the property by its title, and the screen opens as user u1.
        return open(PropertyActivity.class, propertyIntent(title));
    }

    /** The list of the tab's fragment: 0 messages, 1 portals. */
    private static RecyclerView list(PropertyActivity activity, int tab) {
        // Both tabs' lists share the id lv, so the fragment class decides which one is found.
        return fragmentView(activity, tab == 0 ? MessagesFragment.class : PortalsFragment.class).findViewById(R.id.lv);
    }

    private static View dialogView(PropertyActivity activity, String tag) {
        // The dialog must already be added, which callers ensure by idling the main looper after
        // the click; otherwise the lookup returns null and getView fails.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private static JSONObject portal(String id) throws Exception {
        // Only two ids are mapped: ZP-1 to the first stored portal and any other id to the second.
        return held("properties", "_id", "p1").getJSONArray("portals").getJSONObject(id.equals("ZP-1") ? 0 : 1);
    }

    @Test
    public void opensWithTheAddressTabsAndHeaderPhoto() {
        PropertyActivity activity = openProperty("Casa en Palermo");

        // The title bar shows the property's address rather than its listing title.
        assertEquals("Av. Santa Fe 1234", activity.getTitle().toString());
        TabLayout tabs = activity.findViewById(R.id.tab_tabs);
        assertEquals("Mensajes", tabs.getTabAt(0).getText().toString());
        assertEquals("Portales", tabs.getTabAt(1).getText().toString());
        // Glide stores its Request as the ImageView's tag, so this only shows a header photo load
        // was started.
        assertTrue(((ImageView) activity.findViewById(R.id.iv)).getTag() instanceof Request);
        View fab = activity.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1);
        // The fab hides with an animation, so the looper runs for a second before checking that it
        // is no longer visible on the portals tab.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fab.getVisibility() != View.VISIBLE);
    }

    @Test
    public void messagesTabListsThePropertysQuestions() {
        PropertyActivity activity = openProperty("Casa en Palermo");
        RecyclerView list = list(activity, 0);
        waitFor(() -> list.getChildCount() == 2);

        View row = list.getChildAt(0);
        assertEquals("Perez Juan", text(row, R.id.sender_name));
        assertEquals("Pendiente", text(row, R.id.state));
        assertEquals("¿Sigue disponible?", text(row, R.id.question));
        // The question date is relative, so only its last word is checked.
        assertTrue(text(row, R.id.question_date).endsWith("atrás"));
        assertEquals("Leído", text(list.getChildAt(1), R.id.state));
    }

    @Test
    public void propertyWithoutQuestionsShowsTheNoMessagesView() {
        PropertyActivity activity = openProperty("Lote en Pilar");
        // vacio is the fragment's view for a property without questions.
        View noMessages = fragmentView(activity, MessagesFragment.class).findViewById(R.id.vacio);
        waitFor(() -> noMessages.getVisibility() == View.VISIBLE);
    }

    @Test
    public void checkedQuestionsGetTheChosenState() throws Exception {
        PropertyActivity activity = openProperty("Casa en Palermo");
        RecyclerView list = list(activity, 0);
        waitFor(() -> list.getChildCount() == 2);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.edit, 0);
        // edit switches the list to selection mode; idling lays out the select-all box, the
        // spinner and aplicar before they are used.
        shadowOf(Looper.getMainLooper()).idle();
        View root = fragmentView(activity, MessagesFragment.class);
        ((CheckBox) root.findViewById(R.id.actionSelectAll)).setChecked(true);
        ((Spinner) root.findViewById(R.id.spinner)).setSelection(2);
        root.findViewById(R.id.aplicar).performClick();
        // The wait includes the second row's state, because select-all checked both rows.
        waitFor(() -> list.getChildCount() == 2 && text(list.getChildAt(1), R.id.state).equals("Respondido"));

        JSONObject stored = held("properties", "_id", "p1");
        assertEquals("ANSWERED", stored.getJSONArray("questions").getJSONObject(0).getString("status"));
        assertEquals("ANSWERED", stored.getJSONArray("questions").getJSONObject(1).getString("status"));
        assertEquals("Respondido", text(list.getChildAt(0), R.id.state));
        // After applying, edit mode ends: the action container and each row's cv view are gone
        // again.
        assertEquals(View.GONE, root.findViewById(R.id.container_action_message).getVisibility());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cv).getVisibility());
    }

    @Test
    public void portalsTabShowsEachPortalsStatusAndTheBand() {
        PropertyActivity activity = openProperty("Casa en Palermo");
        RecyclerView list = list(activity, 1);
        // Three rows: two portals with ids and one without, which the recycled-row check at the
        // end relies on.
        waitFor(() -> list.getChildCount() == 3);

        View ok = list.getChildAt(0);
        assertEquals("Zonaprop", text(ok, R.id.name));
        assertEquals("ZP-1", text(ok, R.id.id));
        // Status labels end with a space. "Reportar " is shown for a portal without notes, and
        // "Ver Reporte " for one with notes to read.
        assertEquals("Reportar ", text(ok, R.id.iv_status));
        assertTrue(text(ok, R.id.date).endsWith("atrás"));
        assertEquals("Ver Reporte ", text(list.getChildAt(1), R.id.iv_status));
        View portals = list.getRootView();
        // The portals tab's band uses the same colour rule as the home list: 85% is green.
        assertEquals("85%", ((TextView) portals.findViewById(R.id.percent)).getText().toString());
        assertEquals(ContextCompat.getColor(activity, R.color.green),
                ((ColorDrawable) portals.findViewById(R.id.percent_color).getBackground()).getColor());

        list.getChildAt(1).findViewById(R.id.iv_status).performClick();
        // "Ver Reporte " opens a plain dialog showing the stored notes in its message view.
        TextView notes = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Faltan fotos", notes.getText().toString());
        // Tapping the portal id opens its listing page through an ACTION_VIEW intent.
        ok.findViewById(R.id.id).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://portal.example/ZP-1", browser.getDataString());
        // "Reportar " opens the report dialog under the tag DialogReportAll, the same dialog
        // report_all uses.
        ok.findViewById(R.id.iv_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dialogView(activity, "DialogReportAll"));
        // the row, recycled for the portal without an id, shows none
        list.getAdapter().bindViewHolder(list.getChildViewHolder(ok), 2);
        assertEquals("", text(ok, R.id.id));
        // The icon beside the id must be cleared as well as the text, so a reused row keeps
        // nothing from the portal it showed before.
        assertNull(((TextView) ok.findViewById(R.id.id)).getCompoundDrawablesRelative()[0]);
    }

    @Test
    public void aSecondOrRecreatedPropertyScreenKeepsItsProperty() {
        PropertyActivity first = openProperty("Casa en Palermo");
        waitFor(() -> list(first, 1).getChildCount() == 3);
        // opened holds the controllers in opening order; the last one is this first property
        // screen.
        ActivityController<?> firstScreen = opened.get(opened.size() - 1);
        open(PropertyActivity.class, propertyIntent("Lote en Pilar"));
        // Resuming after a second property screen opened must reload p1's portals and not the
        // other property's, which gives two calls for p1.
        firstScreen.pause().resume();
        waitFor(() -> calls("GET /syndication/p1") == 2 && list(first, 1).getChildCount() == 3);

        // After recreate, both tabs must load p1 again from the saved state.
        firstScreen.recreate();
        PropertyActivity recreated = (PropertyActivity) firstScreen.get();
        ((ViewPager) recreated.findViewById(R.id.viewPager)).setCurrentItem(1);
        waitFor(() -> list(recreated, 0).getChildCount() == 2 && list(recreated, 1).getChildCount() == 3);
        // The last questions call in the log must name p1, not the property of the second screen.
        assertEquals("GET /questions/p1", server.log.stream().filter(call -> call.startsWith("GET /questions/")).reduce((a, b) -> b).get());
    }

    @Test
    public void reportingOnePortalTurnsItWaiting() throws Exception {
        PropertyActivity activity = openProperty("Casa en Palermo");
        RecyclerView list = list(activity, 1);
        waitFor(() -> list.getChildCount() == 3);
        list.getChildAt(0).findViewById(R.id.iv_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = dialogView(activity, "DialogReportAll");

        ((EditText) dialog.findViewById(R.id.message)).setText(" mal ");
        // " mal " is refused with a toast and nothing is sent, so only the message typed next
        // reaches POST /report/.
        dialog.findViewById(R.id.ok).performClick();
        assertEquals("Debe escrbir un mensaje", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.message)).setText("El precio está mal");
        dialog.findViewById(R.id.ok).performClick();
        waitFor(() -> "Reportado correctamente".equals(ShadowToast.getTextOfLatestToast()));

        // One call only: the refused attempt sent nothing.
        assertEquals(1, calls("POST /report/"));
        assertEquals("waiting", portal("ZP-1").getString("status"));
        assertEquals("El precio está mal", portal("ZP-1").getString("notes"));
        // The other portal keeps its notes, so a single report changes only its own portal.
        assertEquals("Faltan fotos", portal("AP-1").getString("notes"));
    }

    @Test
    public void reportingAllPortalsTurnsThemWaiting() throws Exception {
        PropertyActivity activity = openProperty("Casa en Palermo");
        RecyclerView list = list(activity, 1);
        waitFor(() -> list.getChildCount() == 3);
        // report_all sits outside the list, in the tab's root view.
        list.getRootView().findViewById(R.id.report_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = dialogView(activity, "DialogReportAll");

        ((EditText) dialog.findViewById(R.id.message)).setText("Todo desactualizado");
        dialog.findViewById(R.id.ok).performClick();
        waitFor(() -> "Reportado correctamente".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Todo desactualizado", portal("ZP-1").getString("notes"));
        assertEquals("Todo desactualizado", portal("AP-1").getString("notes"));
        // The third portal, the one without an id, turns waiting too, so report-all covers all
        // three.
        assertEquals("waiting", held("properties", "_id", "p1").getJSONArray("portals").getJSONObject(2).getString("status"));
    }

    @Test
    public void portalLinksAreMailedToTheTypedAddresses() throws Exception {
        PropertyActivity activity = openProperty("Casa en Palermo");
        waitFor(() -> list(activity, 1).getChildCount() == 3);
        // The thread count taken before the reload must not grow after it.
        long threads = dispatchers();
        // the portals load again on resume, with the screen's own request queues
        opened.get(opened.size() - 1).pause().resume();
        waitFor(() -> calls("GET /syndication/p1") == 2 && list(activity, 1).getChildCount() == 3);
        assertTrue(dispatchers() <= threads);
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = dialogView(activity, "dialog");

        EditText to = dialog.findViewById(R.id.email);
        // Two addresses separated by spaces become two chips and then two recipients.
        to.setText("a@mail.example  b@mail.example");
        // leaving the field twice makes its chips once
        to.getOnFocusChangeListener().onFocusChange(to, false);
        to.getOnFocusChangeListener().onFocusChange(to, false);
        ((EditText) dialog.findViewById(R.id.email2)).setText("c@mail.example");
        ((EditText) dialog.findViewById(R.id.asunto)).setText("Casa en Palermo");
        ((EditText) dialog.findViewById(R.id.message)).setText("Mirá los avisos");
        dialog.findViewById(R.id.ok).performClick();
        waitFor(() -> "Links enviados!".equals(ShadowToast.getTextOfLatestToast()));

        JSONObject mail;
        synchronized (server) {
            // Direct reads and writes of server.data in this file are all made while holding
            // server's lock.
            mail = server.data.getJSONArray("outbox").getJSONObject(0);
        }
        // Each recipient list is stored as a JSON array, in the order typed.
        assertEquals("[\"a@mail.example\",\"b@mail.example\"]", mail.getJSONArray("email").toString());
        assertEquals("[\"c@mail.example\"]", mail.getJSONArray("emailCco").toString());
        // links is a single string listing the two portals that have ids; the portal without one
        // is left out.
        assertEquals("[https://portal.example/ZP-1, https://portal.example/AP-1]", mail.getString("links"));
        assertEquals("Casa en Palermo", mail.getString("subject"));
        assertEquals("Mirá los avisos", mail.getString("message"));
        assertEquals("p1", mail.getString("propId"));
    }

    @Test
    public void questionsGoneFromTheServerAreReported() throws Exception {
        PropertyActivity activity = openProperty("Casa en Palermo");
        RecyclerView list = list(activity, 0);
        waitFor(() -> list.getChildCount() == 2);
        synchronized (server) {
            // Removing the second question on the server before applying makes that edit fail
            // while the first still succeeds.
            server.data.getJSONArray("properties").getJSONObject(0).getJSONArray("questions").remove(1);
        }
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.edit, 0);
        ((CheckBox) fragmentView(activity, MessagesFragment.class).findViewById(R.id.actionSelectAll)).setChecked(true);
        fragmentView(activity, MessagesFragment.class).findViewById(R.id.aplicar).performClick();
        waitFor(() -> "Algunos mensajes no se editaron.".equals(ShadowToast.getTextOfLatestToast()));

        // With the spinner untouched, the surviving question is stored as READ, so the failed edit
        // did not stop the other one.
        assertEquals("READ", held("properties", "_id", "p1").getJSONArray("questions").getJSONObject(0).getString("status"));
    }

    @Test
    public void linksWithoutARecipientAreRefused() throws Exception {
        PropertyActivity activity = openProperty("Casa en Palermo");
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialogView(activity, "dialog").findViewById(R.id.ok).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // With no recipient typed, sending ends with the retry toast.
        assertEquals("No se pudieron enviar, reintente", ShadowToast.getTextOfLatestToast());
        synchronized (server) {
            // Nothing reached the outbox, so the refused send stored no mail.
            assertEquals(0, server.data.getJSONArray("outbox").length());
        }
    }
}
