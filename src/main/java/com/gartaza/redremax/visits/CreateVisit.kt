/*
 * Lets a signed-in user look up one property by its MLS id and request a visit to it. The search
 * button hides the keyboard and calls searchMls, which hides the property panel and submit button,
 * records the id and sends an authorized GET on the shared Volley queue. bindProperty fills the
 * panel from the JSON reply and reveals the submit button, while showSearchError offers a retry.
 * Submitting posts the recorded id, then closes the screen on success or offers a retry. Both
 * requests read the Authorization token from the same private preferences file, and the queue is
 * created in onCreate before any button can use it.
 */
package com.gartaza.redremax.visits

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.gartaza.redremax.R
import org.json.JSONObject
import java.text.NumberFormat
import java.util.HashMap
import java.util.Locale

class CreateVisit : AppCompatActivity() {

    // One queue for the screen's requests, stopped when the screen is destroyed.
    private lateinit var queue: RequestQueue

    // The MLS id of the last search, the one whose property is shown and submitted.
    private var searchedMls = ""

    /**
     * Runs as the search's error listener on the main thread. It hides the spinner only if the
     * layout has one, then leaves an indefinite snackbar whose action reruns searchMls, which
     * reads the field again, so a retry uses whatever id is typed at that moment.
     */
    private fun showSearchError(error: VolleyError){
        val pb: ProgressBar? = findViewById(R.id.pb)
        if(pb != null)
            pb.visibility = View.INVISIBLE

        error.printStackTrace()
        val snack = Snackbar.make(findViewById(R.id.main_content), "Falló en obtener datos.", Snackbar.LENGTH_INDEFINITE)
        snack.setAction("Reintentar", View.OnClickListener { searchMls() }).show()
    }

    /**
     * Fills the property panel from the search response body and reveals the submit button.
     * photos, property_type and price are read with get, so a reply lacking one of them throws
     * JSONException; title, bedrooms, bathrooms and living_area are checked with has and fall back
     * to blank text.
     */
    @SuppressLint("SetTextI18n")
    private fun bindProperty(response: String){
        val pb : ProgressBar? = findViewById(R.id.pb)
        if(pb != null)
            pb.visibility = View.INVISIBLE

        val pnl: LinearLayout = findViewById(R.id.prop)
        pnl.visibility = View.VISIBLE

        val done: Button = findViewById(R.id.done)
        done.visibility = View.VISIBLE


        val propertyObject = JSONObject(response)

        var photo:String = ""

        // Only the first photo is used; with none, photo keeps its initial value.
        if(propertyObject.getJSONArray("photos").length() > 0)
            photo = propertyObject.getJSONArray("photos").getJSONObject(0).getString("value")

        Glide.with(this).load(photo).apply(RequestOptions().centerCrop()).into(findViewById<ImageView>(R.id.img))

        val title: TextView = findViewById(R.id.title1)
        title.text = if (propertyObject.has("title")) propertyObject.getString("title") else ""

        val sub: TextView = findViewById(R.id.sub)
        // Flattens the array's JSON text by stripping brackets and quotes, so ["casa","lote"]
        // becomes casa,lote and is then shown as CASA,LOTE.
        val propType = propertyObject.getJSONArray("property_type").toString().replace("[", "").replace("]", "").replace("\"", "")
        sub.text = propType.toUpperCase()

        val bedrooms: TextView = findViewById(R.id.bedrooms)
        bedrooms.text = if (propertyObject.has("bedrooms")) propertyObject.getInt("bedrooms").toString() else  ""

        val bathrooms: TextView = findViewById(R.id.bathrooms)
        bathrooms.text = if (propertyObject.has("bathrooms")) propertyObject.getInt("bathrooms").toString() else  ""

        val space: TextView = findViewById(R.id.space)
        // For a living_area of 120 this shows 120.m2.
        space.text = if (propertyObject.has("living_area")) propertyObject.getInt("living_area").toString() + ".m2" else  ""

        val mls: TextView = findViewById(R.id.mls)
        val mlsInput = findViewById<EditText>(R.id.mlsid)
        // The label reads the field at bind time rather than searchedMls.
        mls.text = "MLS ID# ${mlsInput.text.toString().trim()}"

        val priceDisplay: TextView = findViewById(R.id.price)

        // The price is shown only when its exposure is exactly public; any other value blanks the
        // price view.
        if(propertyObject.getJSONObject("price").getString("exposure") == "public") {

            val price = propertyObject.getJSONObject("price").getLong("value")

            val formatter = NumberFormat.getCurrencyInstance(Locale.getDefault())

            // The stored value is divided by 100 before formatting, so 15000000 prints as
            // $150,000.00 under an en_US default locale.
            priceDisplay.text =formatter.format(price.toDouble() / 100.0).toString()
        }
        else{
            priceDisplay.text = ""
        }

    }

