/*
 * Lists the portals of one property and reacts to taps on them. onAttach keeps the host as both
 * the context and the OnPortalsLoadedListener, and makes a Volley queue. onCreateView reads the
 * Property from the arguments and sets up the list and the percent bar. Each onResume fetches the
 * portal list with the stored token, parses it into Portal objects and hands them to the host and
 * to a new PortalsAdapter. Row taps come back through the adapter to open a report dialog, a notes
 * alert, a browser or a toast, and onDetach drops the listener and stops the queue.
 */
package com.gartaza.redremax.portal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gartaza.redremax.R;
import com.gartaza.redremax.property.Property;
import com.gartaza.redremax.report.ReportAllDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalsFragment extends Fragment implements PortalsAdapter.OnPortalClickListener {

    /**
     * The property passed to newInstance, read back from the arguments in onCreateView, so a
     * restored fragment keeps it.
     */
    private Property propertyInfo;
    private Context context;
    private OnPortalsLoadedListener listener;
    private String className = getClass().getSimpleName();
    private RecyclerView recyclerView;
    /**
     * Opened in onCreateView from the auth preferences file; supplies the token to loadPortals.
     */
    private SharedPreferences prefs;
    /** One queue for the fragment's requests, from onAttach to onDetach. */
    private RequestQueue queue;

    public PortalsFragment() {

    }

    public static PortalsFragment newInstance(Property pInfo) {
        PortalsFragment fragment = new PortalsFragment();
        Bundle args = new Bundle();
        args.putSerializable("property", pInfo);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Returns without drawing when listener is null, which onDetach sets, so a response arriving
     * after detach changes nothing. The host is told first, then a fresh adapter replaces any
     * earlier one.
     */
    private void showPortals(ArrayList<Portal> portals) {
        if (listener == null) return;
        listener.onPortalsLoaded(portals);
        recyclerView.setAdapter(new PortalsAdapter(getContext(), portals, this));
    }

    /**
     * Expects an object whose data key holds an array of portal objects. A bad element throws
     * before showPortals, so no partial list is shown; an empty array shows an empty list.
     */
    private void parsePortals(String response) throws JSONException {
        ArrayList<Portal> portals = new ArrayList<>();
        JSONObject json = new JSONObject(response);
        JSONArray dataArray = json.getJSONArray("data");
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject portalResponse = dataArray.getJSONObject(i);
            Portal portal = new Portal(portalResponse);
            portals.add(portal);
        }
        showPortals(portals);
    }

    private void showReportAllDialog() {
        ReportAllDialog newFragment = ReportAllDialog.newInstance();
        Bundle args = new Bundle();
        args.putString("portal_id", "todos");
        newFragment.setArguments(args);
        newFragment.show(getFragmentManager(), "DialogReportAll");
    }

    /**
     * Runs on each resume. The list is emptied first, so the old rows disappear until the new
     * response is drawn. Success goes through parsePortals and failure shows a toast.
     */
    private void loadPortals() {
        // Request a string response from the provided URL.
        recyclerView.setAdapter(null);
        String userId = prefs.getString(getString(R.string.user_id), "");
        String idToken = prefs.getString(getString(R.string.token), "");
        Map<String, String> headers = new HashMap<>();
        assert idToken != null;
        // The stored token is sent as-is as the Authorization value, or an empty string if none
        // was saved.
        headers.put("Authorization", idToken);

        // The request path ends with the property id, so each property fetches its own portal
        // list.
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                "https://services.realty.example/v1/api/syndication/" + propertyInfo.getPropertyId(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            parsePortals(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Falló al descargar portales, reintente.", Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context != null) {
                    Toast.makeText(context, "Falló al descargar portales, reintente.", Toast.LENGTH_SHORT).show();
                }
            }

        }) {
            // Volley asks for headers when it sends the request, and gets the map built above.
            @Override
            public Map<String, String> getHeaders() {
                return headers;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);

    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The arguments must hold the property, as newInstance stores it.
        propertyInfo = (Property) getArguments().getSerializable("property");
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_portals, container, false);
        recyclerView = root.findViewById(R.id.lv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        root.findViewById(R.id.report_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReportAllDialog();
            }
        });
        // context is set in onAttach, which runs before onCreateView.
        prefs = context.getSharedPreferences(getString(R.string.auth), Context.MODE_PRIVATE);

        ((TextView) root.findViewById(R.id.percent)).setText(propertyInfo.getPercent() + "%");
        int color;
        // The percent bands pick the bar colour: 10 gives red, 25 orange, 60 yellow, and 80 or
        // more green.
        if (propertyInfo.getPercent() < 25) color = R.color.red;
        else if (propertyInfo.getPercent() < 50) color = R.color.orange;
        else if (propertyInfo.getPercent() < 80) color = R.color.yellow;
        else color = R.color.green;
        root.findViewById(R.id.percent_color).setBackgroundColor(ContextCompat.getColor(context, color));
        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host activity must implement OnPortalsLoadedListener, or this cast throws
        // ClassCastException.
        this.listener = (OnPortalsLoadedListener) context;
        // A new queue is made on every attach and stopped in onDetach.
        queue = Volley.newRequestQueue(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Stopping the queue halts its dispatch threads. listener is cleared above so that
        // showPortals ignores late results.
        queue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // recyclerView and prefs exist by now, since onCreateView runs before onResume.
        loadPortals();
    }

    @Override
    public void onStatusClick(Portal portal) {
        // ok opens the report dialog for this portal, and String.valueOf turns a null id into the
        // text null. Any other status shows the portal's notes in a cancelable alert.
        if (portal.getStatus().equals("ok")) {
            ReportAllDialog newFragment = ReportAllDialog.newInstance();
            Bundle args = new Bundle();
            args.putString("portal_id", String.valueOf(portal.getId()));
            newFragment.setArguments(args);
            newFragment.show(getFragmentManager(), "DialogReportAll");
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.context);
            alertDialogBuilder.setMessage(portal.getNotes());
            alertDialogBuilder.setCancelable(true);
            alertDialogBuilder.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    @Override
    public void onPortalOpen(Portal portal) {
        // Does nothing without a url. ok opens the url in a browser via ACTION_VIEW; other
        // statuses show the notes in a toast instead.
        if (portal.getUrl() == null) return;
        if (portal.getStatus().equals("ok")) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(portal.getUrl()));
            startActivity(browserIntent);
        } else {
            Toast.makeText(getContext(), portal.getNotes(), Toast.LENGTH_SHORT).show();

        }
    }

    public interface OnPortalsLoadedListener {
        void onPortalsLoaded(List<Portal> portals);
    }

}
