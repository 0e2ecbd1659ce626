package com.gartaza.redremax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.gartaza.redremax.visits.CreateVisit;
import com.gartaza.redremax.visits.SentVisitsFragment;
import com.gartaza.redremax.visits.VisitActivity;
import com.gartaza.redremax.visits.VisitsTabsFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VisitsTest extends StandInTest {

    /**
     * Kept so tests can drive the home screen's own lifecycle, such as stopping it while another
     * screen is on top and restarting it later.
     */
    private ActivityController<MainActivity> homeScreen;
    private MainActivity home;

    /** The home screen's sent visits (tab 3) or else received visits tab, once its list has loaded. */
    private View visitsTab(String token, String userId, int tab) {
        logIn(token, userId);
        // Built here instead of through open so the controller stays in homeScreen; adding it to
        // opened still lets StandInTest end it after the test.
        homeScreen = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(homeScreen);
        home = homeScreen.get();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(tab);
        // Tab 3 is looked up as the sent visits fragment and every other index as
        // VisitsTabsFragment, so tabs 1 and 2 both wait on that fragment's view.
        Class<? extends Fragment> type = tab == 3 ? SentVisitsFragment.class : VisitsTabsFragment.class;
        View view = fragmentView(home, type);
        // The progress bar turning GONE marks the list as loaded; waitFor idles the main looper,
        // where the replies arrive, for up to 15 seconds.
        waitFor(() -> view.findViewById(R.id.pb).getVisibility() == View.GONE);
        return view;
    }

    private VisitActivity openReceivedVisit() {
        ListView list = visitsTab("tok-ana", "u1", 2).findViewById(R.id.list);
        // Clicking row 0 through the list fires its item listener as a tap would. The resulting
        // intent is only recorded on home, not started, so it is opened here as a real screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        VisitActivity visit = open(VisitActivity.class, shadowOf(home).getNextStartedActivity());
        // The name filling in shows that the visit's own reply has arrived, which every caller
        // needs before asserting on the detail.
        waitFor(() -> text(visit, R.id.name).length() > 0);
        return visit;
    }

    @Test
    public void receivedVisitsAreListed() {
        ListView list = visitsTab("tok-ana", "u1", 2).findViewById(R.id.list);
        View row = list.getChildAt(0);

        assertEquals("Beto Paz - Remax Norte", text(row, R.id.title));
        assertEquals("MLS-100", text(row, R.id.mlsid));
        assertEquals("Quisiera verla el sábado", text(row, R.id.message));
        assertEquals("PENDIENTE", text(row, R.id.state));
        // Rebinds the same row view to position 1, so Ana's data must hold a second received
        // visit, one without photos, after Beto's.
        assertPhotoDropped(row.findViewById(R.id.image), () -> list.getAdapter().getView(1, row, list));
    }

    @Test
    public void noReceivedVisitsInviteTheFirst() {
        // Carla has no received visits, so the empty view shows the received tab's invitation.
        View tab = visitsTab("tok-carla", "u3", 2);

        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty).getVisibility());
        assertEquals("Aún no tienes solicitudes", text(tab, R.id.textEmpty));
    }

    @Test
    public void sentVisitsAreListed() {
        ListView list = visitsTab("tok-beto", "u2", 3).findViewById(R.id.list);
        View row = list.getChildAt(0);

        assertEquals("Ana Ruiz - Remax Centro", text(row, R.id.title));
        assertEquals("MLS-100", text(row, R.id.mlsid));
        assertPhotoDropped(row.findViewById(R.id.image), () -> list.getAdapter().getView(1, row, list));
    }

    @Test
    public void sentVisitsCanBeRetriedAfterLeavingTheirTab() {
        visitsTab("tok-ana", "u1", 1);
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Swapping the stored token after tab 1 has loaded makes the next load, started by moving
        // to tab 2, fail, as the snackbar with an action shows. The test then leaves that tab
        // before retrying.
        logIn("tok-revoked", "u1");
        pager.setCurrentItem(2);
        waitFor(() -> home.findViewById(android.support.design.R.id.snackbar_action) != null);
        pager.setCurrentItem(0);

        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        waitFor(() -> calls("POST /pagedvisits/") == 5);
    }

    @Test
    public void reloadingVisitsReusesTheScreensRequestQueues() {
        VisitActivity visit = openReceivedVisit();
        // Counts Volley dispatcher threads before the reload; each new request queue would add
        // four.
        long threads = dispatchers();

        homeScreen.pause().resume();
        // The last controller in opened is the visit screen's, since open added it after the home
        // screen.
        opened.get(opened.size() - 1).pause().stop().restart().resume();
        // Reloading both screens must bring the counts to four list calls and two detail calls,
        // with no more dispatcher threads than before, so each screen reloads through the queue it
        // already had.
        waitFor(() -> calls("POST /pagedvisits/") == 4
                && calls("GET /visits/v1/") == 2);
        assertTrue(dispatchers() <= threads);
        assertEquals("PENDIENTE", text(visit, R.id.state));
    }

    @Test
    public void noSentVisitsInviteTheFirst() {
        View tab = visitsTab("tok-carla", "u3", 3);

        assertEquals(View.VISIBLE, tab.findViewById(R.id.empty).getVisibility());
        assertEquals("Solicita tu primer visita", text(tab, R.id.textEmpty));
    }

    @Test
    public void aVisitShowsItsContactStateAndLog() {
        VisitActivity visit = openReceivedVisit();

        // The detail fields keep two spaces between parts, while the log row below shows the
        // sender's name with one.
        assertEquals("Beto  Paz", text(visit, R.id.name));
        assertEquals("beto@mail.example", text(visit, R.id.email));
        assertEquals("351  4440000", text(visit, R.id.phone));
        assertEquals("PENDIENTE", text(visit, R.id.state));
        View log = ((ListView) visit.findViewById(R.id.list)).getChildAt(0);
        assertEquals("Beto Paz", text(log, R.id.name));
        assertEquals("Quisiera verla el sábado", text(log, R.id.message));
    }

    @Test
    public void aNewStateIsStoredWithItsCommentAndShown() throws Exception {
        VisitActivity visit = openReceivedVisit();
        visit.findViewById(R.id.actionChangeState).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        // Idling the looper lets the spinner's selection be handled before the comment is typed
        // and the dialog is sent.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.detail)).setText("No puedo ese día ");
        dialog.findViewById(R.id.done).performClick();
        ListView logs = visit.findViewById(R.id.list);
        waitFor(() -> logs.getAdapter() != null && logs.getAdapter().getCount() == 2);

        // held returns a copy of visit v1 taken under the server's lock. Spinner index 1 is stored
        // as CANCELADA, and the new entry comes from u1, the logged-in user.
        JSONObject stored = held("visits", "_id", "v1");
        assertEquals("CANCELADA", stored.getString("status"));
        JSONObject entry = stored.getJSONArray("logs").getJSONObject(1);
        assertEquals("No puedo ese día", entry.getString("text"));
        assertEquals("u1", entry.getString("from"));
        assertEquals("CANCELADA", text(visit, R.id.state));
        assertEquals("Ana Ruiz", text(logs.getChildAt(1), R.id.name));
    }

    @Test
    public void theContactIsMailedWithMyNameAndDialledOnlyWithASim() {
        // The user's own name and phone are stored before the visit opens; the mail subject puts
        // the last name first, both upper-cased, then the phone.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("name", "Ana").putString("last", "Ruiz").putLong("phone", 45551234L).apply();
        VisitActivity visit = openReceivedVisit();

        visit.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(visit).getNextStartedActivity();
        assertEquals("mailto:beto@mail.example", mail.getDataString());
        assertEquals("RUIZ ANA Tel :45551234", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        TelephonyManager phone = (TelephonyManager) visit.getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM, tapping the phone starts nothing. With a ready SIM it starts ACTION_DIAL,
        // whose URI encodes the two spaces as %20%20.
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        visit.findViewById(R.id.phone).performClick();
        assertNull(shadowOf(visit).getNextStartedActivity());
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        visit.findViewById(R.id.phone).performClick();
        Intent dial = shadowOf(visit).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:351%20%204440000", dial.getDataString());
    }

    @Test
    public void aVisitIsRequestedByMlsIdAndShowsAmongTheSent() throws Exception {
        visitsTab("tok-ana", "u1", 2);
        home.findViewById(R.id.fab).performClick();
        CreateVisit create = open(CreateVisit.class, shadowOf(home).getNextStartedActivity());
        // The home screen is stopped, as it would be under CreateVisit, and is restarted only
        // after the visit is sent.
        homeScreen.pause().stop();
        EditText mlsid = create.findViewById(R.id.mlsid);

        // Three lookups in order: MLS-999 fails with a retry snackbar, MLS-200 loads but leaves
        // the price empty, and MLS-300 fills every field, with its price as $90,000.00.
        mlsid.setText("MLS-999");
        create.findViewById(R.id.search).performClick();
        waitFor(() -> create.findViewById(android.support.design.R.id.snackbar_action) != null);
        assertEquals("Falló en obtener datos.", text(create, android.support.design.R.id.snackbar_text));
        assertEquals("Reintentar", text(create, android.support.design.R.id.snackbar_action));
        mlsid.setText("MLS-200");
        create.findViewById(R.id.search).performClick();
        waitFor(() -> create.findViewById(R.id.done).getVisibility() == View.VISIBLE);
        assertEquals("", text(create, R.id.price));
        mlsid.setText("MLS-300");
        create.findViewById(R.id.search).performClick();
        waitFor(() -> text(create, R.id.title1).equals("PH en Caballito"));
        assertEquals("PH", text(create, R.id.sub));
        assertEquals("2", text(create, R.id.bedrooms));
        assertEquals("75.m2", text(create, R.id.space));
        assertEquals("MLS ID# MLS-300", text(create, R.id.mls));
        assertEquals("$90,000.00", text(create, R.id.price));

        create.findViewById(R.id.done).performClick();
        waitFor(create::isFinishing);
        assertEquals("Visita solicitada correctamente", ShadowToast.getTextOfLatestToast());
        JSONArray visits;
        synchronized (server) {
            visits = server.data.getJSONArray("visits");
        }
        // The new visit is expected last, after the visits from the data file, addressed to u2 and
        // pending.
        JSONObject created = visits.getJSONObject(visits.length() - 1);
        assertEquals("MLS-300", created.getString("mlsid"));
        assertEquals("u2", created.getString("to"));
        assertEquals("PENDIENTE", created.getString("status"));
        homeScreen.restart().resume();
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(3);
        ListView sent = fragmentView(home, SentVisitsFragment.class).findViewById(R.id.list);
        // Ana's sent list holds only the new visit, so exactly one row must appear.
        waitFor(() -> sent.getChildCount() == 1);
        assertEquals("MLS-300", text(sent.getChildAt(0), R.id.mlsid));
    }

    @Test
    public void aStateTheServerRefusesOffersToSendItAgain() throws Exception {
        VisitActivity visit = openReceivedVisit();
        synchronized (server) {
            server.data.put("visits", new JSONArray());
        }
        visit.findViewById(R.id.actionChangeState).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.done).performClick();
        waitFor(() -> visit.findViewById(android.support.design.R.id.snackbar_text) != null);

        assertEquals("Falló en actualizar estado", text(visit, android.support.design.R.id.snackbar_text));
        assertEquals("Reintentar", text(visit, android.support.design.R.id.snackbar_action));
    }
}
