/*
 * Fetches the listing array from the API with the stored auth token, parses each element into a
 * Property and shows them through a new PropertyAdapter. A load starts each time the view is
 * created and each time the reload button is tapped. The progress bar covers the request. Failures
 * show the empty view or a toast, and a 401 logs the user out. Context, listener and queue are set
 * in onAttach and released in onDetach, so loads depend on the fragment being attached.
 */
package com.gartaza.redremax.property;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gartaza.redremax.R;
import com.gartaza.redremax.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the properties from the onemls endpoint. The host must implement
 * OnPropertySelectedListener, which onAttach(Context) enforces.
 */
public class PropertyListFragment extends Fragment {

    private View emptyView;
    private ProgressBar progressBar;
    /**
     * The attached host, used for preferences, toasts, the layout manager and logout.
     */
    private Context context;
    private RecyclerView recyclerView;
    private final String tag = getClass().getSimpleName();
    private OnPropertySelectedListener listener;
    /** One queue for the fragment's requests, from onAttach to onDetach. */
    private RequestQueue queue;

    public PropertyListFragment() {
    }

    /**
     * Each successful load installs a fresh adapter, replacing the previous rows entirely.
     */
    private void showProperties(List<Property> properties) {
        recyclerView.setAdapter(new PropertyAdapter(getContext(), properties, listener));
    }

    /**
     * The whole response must be a JSON array. One malformed element throws before anything is
     * shown, so the screen keeps its previous rows. An empty array installs an adapter with no
     * rows and leaves the empty view hidden.
     */
    private void parseProperties(String json) throws JSONException {

        List<Property> properties = new ArrayList<>();

        JSONArray jsonArray = new JSONArray(json);
        for (int i = 0; i < jsonArray.length(); i++) {
            properties.add(new Property(jsonArray.getJSONObject(i)));
        }

        showProperties(properties);
    }

    public static PropertyListFragment newInstance() {
        PropertyListFragment fragment = new PropertyListFragment();
        return fragment;
    }

    /**
     * Uses context, stored by onAttach(Context), which must have run first. The progress bar is shown
     * here and hidden on both outcomes.
     */
    private void loadProperties() {

        String url = "https://api.listings.example/v1/api/onemls/";
        progressBar.setVisibility(View.VISIBLE);

        final SharedPreferences sharedPref = context.getSharedPreferences(
                getString(R.string.auth), Context.MODE_PRIVATE);

        final Map<String,String> headers = new HashMap<String,String>();
        headers.put("Authorization", sharedPref.getString(getString(R.string.token), ""));

        // A plain GET whose body arrives as a String, parsed in the listener.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("tag", response);
                        // Hidden before parsing, so it also disappears when parsing fails.
                        progressBar.setVisibility(View.GONE);
                        try {
                            parseProperties(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Respuesta del servidor incorrecta", Toast.LENGTH_SHORT).show();
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        String errorMsg = "Falló la conexión";
                        error.printStackTrace();

                        // Without a networkResponse, as with no connection or a timeout, there is
                        // no status code. Only the empty view appears, with no toast.
                        if (error.networkResponse == null) {
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        }

                        int statusCode = error.networkResponse.statusCode;

                        // 500 and 401 get their own messages, and any other status keeps the
                        // generic one. For these status errors the empty view stays hidden and
                        // only the toast is shown.
                        if (statusCode == 500) {
                            errorMsg = "Error en el servidor 500";
                        }

                        if (statusCode == 401){
                            errorMsg = "Error de autenticación";
                            SessionManager sessionManager = new SessionManager();
                            sessionManager.logout(context);
                        }

                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                }) {


            @Override
            public Map<String,String> getHeaders(){
                return headers;
            }
        };

        queue.add(stringRequest);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_properties, container, false);

        progressBar = view.findViewById(R.id.pb);
        recyclerView = view.findViewById(R.id.list);
        // Depends on context being set by onAttach(Context) before this view is built.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        emptyView = view.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // Each tap starts another request and does not cancel any request still in flight.
        view.findViewById(R.id.actionReload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadProperties();
                emptyView.setVisibility(View.GONE);
            }
        });

        loadProperties();

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        queue = Volley.newRequestQueue(context);

        // Refuses any host that does not implement the interface, so listener is non-null while
        // attached.
        if (context instanceof PropertyListFragment.OnPropertySelectedListener) {
            listener = (PropertyListFragment.OnPropertySelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnMessageFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        // The next attach creates a fresh queue, so a detach and reattach works, while requests
        // stopped here are not resumed.
        super.onDetach();
        listener = null;
        queue.stop();
    }

    /**
     * Implemented by the host activity. PropertyAdapter calls it with the tapped row's property.
     */
    public interface OnPropertySelectedListener {
        void onPropertySelected(Property property);
    }
}
