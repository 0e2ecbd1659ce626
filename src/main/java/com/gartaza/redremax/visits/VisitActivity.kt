/*
 * Shows one visit, chosen by the "id" intent extra, and lets the user change its state. onCreate
 * creates the request queue and wires the change-state button. onStart calls loadVisit, which GETs
 * the visit with the stored token as the Authorization header and hands the body to bindVisit to
 * fill the text views and the log list. showStateDialog collects a state and a comment, and
 * updateVisitState PUTs them, reloading the visit on success. All requests share the one queue, so
 * it must exist before onStart runs, and onDestroy stops it.
 */
package com.gartaza.redremax.visits

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.gartaza.redremax.R
import com.gartaza.redremax.util.ContactIntents
import org.json.JSONObject

class VisitActivity : AppCompatActivity() {

    // One queue for the screen's requests, stopped when the screen is destroyed.
    private lateinit var queue: RequestQueue

    /**
     * Handles failures from both loadVisit and updateVisitState; either way the snackbar's retry
     * action reloads the visit, and the snackbar stays until the user acts.
     */
    private fun showError(error: VolleyError) {
        val progressBar = findViewById<ProgressBar>(R.id.pb)
        progressBar.visibility = View.GONE
        error.printStackTrace()
        Snackbar.make(findViewById(R.id.content), "Falló en obtener datos.",
                Snackbar.LENGTH_INDEFINITE)
                .setAction("Reintentar", View.OnClickListener { loadVisit() })
                .show()
    }

