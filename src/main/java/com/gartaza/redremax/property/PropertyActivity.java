package com.gartaza.redremax.property;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.g;
import android.support.v4.app.l;
import android.support.v4.app.r;
import android.support.v4.view.ViewPager;
import android.support.v7.app.e;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.a.a.a.k;
import com.a.a.a.o;
import com.a.a.p;
import com.a.a.u;
import com.gartaza.redremax.R;
import com.gartaza.redremax.message.MessagesFragment;
import com.gartaza.redremax.portal.Portal;
import com.gartaza.redremax.portal.PortalsFragment;
import com.gartaza.redremax.report.SendLinksDialog;
import com.gartaza.redremax.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one property with two tabs (messages, portals), a header photo and a floating button used
 * on the messages tab only. As the portals listener it collects portal URLs into links, which
 * sendLinks sends.
 */
public class PropertyActivity extends e implements ViewPager.f, PortalsFragment.OnPortalsLoadedListener {

    /**
     * Assigned only when TabsAdapter builds the tab at position 0; b(int) dereferences it for any
     * other position.
     */
    MessagesFragment messagesFragment;
    private Property property;
    private String tag = getClass().getSimpleName();
    private FloatingActionButton fab;
    /**
     * Filled by onPortalsLoaded. Every call appends, so the same URL can appear more than once if
     * portals load again.
     */
    List<String> links = new ArrayList<>();
    private a.a.a.b_2 progressDialog;

