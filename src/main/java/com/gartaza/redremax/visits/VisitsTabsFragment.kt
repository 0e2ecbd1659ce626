/*
 * Lists the visits the user has received and opens VisitActivity for the tapped one. onCreateView
 * binds an adapter over an empty array, and onResume calls loadVisits, which POSTs for page 1 of
 * type RECIBIDA and passes the reply to bindVisits. bindVisits replaces the adapter data and shows
 * the empty view when no rows remain. The companion holds one shared instance until that instance
 * is destroyed, and the queue lives from onCreate to onDestroy.
 */
package com.gartaza.redremax.visits

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.android.volley.AuthFailureError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.gartaza.redremax.R
import org.json.JSONArray
import org.json.JSONObject

class VisitsTabsFragment : Fragment(), AdapterView.OnItemClickListener {
    private var adapter: VisitsReceivedListAdapter? = null
    private var progressBar: ProgressBar? = null
    private var emptyView: View? = null
    // One queue for the fragment's requests, from onCreate to onDestroy.
    private lateinit var queue: RequestQueue

    companion object {
        private var instance: VisitsTabsFragment? = null
        /**
         * Returns one shared fragment, created on first call and kept in the companion for every
         * later caller until it is destroyed.
         */
        fun getInstance(): VisitsTabsFragment {
            // The instance is created lazily, so every caller after the first receives the same
            // object.
            if (instance == null) {
                instance = VisitsTabsFragment()
            }
            return instance!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_visits_tabs, container, false)
        // Create the adapter
        val data = JSONArray()
        // An empty array gives the list a working adapter before the first reply, and activity!!
        // throws if the fragment is not attached.
        adapter = VisitsReceivedListAdapter(activity!!,
                data)
        view.findViewById<ListView>(R.id.list).adapter = adapter
        view.findViewById<ListView>(R.id.list)
                .onItemClickListener = this
        progressBar = view.findViewById<ProgressBar>(R.id.pb)
        emptyView = view.findViewById<LinearLayout>(R.id.empty)
        emptyView?.visibility = View.GONE
        return view
    }

    private fun showError(error: VolleyError) {
        // The progress bar is hidden even when the activity is gone, so it does not keep spinning
        // on a view that returns.
        progressBar?.visibility = View.GONE
        error.printStackTrace()
        // The user may have left the screen before the reply came.
        if (activity == null) return
        Snackbar.make(activity!!.findViewById(R.id.main_content), "Falló en obtener datos.",
                Snackbar.LENGTH_INDEFINITE)
                .setAction("Reintentar", View.OnClickListener { loadVisits() })
                .show()
    }

    private fun bindVisits(response: JSONObject) {
        progressBar?.visibility = View.GONE
        // The whole list is replaced by the reply's "data" array, and a missing "data" key throws.
        adapter!!.setData(response.getJSONArray("data"))
        // Zero rows shows the "no requests yet" text in place of an empty list.
        if (adapter?.count == 0) {
            emptyView?.findViewById<TextView>(R.id.textEmpty)?.text =
                    "Aún no tienes solicitudes"

            emptyView?.visibility = View.VISIBLE
        } else {
            emptyView?.visibility = View.GONE
        }
    }

    private fun loadVisits() {
        // The empty view is hidden while loading, so it never shows together with the progress
        // bar.
        emptyView?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        val sharedPreferences =
                activity!!.getSharedPreferences(getString(R.string.auth), Context.MODE_PRIVATE)
        val headers = HashMap<String, String>()
        headers.put("Authorization",
                sharedPreferences.getString(getString(R.string.token), ""))
        // Create a request

        val url = "https://secureservices.realty.example/v1/api/pagedvisits/"

        // Only the first page is requested: {"tipo":"RECIBIDA","page":1}.
        val jsonPayload = JSONObject()
        jsonPayload.put("tipo", "RECIBIDA")
        jsonPayload.put("page", 1)
        val responseListener = Response.Listener<JSONObject> { response: JSONObject ->
            bindVisits(response)
        }
        val errorListener = Response.ErrorListener { error : VolleyError ->
            showError(error)
        }

        val request = object : JsonObjectRequest(Request.Method.POST, url, jsonPayload,
                responseListener, errorListener) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                return headers
            }
        }
        queue.add(request)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Each row must be a JSONObject with "_id" and "mlsid", which become the "id" and "mlsid"
        // extras that VisitActivity reads.
        val visitId = (parent!!.adapter.getItem(position) as JSONObject).getString("_id")
        val mlsid = (parent.adapter.getItem(position) as JSONObject).getString("mlsid")
        val intent = Intent(context, VisitActivity::class.java)
        intent.putExtra("id", visitId)
        intent.putExtra("mlsid", mlsid)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        queue = Volley.newRequestQueue(context!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        queue.stop()
        // The identity check keeps an older fragment from clearing a newer shared instance when it
        // is destroyed later.
        if (instance === this) instance = null
    }

    override fun onResume() {
        super.onResume()
        // The list reloads on every resume, so returning from VisitActivity shows any state
        // change.
        loadVisits()
    }
}