    /**
     * Resets the screen to its loading state before each search, so the previous property and its
     * submit button are hidden while a new id loads.
     */
    private fun searchMls() {

        val done: Button = findViewById(R.id.done)
        done.visibility = View.GONE

        val pnl: LinearLayout = findViewById(R.id.prop)
        pnl.visibility = View.GONE

        val pb: ProgressBar? = findViewById(R.id.pb)
        if(pb != null)
            pb.visibility = View.VISIBLE

        val mls = findViewById<EditText>(R.id.mlsid)
        searchedMls = mls.text.toString().trim()

        // The trimmed field text is placed as a path segment of the search URL.
        val url = "https://secureservices.realestate.example/v1/api/onemlsidsearch/${mls.text.toString().trim()}/"

        val sharedPref: SharedPreferences = this.getSharedPreferences(getString(R.string.auth), Context.MODE_PRIVATE)

        // If no token has been stored, the default given here is sent as the header value.
        val token: String = sharedPref.getString(getString(R.string.token), "")

        val headers = HashMap<String, String>()
        headers.put("Authorization", token)

        // The anonymous subclass overrides getHeaders so the Authorization header travels with the
        // request; Volley delivers both listeners on the main thread, so they can touch views.
        val propertyRequest = object : StringRequest(Request.Method.GET, url, Response.Listener { response ->bindProperty(response) }, Response.ErrorListener { error -> showSearchError(error) }) {
            override fun getHeaders(): Map<String, String> {
                return headers
            }
        }

        queue.add(propertyRequest)
    }

    /**
     * Posts a visit request whose body has the form {"data":{"mlsid":id}} while an indeterminate
     * progress dialog is shown. Dismissing the dialog by hand does not cancel the request.
     */
    private fun submitVisit(){

        val progressDialog = ProgressDialog(this)
        progressDialog.isIndeterminate = true
        progressDialog.setMessage("Enviando...")
        progressDialog.setCancelable(true)



        progressDialog.show()


        val sharedPref: SharedPreferences = this.getSharedPreferences(getString(R.string.auth), Context.MODE_PRIVATE)

        val token: String = sharedPref.getString(getString(R.string.token), "")

        val headers = HashMap<String, String>()
        headers.put("Authorization", token)


        val jsObj = JSONObject()

        val data = JSONObject()

        // The MLS id is the last search's, whose property is shown, even if the field was edited
        // since.
        data.put("mlsid", searchedMls)

        jsObj.put("data", data)

        // On success the dialog is dismissed, onBackPressed closes the screen, and the toast is
        // then shown with the activity as its context.
        val visitRequest = object : JsonObjectRequest(Request.Method.POST, "https://secureservices.realestate.example/v1/api/visits/", jsObj, Response.Listener<JSONObject> { response ->

            progressDialog.dismiss()
            onBackPressed();

            Toast.makeText(this, "Visita solicitada correctamente", Toast.LENGTH_SHORT).show()

        },

                Response.ErrorListener { error ->
                    progressDialog.dismiss()

                    error.printStackTrace()

                    val snack = Snackbar.make(findViewById(R.id.main_content), "Falló en enviar datos.", Snackbar.LENGTH_INDEFINITE)
                    // Retrying rebuilds the whole request for the same searched id.
                    snack.setAction("Reintentar", View.OnClickListener { submitVisit() }).show()
                })
        {

            override fun getHeaders(): Map<String, String> {
                return headers
            }

        }

        queue.add(visitRequest)

    }

    /**
     * Stopping the queue halts its dispatcher threads, so no further queued requests are processed
     * after the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        queue.stop()
    }

    /**
     * Treats the toolbar up arrow like the back key, which finishes this activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }


    fun hideKeyboard() {
        val imm = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view:View? = currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(this)
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_create_visit)
        // The queue is created here, before the click listeners are set, because both searchMls
        // and submitVisit add requests to it.
        queue = Volley.newRequestQueue(this)
        setSupportActionBar(findViewById(R.id.toolbar))


        val actionbar: ActionBar? = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
        }


        // The panel and submit button start hidden and stay so until a search response is bound.
        val pnl: LinearLayout = findViewById(R.id.prop)
        pnl.visibility = View.GONE

        val done: Button = findViewById(R.id.done)
        done.visibility = View.GONE




        // Hiding the keyboard first clears the input method from the screen before the spinner and
        // result panel appear.
        val search: Button = findViewById(R.id.search)
        search.setOnClickListener { hideKeyboard(); searchMls() }

        // The submit button only appears after bindProperty shows it.
        done.setOnClickListener { submitVisit() }

    }

}
