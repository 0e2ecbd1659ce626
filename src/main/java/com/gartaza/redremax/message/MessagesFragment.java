/*
 * Lists questions from the questions API, optionally for one property, and lets the user change
 * the state of several at once. onResume starts a GET through fetchMessages. The JSON reply
 * becomes Message objects shown through a fresh MessageAdapter, while HTTP errors lead to the
 * empty view, the no-messages view or a logout. The edit menu item toggles selection mode and the
 * action container. Applying posts the checked messages with the chosen state; after an ok reply
 * the selection UI is reset and the list is fetched again.
 */
package com.gartaza.redremax.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.gartaza.redremax.R;
import com.gartaza.redremax.property.Property;
import com.gartaza.redremax.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesFragment extends Fragment implements MessageAdapter.MessageClickListener {

    /**
     * The value passed to newInstance, read back from the arguments in onCreate, so a restored
     * fragment keeps it; instances made with the empty constructor keep null.
     */
    private Property property;

    /**
     * Log tag for the debug lines written when a change is applied.
     */
    private String tag = getClass().getSimpleName();
    /**
     * Shown when the questions request returns 404, and hidden after any successful reply.
     */
    private View noMessagesView;
    private View emptyView;
    private View progressBar;
    private RecyclerView recyclerView;
    private SharedPreferences prefs;
    private View actionContainer;
    /**
     * Select-all box. Toggling it checks or unchecks every message through setAllChecked.
     */
    CheckBox selectAllCheckBox;
    /**
     * Null until the first reply is parsed. This is why setAllChecked, hideCheckBoxes and the edit
     * menu check it for null.
     */
    private MessageAdapter adapter;
    /**
     * Set by onOptionsItemSelected. It stays null until some menu item has been selected.
     */
    private MenuItem editMenuItem;
    /** One queue for the fragment's requests, stopped in onDestroy. */
    private RequestQueue queue;

    public MessagesFragment() {
        // Required empty public constructor
    }


    /**
     * Stores prop in the new fragment's arguments. Passing null requests every question.
     */
    public static MessagesFragment newInstance(Property prop) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putSerializable("property", prop);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            property = (Property) getArguments().getSerializable("property");
        }
        // Created here, before any view exists, so fetchMessages and applyChanges can use it from
        // the first onResume on.
        queue = Volley.newRequestQueue(getContext());
    }

    /**
     * Skips the update when getActivity() is null. Each call builds a new adapter over fresh Message
     * objects, so earlier checks and the selection mode are dropped.
     */
    private void showMessages(ArrayList<Message> data){
        if (getActivity() == null){
            return;
        }

        adapter  = new MessageAdapter(getContext(), data,this);
        recyclerView.setAdapter(adapter);
    }

    private void parseMessages(String response) throws JSONException {
        // The reply must be an object with a messages array. A missing key or a non-array value
        // throws JSONException, which the caller turns into a toast.
        JSONArray items =  new JSONObject(response).getJSONArray("messages");
        ArrayList<Message> data = new ArrayList<>();

        for (int i = 0; i < items.length(); i++) {
            JSONObject propJson = items.getJSONObject(i);
            Message msg = new Message(propJson);
            data.add(msg);
        }
        showMessages(data);
    }

    private void fetchMessages() {
        progressBar.setVisibility(View.VISIBLE);

        final Map<String, String> headers = new HashMap<>();
        // The token is saved under the R.string.token key in the auth preferences. An empty string
        // is sent when none is stored.
        String token = prefs.getString(getString(R.string.token),"");
        headers.put("Authorization",token);
        String url= null;
        // With a property, its id is appended to the path; otherwise the base questions URL is
        // used.
        if (property != null){
            url = "https://api.example/v1/api/questions/" + property.getPropertyId();
        }else{
            url = "https://api.example/v1/api/questions/";

        }

        if (getContext() == null){
            return;
        }

        queue
                .add(new StringRequest(Request.Method.GET, url, new Response.Listener<String> (){
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.GONE);
                        // The user may have left the screen before the reply came.
                        if (getActivity() == null) {
                            return;
                        }
                        // A successful reply hides the no-messages view left from an earlier 404.
                        noMessagesView.setVisibility(View.GONE);
                        try {

                            parseMessages(response);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(),"No se comprende la respuesta del servidor, contacte un administrador",Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        error.printStackTrace();
                        if (getActivity() == null) {
                            return;
                        }
                        // With error.networkResponse null, only emptyView is shown. Its reload button retries
                        // the fetch.
                        if (error.networkResponse == null){
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        }

                        // A 404 shows the no-messages view. A 401 shows an auth toast and logs out
                        // through SessionManager. Any other status only shows a generic toast.
                        if(error.networkResponse.statusCode == 404){
                            noMessagesView.setVisibility(View.VISIBLE);
                        }else if(error.networkResponse.statusCode == 401){
                            Toast.makeText(getActivity(),"Error de autenticaci\u00f3n",Toast.LENGTH_SHORT).show();
                            SessionManager sessionManager = new SessionManager();
                            sessionManager.logout(getActivity());
                        }else{
                            Toast.makeText(getActivity(),"Error desconocido",Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                {
                    @Override
                    public Map<String, String> getHeaders() {
                        return headers;
                    }
                });


    }

    /**
     * Takes the JSON text built by applyStateToSelected and sends it as the request body while a
     * progress dialog is shown.
     */
    private void applyChanges(String jsonString) throws JSONException {
        final ACProgressFlower progressDialog = new ACProgressFlower.Builder(getContext())
                .direction(100)
                .themeColor(Color.WHITE)
                .text("Guardando")
                .fadeColor(Color.DKGRAY)
                .build();
        progressDialog.show();
        final Map<String, String> headers = new HashMap<>();
        String token = prefs.getString(getString(R.string.token),"");
        headers.put("Authorization",token);
        JSONObject data = new JSONObject(jsonString);

        queue
                .add(new JsonObjectRequest("https://api.example/v1/api/contacts/",data, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(tag,response.toString());
                        if (getActivity() == null) {
                            return;
                        }
                        progressDialog.dismiss();
                        try {
                            // On status ok, the selection UI is reset before the per-item results
                            // are read. Any other status keeps the selection and shows a failure
                            // toast.
                            if (response.getString("status").equals("ok")){
                                setActionBarVisible(false);
                                adapter.setSelectionMode(false);
                                setAllChecked(false);
                                // If the box was checked, clearing it fires its listener, which
                                // calls setAllChecked(false) a second time with the same result.
                                selectAllCheckBox.setChecked(false);
                                // Must match the title that onOptionsItemSelected(MenuItem) checks for "Cancelar", or
                                // the next tap toggles the wrong way.
                                editMenuItem.setTitle("Seleccionar");

                                JSONArray responses = response.getJSONArray("responses");
                                // A single result shows its own message text. With several
                                // results, each item whose status is not ok shows the same warning
                                // toast, so two failures give two toasts.
                                if (responses.length() > 0){
                                   if (responses.length() == 1){
                                       JSONObject singleResponse = responses.getJSONObject(0);
                                       Toast.makeText(getContext(),singleResponse.getString("message"),Toast.LENGTH_SHORT).show();

                                   }else{
                                       for (int i=0; i< responses.length(); i++){
                                           JSONObject item = responses.getJSONObject(i);
                                           if (!item.getString("status").equals("ok")){
                                               Toast.makeText(getContext(),"Algunos mensajes no se editaron.",Toast.LENGTH_SHORT).show();

                                           }
                                       }
                                   }
                                }
                                // Reloads the list so the new states appear. This builds a new
                                // adapter over fresh messages.
                                fetchMessages();

                            }else{
                                Toast.makeText(getContext(),"No se pudieron realizar los cambios",Toast.LENGTH_SHORT).show();

                            }




                        } catch (JSONException e) {
                            // The dialog is already closed here, and a malformed response shows no
                            // toast.
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        if (getActivity() == null) {
                            return;
                        }
                        progressDialog.dismiss();
                        Toast.makeText(getContext(),"No se pudieron aplicar los cambios",Toast.LENGTH_SHORT).show();
                    }

                })
                {
                    @Override
                    public Map<String, String> getHeaders() {
                        return headers;
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ViewGroup parent = (ViewGroup) inflater.inflate(R.layout.fragment_messages, container, false);
        recyclerView =  parent.findViewById(R.id.lv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        noMessagesView =  parent.findViewById(R.id.vacio);
        progressBar =  parent.findViewById(R.id.pb);
        // App-private preferences file named by R.string.auth; fetchMessages and applyChanges read
        // the token from it.
        prefs = getActivity().getSharedPreferences(getString(R.string.auth), Context.MODE_PRIVATE);

        setHasOptionsMenu(true);
        actionContainer = parent.findViewById(R.id.container_action_message);
        // The action container starts hidden until the edit menu turns selection mode on.
        setActionBarVisible(false);

        selectAllCheckBox = parent.findViewById(R.id.actionSelectAll);
        selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAllChecked(isChecked);
            }
        });

        final Spinner spinner = parent.findViewById(R.id.spinner);


        parent.findViewById(R.id.aplicar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The spinner position indexes the options_array_keys array, so that array needs
                // an entry for every spinner position. The key found there is sent as each
                // message's new state.
                String selectedState = getResources().getStringArray(R.array.options_array_keys)[spinner.getSelectedItemPosition()];

                try {
                    applyStateToSelected(selectedState);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        emptyView = parent.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        // Reload retries the fetch and hides the empty view at once, before the reply arrives.
        parent.findViewById(R.id.actionReload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchMessages();
                emptyView.setVisibility(View.GONE);
            }
        });
        return parent;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.messages,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onMessageClick(Message msg) {

        // Opening a message first leaves selection mode and hides the action container.
        // editMenuItem is null-checked because no menu item may have been selected yet.
        adapter.setSelectionMode(false);
        setActionBarVisible(false);
        if (editMenuItem != null) {
            editMenuItem.setTitle("Seleccionar");
        }
        Intent intent = new Intent(getActivity(),MessageActivity.class);
        // Message is Serializable, so the whole object goes into the extra.
        intent.putExtra("message",msg);
        startActivity(intent);
    }

    public void setActionBarVisible(boolean vis){
        actionContainer.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    /**
     * The title text holds the toggle state: "Cancelar" means selection mode is on. The item is
     * kept so applyChanges and onMessageClick can reset its title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stored for every menu item, not only the edit item.
        editMenuItem = item;
        if (item.getItemId() == R.id.edit) {

            // Before the first list arrives, the edit item does nothing and its title stays as it
            // is.
            if (adapter == null){
                return false;
            }

            if (item.getTitle().equals("Cancelar")){
                item.setTitle("Seleccionar");
                setActionBarVisible(false);
                adapter.setSelectionMode(false);
            }else{
                item.setTitle("Cancelar");
                setActionBarVisible(true);
                adapter.setSelectionMode(true);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void applyStateToSelected(String state) throws JSONException {

        // Only messages checked in the current adapter are sent. With none checked, an empty
        // listings array is still posted.
        List<Message> selected = adapter.getCheckedMessages();
        JSONArray listings =new JSONArray();
        for (int i=0; i<selected.size(); i++){
            Message msg = selected.get(i);
            JSONObject listing = new JSONObject();
            // org.json drops a key whose value is null, so a message without listing_id is sent
            // without listingId.
            listing.put("listingId",msg.getListingId());
            listing.put("portal",msg.getPortalName());
            // The id is sent as text: id 42 gives "42", and an empty question_id from the JSON
            // gives "-1".
            listing.put("questionId",String.valueOf(msg.getId()));
            listing.put("state",state);
            listings.put(listing);


        }

        // Wraps the array under listings. For example, one message with id 42 gives
        // {'listings':[{..."questionId":"42"...}]}. applyChanges parses this with org.json, whose
        // parser accepts single-quoted names.
        String fullJson = "{'listings':"+listings.toString()+"}";
        applyChanges(fullJson);

        Log.d(tag,listings.toString());
        

    }

    public void setAllChecked(boolean all){
        // Does nothing before the first list is shown.
        if (adapter == null){
            return;
        }
        adapter.setAllChecked(all);

    }

    /**
     * Touches only views currently attached to the RecyclerView. getChildAt counts attached
     * children, so the loop stops at the first missing one. It changes visibility only, not the
     * adapter's selection flag, so the next bind follows selectionMode again.
     */
    public void hideCheckBoxes(){
        if (adapter == null){
            return;
        }
        for (int i=0; i!= adapter.getItemCount(); i++){
            if (recyclerView.getChildAt(i) == null){
                break;
            }
            CheckBox checkBox = recyclerView.getChildAt(i).findViewById(R.id.cv);
            checkBox.setVisibility(View.GONE);

        }
    }

    /**
     * Fetches on every onResume() call, so the list reloads each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // This includes the first show. onCreateView has already set progressBar and prefs by
        // then, which fetchMessages needs.
        fetchMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue created in onCreate when the fragment is destroyed.
        queue.stop();
    }
}