    /**
     * Expects a top-level "status" string and "logs" array, plus a "from" object holding
     * first_name, last_name, email and a "phone" object; any missing key makes org.json throw a
     * JSONException, which is not caught here.
     */
    private fun bindVisit(response: String) {
        val progressBar = findViewById<ProgressBar>(R.id.pb)
        progressBar.visibility = View.GONE
        val customer = JSONObject(response).getJSONObject("from")
        val name = customer.getString("first_name") + "  " +
                customer.getString("last_name")
        val email = customer.getString("email")
        val status = JSONObject(response).getString("status")
        val phoneObj = customer.getJSONObject("phone")
        // Parts are joined with two spaces, so area_code "55" and number "1234" display as "55
        // 1234".
        val phone = phoneObj.getString("area_code") + "  " +
                phoneObj.getString("number")
        val nameTextView = findViewById<TextView>(R.id.name)
        nameTextView.text = name
        val emailTextView = findViewById<TextView>(R.id.email)
        emailTextView.text = email
        val stateTextView = findViewById<TextView>(R.id.state)
        stateTextView.text = status
        val phoneTextView = findViewById<TextView>(R.id.phone)
        phoneTextView.text = phone
        val logsList = findViewById<ListView>(R.id.list)
        val logs = JSONObject(response).getJSONArray("logs")
        logsList.adapter = VisitsLogsAdapter(this@VisitActivity, logs)

        // The listener is attached only when the shown text is non-blank, and it reads the text
        // again when clicked.
        if (emailTextView.text.toString().trim() != "") {
            emailTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val contactIntents = ContactIntents(this@VisitActivity)
                    contactIntents.sendEmail(
                            emailTextView
                                    .text.toString()
                                    .trim()
                    )
                }
            })
        }

        if (phoneTextView.text.toString().trim() != "") {
            phoneTextView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val contactIntents = ContactIntents(this@VisitActivity)
                    // dial gets the displayed string, which still holds the two-space separator in
                    // the middle, because trim only strips the ends.
                    contactIntents.dial(
                            phoneTextView
                                    .text.toString()
                                    .trim()
                    )
                }
            })
        }
    }

    /**
     * The dialog cannot be cancelled, which blocks input until one of the two listeners dismisses
     * it.
     */
    private fun updateVisitState(comment: String, state: String) {
        val progressDialog = ProgressDialog(this)
        progressDialog.isIndeterminate = true
        progressDialog.setMessage("Aplicando cambios...")
        progressDialog.setCancelable(false)
        progressDialog.show()

        val sharedPreferences = getSharedPreferences(getString(R.string.auth), Context.MODE_PRIVATE)
        val headers = HashMap<String, String>()
        headers.put("Authorization",
                sharedPreferences.getString(getString(R.string.token), ""))
        // Create a request

        val url = "https://secureservices.realty.example/v1/api/visits/"

        // Sends {"data":{"estado":state,"comentario":comment,"visitaId":id}} to the base visits
        // URL; the visit id goes in the body, not the path.
        val jsonPayload = JSONObject()
        val dataPayload = JSONObject()
        dataPayload.put("estado", state)
        dataPayload.put("comentario", comment)
        dataPayload.put("visitaId", intent.getStringExtra("id"))
        jsonPayload.put("data", dataPayload)
        val responseListener = Response.Listener<JSONObject> { response: JSONObject ->
            progressDialog.dismiss()
            // A reply counts as success only if "status" is exactly "success"; any other value
            // offers a retry that resends the same comment and state, and a missing "status" key
            // throws.
            if (response.getString("status") == "success") {
                Toast.makeText(this@VisitActivity, "Estado actualizado correctamente.",
                        Toast.LENGTH_SHORT).show()
                loadVisit()
            } else {
                Snackbar.make(findViewById(R.id.content), "Falló en actualizar estado",
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction("Reintentar", View.OnClickListener {
                            updateVisitState(comment, state)
                        })
                        .show()
            }
        }
        // Transport errors go to showError, whose retry reloads the visit instead of resending the
        // update.
        val errorListener = Response.ErrorListener { error : VolleyError ->
            progressDialog.dismiss()
            showError(error)
        }

        // getHeaders returns the map built above, so the token is read once, when this method is
        // called.
        val request = object : JsonObjectRequest(Request.Method.PUT, url, jsonPayload,
                responseListener, errorListener) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                return headers
            }
        }
        queue.add(request)
    }

    private fun loadVisit() {
        val logsList = findViewById<ListView>(R.id.list)
        // The old adapter is cleared first so the previous logs are not shown while the new reply
        // is loading.
        logsList.adapter = null
        val progressBar = findViewById<ProgressBar>(R.id.pb)
        progressBar.visibility = View.VISIBLE
        val url =
                "https://secureservices.realty.example/v1/api/visits/" +
                        "/" +
                        intent.getStringExtra("id") + "/"
        val sharedPreferences = getSharedPreferences(getString(R.string.auth), Context.MODE_PRIVATE)
        val headers = HashMap<String, String>()
        // The elvis throws NullPointerException before the request is built if getString yields
        // null.
        headers.put("Authorization",
                sharedPreferences.getString(getString(R.string.token), "")
                        ?: throw NullPointerException())
        // Create a request

        val responseListener = Response.Listener<String> { response: String ->
            bindVisit(response)
        }
        val errorListener = Response.ErrorListener { error : VolleyError ->
            showError(error)
        }

        val request = object : StringRequest(Request.Method.GET, url, responseListener,
                errorListener) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                return headers
            }
        }
        queue.add(request)
    }

    private fun showStateDialog() {
        val visitStatesArray = arrayOf("Agendada", "Cancelada", "Realizada", "Sin Respuesta")
        // itemSelected starts at the first label, so pressing done without touching the spinner
        // sends "AGENDADA".
        var itemSelected = visitStatesArray[0]
        // Obtener el diálogo
        val builder = AlertDialog.Builder(this)
        val dialogView = layoutInflater.inflate(R.layout.change_visit_state_dialog, null)
        // Set spinners' data
        val spinner = dialogView.findViewById<Spinner>(R.id.spinner)
        spinner.adapter = ArrayAdapter(this, R.layout.spinner_state_textview, visitStatesArray)
        builder.setView(dialogView)
        // The listener keeps itemSelected in step with the choice.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Keeps the spinner's label, which is upper-cased on send, e.g. "Sin Respuesta"
                // becomes "SIN RESPUESTA".
                itemSelected = parent!!.adapter.getItem(position).toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        val dialog = builder.create()
        dialogView.findViewById<Button>(R.id.done).setOnClickListener {
            // An empty comment field is still sent, as an empty string.
            val comment =
                    dialogView.findViewById<EditText>(R.id.detail)
                            .text.toString().trim()
            updateVisitState(comment, itemSelected.toUpperCase())
            dialog.dismiss()
        }
        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The progress bar is hidden before going back.
        findViewById<ProgressBar>(R.id.pb).visibility = View.GONE
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the queue halts its dispatchers, so queued or late requests no longer reach the
        // listeners of this destroyed screen.
        queue.stop()
    }

    override fun onStart() {
        super.onStart()
        // The visit reloads every time the screen becomes visible, not only on first creation.
        loadVisit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_visit)
        // The queue has to be created here, because onStart runs next and loadVisit adds to it.
        queue = Volley.newRequestQueue(this)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val mlsid = intent.getStringExtra("mlsid")
        // Kotlin string concatenation turns a missing "mlsid" extra into the title "Visita de:
        // null".
        supportActionBar?.title = "Visita de: " + mlsid
        findViewById<Button>(R.id.actionChangeState).setOnClickListener {
            showStateDialog()
        }
    }
}