    /**
     * Throws JSONException while building the body, before anything is queued. The progress dialog
     * is hidden on both the success and the error path. A 401 status logs the user out.
     */
    public void sendLinks(List<String> emails, List<String> emailsCC, String subject, String message) throws JSONException {
        String url = "https://api.listings.example/v1/api/sendlinks/";

        progressDialog = new a.a.a.b_2.a_2(this)
                .c(100)
                .a(Color.WHITE)
                .a("Enviando links")
                .b(Color.DKGRAY)
                .a();
        progressDialog.show();

        com.a.a.o queue = o.a(this);

        // Same "auth" preferences file that sendReport and PropertyListFragment read the token
        // from.
        final SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.auth), Context.MODE_PRIVATE);

        final Map<String,String> headers = new HashMap<String,String>();
        // With no saved token the header is an empty string and the request is still sent.
        headers.put("Authorization", sharedPref.getString(getString(R.string.token), ""));
        headers.put("Content-Type","application/json;charset=UTF-8");

        JSONArray dataEmations = new JSONArray();
        for (String e : emails) {
            dataEmations.put(e);
        }

        JSONArray dataEmailCC = new JSONArray();
        for (String e : emailsCC) {
            dataEmailCC.put(e);
        }

        JSONObject obj = new JSONObject();
        obj.put("email", dataEmations);
        obj.put("emailCco", dataEmailCC);
        // The list goes out as its toString text, not as a JSON array: ["u1","u2"] is sent as
        // "[u1, u2]".
        obj.put("links", links.toString());
        obj.put("subject", subject);
        obj.put("message", message);
        // Needs property, which onCreate reads from the intent, so this must run after onCreate.
        obj.put("propId",property.getPropertyId());

        k jsonObjReq = new k(url, obj,
                new p.b_2<JSONObject>() {
            @Override
            public void a(JSONObject response) {
                Log.i(tag, "onResponse > " + response);

                try {
                    // A reply without "state" throws here and gets the same retry toast as a
                    // failed send.
                    if (response.getString("state").equals("ok")) {
                        Toast.makeText(PropertyActivity.this, "Links enviados!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PropertyActivity.this, "No se pudieron enviar, reintente", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PropertyActivity.this, "No se pudieron enviar, reintente", Toast.LENGTH_SHORT).show();
                }
                // Reached after either branch, including the catch, so the dialog never stays up
                // after a reply.
                progressDialog.hide();


            }
        }, new p.a_2() {
            @Override
            public void a(u error) {
                error.printStackTrace();
                progressDialog.hide();

                // The dialog is already hidden; with error.a null there is no status to check and
                // no toast is shown.
                if (error.a == null) {
                    return;
                }

                int statusCode = error.a.a;

                // Only 401 has handling: it ends the session through SessionManager. Other
                // statuses show no message.
                if (statusCode == 401){
                    Toast.makeText(PropertyActivity.this, "Error de autenticación", Toast.LENGTH_SHORT).show();
                    SessionManager sessionManager = new SessionManager();
                    sessionManager.logout(PropertyActivity.this);
                }
            }
        }) {
            // Returns the map built above, so both the token and the JSON content type go with
            // this request.
            @Override
            public Map<String,String> g(){
                return headers;
            }
        };

        jsonObjReq.a(new com.a.a.e(
                0,
                1,
                1.0F));

        queue.a(jsonObjReq);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);

        fab = (FloatingActionButton) findViewById(R.id.fab);

        Intent intent = getIntent();
        // The caller must put a Property under "activity_property". Without it, the next line
        // throws because the address is read with no null check.
        property = (Property) intent.getSerializableExtra("activity_property");

        setTitle(property.getAddress());

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        TabsAdapter adapter = new TabsAdapter(f());
        viewPager.setAdapter(adapter);
        // This activity is the listener. Its b(int) shows or hides the fab and resets the message
        // selection.
        viewPager.setOnPageChangeListener(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_tabs);
        tabLayout.setupWithViewPager(viewPager);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SendLinksDialog dialog = SendLinksDialog.newInstance();
                dialog.a(PropertyActivity.this.f(), "dialog");
            }
        });
        // The same call b(int) makes for position 0, so the first tab starts in the same state it
        // returns to.
        fab.c();

        ImageView iv = (ImageView) findViewById(R.id.iv);
        // Only the first photo is shown. With no photos, iv keeps whatever the layout gives it.
        if (property.getPhotos().size() > 0) {
            com.b.a.c_2.a(this).a(property.getPhotos().get(0)).a(new com.b.a.g.e().e()).a(com.b.a.c.d.c.c_2.c()).a(iv);
        }
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Position 0 is the messages tab. Leaving it clears and hides the message checkboxes and their
     * action bar so no selection stays active on the portals tab.
     */
    @Override
    public void b(int position) {

        if (position == 0) {
            fab.c();
        } else {
            fab.b();
            messagesFragment.hideCheckBoxes();
            messagesFragment.setAllChecked(false);
            messagesFragment.setActionBarVisible(false);
        }
    }

    @Override
    public void a(int position) {

    }


    /**
     * Reporter fields come from the "auth" preferences and default to "" when absent. Unlike
     * sendLinks, no Content-Type header is added, and every error, 401 included, only shows a
     * retry toast without logging out.
     */
    public void sendReport(final String message, String portalId) throws JSONException {

        final a.a.a.b_2 dialog = new a.a.a.b_2.a_2(this)
                            .a("Enviando reporte")
                            .c(100)
                            .a(Color.WHITE)
                            .b(Color.DKGRAY)
                            .a();

        dialog.show();

        final SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.auth), Context.MODE_PRIVATE);

        String userId =  sharedPref.getString(getString(R.string.user_id), "");
        String displayName =  sharedPref.getString(getString(R.string.displayName), "");
        String username =  sharedPref.getString(getString(R.string.username), "");

        final Map<String,String> headers = new HashMap<String,String>();
        headers.put("Authorization", sharedPref.getString(getString(R.string.token), ""));

        JSONObject obj = new JSONObject();
        obj.put("listingId", property.getPropertyId());
        obj.put("portalId", portalId);
        obj.put("associateId", userId);
        obj.put("message", message);
        obj.put("displayName", displayName);
        obj.put("username", username);

        String url = "https://api.listings.example/v1/api/report/";

        k jsonObjectRequest = new k(
                url,
                obj,
                new p.b_2<JSONObject>() {

                    @Override
                    public void a(JSONObject response) {
                        Log.i(tag, response.toString());
                        dialog.hide();
                        // Set in both branches before show(), so show() never runs on null.
                        Toast toast = null;
                        try {
                            if (response.getString("status").equals("success")) {
                                toast = Toast.makeText(PropertyActivity.this, "Reportado correctamente", Toast.LENGTH_SHORT);
                            } else {
                                toast = Toast.makeText(PropertyActivity.this, "Fallo el envío, reintente", Toast.LENGTH_SHORT);
                            }
                            toast.show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(PropertyActivity.this, "Respuesta del servidor incorrecta", Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new p.a_2() {


                    @Override
                    public void a(u error) {
                        error.printStackTrace();

                        Toast.makeText(PropertyActivity.this, "Falló la conexión, reintente", Toast.LENGTH_SHORT).show();
                        dialog.hide();

                    }
                }
        ) {
            @Override
            public Map<String,String> g(){
                return headers;
            }
        };

        o.a(this).a(jsonObjectRequest);

    }

    /**
     * Portals with a null URL are skipped. For example, 3 portals with one null URL add 2 links.
     */
    @Override
    public void onPortalsLoaded(List<Portal> portals) {

        for (int i = 0; i < portals.size(); i++) {
            if (portals.get(i).getUrl() != null) {
                links.add(portals.get(i).getUrl());
            }
        }


    }

    /**
     * Two tabs. b() returns 2 and titles holds two entries, so c(position) is only valid for 0 and
     * 1; keep the count and titles in step.
     */
    private class TabsAdapter extends r {

        CharSequence titles[] = {"Mensajes", "Portales"};


        TabsAdapter(l fm) {
            super(fm);
        }

        @Override
        public g a(int position) {

            if (position == 0) {
                // Kept in a field so b(int) can reset this fragment's selection when the user
                // leaves the tab.
                messagesFragment = MessagesFragment.newInstance(property);
                return messagesFragment;
            } else if (position == 1) {

                return PortalsFragment.newInstance(property);
            } else {
                // Not reachable while b() returns 2. This instance is not stored in
                // messagesFragment.
                return MessagesFragment.newInstance(property);
            }



        }

        @Override
        public int b() {
            return 2;
        }

        @Override
        public CharSequence c(int position) {
            return titles[position];
        }
    }
}
