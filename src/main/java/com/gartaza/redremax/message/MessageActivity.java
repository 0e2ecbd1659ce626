/*
 * Shows one question that a contact sent about a listing and lets the agent answer it, set its
 * state, or call or email the sender. onCreate takes a Message from the "message" extra or
 * rebuilds one from notification extras. onResume then runs fetchQuestion, and bindQuestion parses
 * the reply into the views and into the ids that sendState and actionSendMessage send back. State
 * changes go through sendState and sendUpdate, where goBackOnSave decides whether success closes
 * the screen. Every request goes through one Volley queue and carries the stored auth token as its
 * Authorization header.
 */
package com.gartaza.redremax.message;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cc.cloudist.acplibrary.ACProgressFlower;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gartaza.redremax.MainActivity;
import com.gartaza.redremax.R;
import com.gartaza.redremax.util.SessionManager;
import com.gartaza.redremax.util.TimeAgo;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity {

    private String tag = getClass().getSimpleName();

    /**
     * These are filled by bindQuestion from the server reply. All six are null until the first
     * reply arrives, and the state and answer requests send whatever the last bind left.
     */
    private String listingId, portal, questionId, email, phoneNumber, areaCode;

    private TextView dateText, answerDateText, nameText, emailText, messageText, answerText, phoneText, portalText, stateText, subTitleText;

    /**
     * contentContainer stays hidden until the first fetch succeeds; bindQuestion decides the other
     * two.
     */
    private View contentContainer, answerContainer, responseContainer;

    /**
     * Source of the listing id and question id that fetchQuestion joins into its URL.
     */
    private Message message;

    /**
     * The auth preferences file; its token string is read again for each request header.
     */
    private SharedPreferences prefs;

    /** One queue for the screen's requests, stopped when the screen is destroyed. */
    private RequestQueue queue;

    /**
     * Set only in onCreate, when the screen was opened from notification extras as the root of its
     * task. onBackPressed then opens MainActivity instead of leaving the app.
     */
    private boolean returnToMain;

    /**
     * Parses the fetched question and fills the screen. Keys are read in order with getString and
     * the other getters, which throw JSONException when a key is missing. The catch only prints
     * it, so fields and views set before the missing key keep their new values and the rest stay
     * as they were. A ParseException from TimeAgo ends the bind the same way.
     */
    private void bindQuestion(String response) {

        try {


            JSONObject jsonObject = new JSONObject(response);

            listingId = jsonObject.getString("_id");

            String title = jsonObject.getString("title");

            JSONObject idJsonObject = jsonObject.getJSONObject("app_ilist");
            String mls_id = idJsonObject.getString("integrator_property_id");

            JSONObject question = jsonObject.getJSONObject("question");
            questionId = question.getString("question_id");
            portal = question.getString("portal");
            String state = question.getString("status");
            String date_received = question.getString("received");
            String type = question.getString("type");
            String text = question.getString("text");
            boolean canAnswer = question.getBoolean("can_answer");
            boolean deletedItem = question.getBoolean("deleted_item");


            // Stays empty for a deleted question or one with no answer, which keeps the response
            // section from being shown.
            String answer = "";

            if (deletedItem) {

                Toast.makeText(this, "Pregunta dada de baja.", Toast.LENGTH_SHORT).show();

            } else {
                if (question.has("answer")) {

                    answer = question.getString("answer");

                    answerText.setText(answer);
                }

                if (question.has("answer_date")) {
                    String answerDate = question.getString("answer_date");
                    answerDateText.setText(TimeAgo.format(answerDate,this));
                }
            }

            JSONObject from = question.getJSONObject("from");

            String firstName = from.getString("first_name");
            String lastName = from.getString("last_name");
            email = from.getString("email");
            JSONObject phone = from.getJSONObject("phone");
            phoneNumber = phone.getString("number");
            areaCode = phone.getString("area_code");

            // The answer box appears only when the server allows an answer and the item is not
            // deleted.
            if (canAnswer && !deletedItem) {
                answerContainer.setVisibility(View.VISIBLE);
            } else {
                answerContainer.setVisibility(View.GONE);
            }

            // This only ever shows the section; it starts hidden in onCreate and nothing here
            // hides it again.
            if (!answer.equals("")) {
                responseContainer.setVisibility(View.VISIBLE);
            }

            // showState also resets goBackOnSave to true, which is why the automatic READ below
            // must clear the flag after this call.
            showState(state);

            portalText.setText(capitalizeWords(portal));
            subTitleText.setText(capitalizeWords(title));
            nameText.setText(lastName + " " + firstName);
            emailText.setText(email);
            // org.json returns a JSON null as the text "null", hence the extra check. Example:
            // area code "11" and number "45551234" show "11-45551234"; area code "null" shows just
            // "45551234".
            if (areaCode != null && !areaCode.equals("") && !areaCode.equals("null")) {
                phoneText.setText(areaCode + "-" + phoneNumber);
            } else {
                phoneText.setText(phoneNumber);
            }
            // A "null" number blanks the field even when an area code was shown.
            if (phoneNumber.equals("null")) {
                phoneText.setText("");
            }
            messageText.setText(text);
            dateText.setText(TimeAgo.format(date_received, this));
            Log.e("state", "llega estado " + state);
            // Opening an unanswered or pending question marks it read on the server, while the
            // label keeps the received state until the next fetch. Volley delivers replies on the
            // main thread after this method returns, so the flag is already cleared when that
            // reply is handled and it does not close the screen.
            if (state.equals("UNANSWERED") || state.equals("PENDING")) {
                sendState("READ");
                goBackOnSave = false;
            }

            // Replaces the placeholder title set in onCreate.
            setTitle("MLS-ID "+mls_id);

        } catch (JSONException|ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Decides whether a successful state update closes the screen. showState resets it to true on
     * every bind; only the automatic READ above clears it, until that update's reply arrives.
     */
    private boolean goBackOnSave = true;

    /**
     * Maps a server state to the label text and background. Anything other than READ or ANSWERED,
     * such as UNANSWERED or PENDING, shows as pending.
     */
    private void showState(String key) {

        goBackOnSave = true;

        switch (key) {
            case "READ":
                stateText.setText("Leído");
                stateText.setBackgroundResource(R.drawable.label_default);
                break;
            case "ANSWERED":
                stateText.setText("Respondido");
                stateText.setBackgroundResource(R.drawable.label_default);
                break;
            default:
                stateText.setText("Pendiente");
                stateText.setBackgroundResource(R.drawable.label_pending);

        }

    }

    /**
     * Builds the update for the current question and hands it to sendUpdate. JSONObject.put drops
     * a key whose value is null, so before the first bind the ids are simply missing from the
     * body.
     */
    private void sendState(String state) {

        String tag = "tag";

        Log.e(tag, state);

        try {

            JSONArray array = new JSONArray();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("listingId", listingId);
            jsonObject.put("portal", portal);
            jsonObject.put("questionId", questionId);
            jsonObject.put("state", state);

            array.put(jsonObject);

            Log.e("rresponse", "send " + jsonObject.toString());

            // Built as text with a single-quoted key, which the org.json parser accepts;
            // sendUpdate parses it back. Example result:
            // {'listings':[{"listingId":"…","portal":"…","questionId":"…","state":"READ"}]}. A
            // parse failure there lands in this catch.
            String body = "{'listings':" + array.toString() + "}";

            sendUpdate(body);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the state update (Volley uses POST for a non-null body) with the stored auth token.
     */
    private void sendUpdate(String body) throws JSONException {

        Log.e("state", body);

        final Map<String, String> head = new HashMap<>();

        head.put("Authorization", prefs.getString(getString(R.string.token), ""));

        String url = "https://api.listings.example/v1/api/contacts/";

        JsonObjectRequest request = new JsonObjectRequest(url, new JSONObject(body), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.e("response", response.toString());

                // A state chosen from the menu closes the screen on success through onBackPressed,
                // so returnToMain is honoured; the reply to the automatic READ does not close it.
                // Resetting the flag to true afterwards lets a later menu update close the screen.
                // On error the flag is left unchanged until the next showState.
                if (goBackOnSave) {
                    onBackPressed();
                }
                goBackOnSave = true;

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                error.printStackTrace();

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return head;
            }

        };

        queue.add(request);

    }

    /**
     * Capitalises each run of letters a–z or A–Z: the first letter becomes upper case and the rest
     * lower case. Example: "MERCADO libre" becomes "Mercado Libre". Spaces, digits, punctuation
     * and letters outside that range are copied unchanged and end a run, so "buenos-aires" becomes
     * "Buenos-Aires".
     */
    private String capitalizeWords(String str) {
        StringBuffer res = new StringBuffer();

        Matcher matcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(str);
        while (matcher.find()) {
            matcher.appendReplacement(res, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }

        return matcher.appendTail(res).toString();
    }

    /**
     * Loads the question named by message and binds it. It runs from onResume and again after an
     * answer is sent, each time with a new progress dialog.
     */
    private void fetchQuestion() {

        final ACProgressFlower dialog = new ACProgressFlower.Builder(this).direction(100).themeColor(Color.WHITE).text("Guardando").fadeColor(Color.DKGRAY).build();
        try {
            dialog.show();
        } catch (Exception e) {
            // the dialog is optional; loading continues without it
        }

        final Map<String, String> head = new HashMap<>();

        head.put("Authorization", prefs.getString(getString(R.string.token), ""));

        // Example: listing id "abc" and id 42 give ".../contacts/abc-42/".
        String url = "https://api.listings.example/v1/api/contacts/" + message.getListingId() + "-" + message.getId() + "/";

        Log.e(tag, url);

        StringRequest jsonObject = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.d(tag, response);

                dialog.hide();

                contentContainer.setVisibility(View.VISIBLE);

                bindQuestion(response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                dialog.hide();

                error.printStackTrace();

                // With no network response, such as after a timeout or with no connection, the
                // error text is shown. A 401 shows an error and logs out, which clears the stored
                // credentials and opens LoginActivity. Other status codes are only printed.
                if (error.networkResponse == null) {
                    Toast.makeText(MessageActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    int statusCode = error.networkResponse.statusCode;
                    if (statusCode == 401) {
                        Toast.makeText(MessageActivity.this, "Error de autenticación", Toast.LENGTH_SHORT).show();
                        new SessionManager().logout(MessageActivity.this);
                    }
                }

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return head;
            }


        };

        queue.add(jsonObject);

    }

    /**
     * Opens the dialer with the number filled in; the user still places the call.
     */
    public void actionCall(View view) {

        // phoneNumber stays null until the first load binds it.
        if (phoneNumber == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL);

        // Area code and number are joined with no separator. Both are set only by bindQuestion; a
        // JSON null area code arrives as the text "null" and is left out, as bindQuestion shows it.
        intent.setData(Uri.parse("tel:" + (areaCode.equals("null") ? "" : areaCode) + phoneNumber));

        startActivity(intent);

    }

    /**
     * Offers every app that accepts the message/rfc822 type through the system chooser, with the
     * sender as recipient. Nothing happens before the first bind sets email.
     */
    public void actionEmail(View view) {

        if (email == null) {
            return;
        }

        Intent intentEmail = new Intent(Intent.ACTION_SEND);
        intentEmail.setType("message/rfc822");
        intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        startActivity(Intent.createChooser(intentEmail, null));

    }

    public void actionSendMessage(View view) {

        EditText editText = findViewById(R.id.et_message);
        // This local shadows the message field. It holds only the typed answer; the request's ids
        // come from the last bind.
        String message = editText.getText().toString().trim();

        // The check uses the trimmed text: "  Hola  " trims to four characters and is rejected.
        if (message.length() < 5) {
            Toast.makeText(this, "Mensaje demaciado corto.", Toast.LENGTH_SHORT).show();
            return;
        }

        final ACProgressFlower dialog = new ACProgressFlower.Builder(this).direction(100).themeColor(Color.WHITE).text("Guardando").fadeColor(Color.DKGRAY).build();

        dialog.show();

        final Map<String, String> head = new HashMap<>();

        head.put("Authorization", prefs.getString(getString(R.string.token), ""));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("listingId", listingId);
            jsonObject.put("portal", portal);
            jsonObject.put("questionId", questionId);
            jsonObject.put("answer", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = "https://api.listings.example/v1/api/questions/";

        JsonObjectRequest request = new JsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(tag, response.toString());

                dialog.hide();

                try {
                    String status = response.getString("status");

                    // Any other status only hides the dialog. On success the question is fetched
                    // again so the new answer and state appear. The typed text stays in the field
                    // either way.
                    if (status.equals("success")) {

                        Toast.makeText(getApplicationContext(), "Mensaje enviado!", Toast.LENGTH_SHORT).show();

                        fetchQuestion();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                dialog.hide();
                Toast.makeText(getApplicationContext(), "No se pudo enviar el mensaje, reintente.", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return head;
            }

        };

        queue.add(request);
    }

    /**
     * Also reached from sendUpdate after a successful state change.
     */
    @Override
    public void onBackPressed() {

        if (returnToMain) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        returnToMain = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        // This is null when the screen is opened from notification data, which arrives as separate
        // string extras and is handled below.
        message = (Message) intent.getSerializableExtra("message");

        setTitle("MLS-ID ");

        contentContainer = findViewById(R.id.container);
        contentContainer.setVisibility(View.GONE);

        answerContainer = findViewById(R.id.container_answer);
        responseContainer = findViewById(R.id.container_response);
        answerContainer.setVisibility(View.GONE);
        responseContainer.setVisibility(View.GONE);

        portalText = findViewById(R.id.tv_portal);
        stateText = findViewById(R.id.tv_state);
        subTitleText = findViewById(R.id.tv_sub_title);
        nameText = findViewById(R.id.tv_name);
        emailText = findViewById(R.id.tv_email);
        phoneText = findViewById(R.id.tv_phone);
        messageText = findViewById(R.id.tv_text);
        dateText = findViewById(R.id.tv_date);
        answerText = findViewById(R.id.tv_answer);
        answerDateText = findViewById(R.id.tv_answer_date);

        prefs = getSharedPreferences(getString(R.string.auth), MODE_PRIVATE);
        // Created before onResume, whose fetchQuestion is the first request to use it.
        queue = Volley.newRequestQueue(this);

        if (message == null) {

            message = new Message();

            if (getIntent().getExtras() != null) {
                for (String key : getIntent().getExtras().keySet()) {

                    // The "google.sent_time" extra is not read as a string; it gets an empty value
                    // and is not used. Keys are trimmed before comparing, and only "listingId" and
                    // "questionId" are kept.
                    String value = (!key.equals("google.sent_time")) ? getIntent().getExtras().getString(key) : "";

                    if (key.trim().equals("listingId")) {

                        message.setListingId(value);
                    }

                    if (key.trim().equals("questionId")) {

                        // Long.valueOf throws NumberFormatException for a missing or non-numeric
                        // questionId, and nothing here catches it.
                        message.setId(Long.valueOf(value));
                    }
                }

                // isTaskRoot is true when no other activity sits below this one in its task.
                if (isTaskRoot()) {
                    returnToMain = true;
                }


            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.message, menu);

        return true;
    }

    /**
     * Each of the three items sends its state. On success, sendUpdate closes the screen unless the
     * automatic READ reply is still pending. Other items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        String state;

        switch (id) {
            case R.id.READ:
                state = "READ";
                sendState(state);
                break;
            case R.id.UNANSWERED:
                state = "UNANSWERED";
                sendState(state);
                break;
            case R.id.ANSWERED:
                state = "ANSWERED";
                sendState(state);
                break;
            default:

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches every time the screen returns to the front, for example back from the dialer,
        // so each return shows a dialog and rebinds.
        fetchQuestion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatchers of the queue created in onCreate.
        queue.stop();
    }
}
