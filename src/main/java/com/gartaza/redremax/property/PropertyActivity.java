/*
 * Shows one property received as an Intent extra: the address as the title, the first photo as a
 * header, and a two-tab pager with messages and portals. The fab is shown only on the messages tab
 * and opens SendLinksDialog. sendLinks and sendReport each post a JSON body with the stored auth
 * token through the queue made in onCreate and stopped in onDestroy, and each shows a progress
 * dialog until a response or an error arrives. Portal URLs come in through onPortalsLoaded and are
 * kept in links, which sendLinks sends.
 */
package com.gartaza.redremax.property;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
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

import cc.cloudist.acplibrary.ACProgressFlower;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, PortalsFragment.OnPortalsLoadedListener {

    /**
     * Assigned when TabsAdapter builds or restores the tab at position 0; onPageSelected(int) dereferences it for any
     * other position.
     */
    MessagesFragment messagesFragment;
    /**
     * Read from the Intent in onCreate and passed to both tab fragments. Both request methods read
     * its id, so they need onCreate to have run.
     */
    private Property property;
    private String tag = getClass().getSimpleName();
    private FloatingActionButton fab;
    /**
     * Filled by onPortalsLoaded, which replaces the links each time the portals load.
     */
    List<String> links = new ArrayList<>();
    private ACProgressFlower progressDialog;
    /** One queue for the screen's requests, stopped when the screen is destroyed. */
    private RequestQueue queue;

    /**
     * Posts the recipient lists, the current portal links, the subject, the message and the
     * property id. A response with "state" equal to "ok" shows a success toast. Any other state,
     * or a response without "state", shows the retry toast. Needs onCreate to have run first, for
     * queue and property.
     */
    public void sendLinks(List<String> emails, List<String> emailsCC, String subject, String message) throws JSONException {
        String url = "https://api.listings.example/v1/api/sendlinks/";

        // Kept in a field so both listeners can hide it. Each call builds and shows a new dialog.
        progressDialog = new ACProgressFlower.Builder(this)
                .direction(100)
                .themeColor(Color.WHITE)
                .text("Enviando links")
                .fadeColor(Color.DKGRAY)
                .build();
        progressDialog.show();

        final SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.auth), Context.MODE_PRIVATE);

        final Map<String,String> headers = new HashMap<String,String>();
        // The stored token is sent as the Authorization value unchanged.
        headers.put("Authorization", sharedPref.getString(getString(R.string.token), ""));
        headers.put("Content-Type","application/json;charset=UTF-8");

        JSONArray dataEmails = new JSONArray();
        for (String e : emails) {
            dataEmails.put(e);
        }

        JSONArray dataEmailCC = new JSONArray();
        for (String e : emailsCC) {
            dataEmailCC.put(e);
        }

        JSONObject obj = new JSONObject();
        obj.put("email", dataEmails);
        obj.put("emailCco", dataEmailCC);
        // Sends the list as one string in List.toString() form, not as a JSON array: links a and b
        // become "[a, b]", and before any portals load it is "[]".
        obj.put("links", links.toString());
        obj.put("subject", subject);
        obj.put("message", message);
        obj.put("propId",property.getPropertyId());

        // Volley's JsonObjectRequest without an explicit method uses POST when the body is
        // non-null, as it is here.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(url, obj,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(tag, "onResponse > " + response);

                try {
                    if (response.getString("state").equals("ok")) {
                        Toast.makeText(PropertyActivity.this, "Links enviados!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(PropertyActivity.this, "No se pudieron enviar, reintente", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PropertyActivity.this, "No se pudieron enviar, reintente", Toast.LENGTH_SHORT).show();
                }
                progressDialog.hide();


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                progressDialog.hide();

                // The dialog is already hidden; with error.networkResponse null there is no status to check and
                // no toast is shown.
                if (error.networkResponse == null) {
                    return;
                }

                int statusCode = error.networkResponse.statusCode;

                // Only a 401 produces feedback: an authentication toast and a logout. Any other
                // status closes the dialog silently.
                if (statusCode == 401){
                    Toast.makeText(PropertyActivity.this, "Error de autenticación", Toast.LENGTH_SHORT).show();
                    SessionManager sessionManager = new SessionManager();
                    sessionManager.logout(PropertyActivity.this);
                }
            }
        }) {
            @Override
            public Map<String,String> getHeaders(){
                return headers;
            }
        };

        // Arguments are the initial timeout in milliseconds, the number of retries and the backoff
        // multiplier. So a failed attempt is retried once, and a multiplier of 1.0 adds the retry
        // timeout on top of the current one.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                0,
                1,
                1.0F));

        queue.add(jsonObjReq);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = findViewById(R.id.fab);
        queue = Volley.newRequestQueue(this);

        Intent intent = getIntent();
        // If the extra is missing, property is null and the next line throws.
        property = (Property) intent.getSerializableExtra("activity_property");

        setTitle(property.getAddress());

        ViewPager viewPager = findViewById(R.id.viewPager);
        TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        // This activity is the listener. Its onPageSelected(int) shows or hides the fab and resets the message
        // selection.
        viewPager.setOnPageChangeListener(this);

        TabLayout tabLayout = findViewById(R.id.tab_tabs);
        tabLayout.setupWithViewPager(viewPager);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SendLinksDialog dialog = SendLinksDialog.newInstance();
                dialog.show(PropertyActivity.this.getSupportFragmentManager(), "dialog");
            }
        });
        // The same call onPageSelected(int) makes for position 0, so the first tab starts in the same state it
        // returns to.
        fab.show();

        ImageView iv = findViewById(R.id.iv);
        // With no photos the header keeps whatever the layout shows.
        if (property.getPhotos().size() > 0) {
            Glide.with(this).load(property.getPhotos().get(0)).apply(new RequestOptions().centerCrop()).transition(DrawableTransitionOptions.withCrossFade()).into(iv);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Position 0 is the messages tab, the only tab with the fab. Any other position uses
     * messagesFragment, so that fragment must already be set by TabsAdapter.
     */
    @Override
    public void onPageSelected(int position) {

        if (position == 0) {
            fab.show();
        } else {
            fab.hide();
            messagesFragment.hideCheckBoxes();
            messagesFragment.setAllChecked(false);
            messagesFragment.setActionBarVisible(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the Volley.newRequestQueue call in onCreate.
        queue.stop();
    }


    /**
     * Posts a report for this property and the given portal, with the user id, display name and
     * username read from the auth preferences. Unlike sendLinks, the dialog is a local captured by
     * the listeners, and no Content-Type header is added. Every error shows the same connection
     * toast, with no status check.
     */
    public void sendReport(final String message, String portalId) throws JSONException {

        final ACProgressFlower dialog = new ACProgressFlower.Builder(this)
                            .text("Enviando reporte")
                            .direction(100)
                            .themeColor(Color.WHITE)
                            .fadeColor(Color.DKGRAY)
                            .build();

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

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                url,
                obj,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(tag, response.toString());
                        dialog.hide();
                        Toast toast = null;
                        try {
                            // Success only when "status" equals "success". A missing key throws,
                            // and the catch shows the bad-server-response toast instead.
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
                new Response.ErrorListener() {


                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();

                        Toast.makeText(PropertyActivity.this, "Falló la conexión, reintente", Toast.LENGTH_SHORT).show();
                        dialog.hide();

                    }
                }
        ) {
            @Override
            public Map<String,String> getHeaders(){
                return headers;
            }
        };

        queue.add(jsonObjectRequest);

    }

    @Override
    public void onPortalsLoaded(List<Portal> portals) {

        links.clear();
        for (int i = 0; i < portals.size(); i++) {
            if (portals.get(i).getUrl() != null) {
                links.add(portals.get(i).getUrl());
            }
        }


    }

    /**
     * Two tabs. getCount() returns 2 and titles holds two entries, so getPageTitle(position) is only valid for 0 and
     * 1; keep the count and titles in step.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        /**
         * Index 0 labels the messages tab and index 1 the portals tab, matching getItem(int).
         */
        CharSequence titles[] = {"Mensajes", "Portales"};


        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            if (position == 0) {
                // Kept in a field so onPageSelected(int) can reset this fragment's selection when the user
                // leaves the tab.
                messagesFragment = MessagesFragment.newInstance(property);
                return messagesFragment;
            } else if (position == 1) {

                return PortalsFragment.newInstance(property);
            } else {
                // Not reachable while getCount() returns 2. This instance is not stored in
                // messagesFragment.
                return MessagesFragment.newInstance(property);
            }



        }

        @Override
        public int getCount() {
            return 2;
        }

        /**
         * A recreated screen gets its fragments back from the fragment manager without getItem, so
         * the messages tab is kept here too.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object fragment = super.instantiateItem(container, position);
            if (position == 0) {
                messagesFragment = (MessagesFragment) fragment;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // A position other than 0 or 1 throws ArrayIndexOutOfBoundsException.
            return titles[position];
        }
    }
}
