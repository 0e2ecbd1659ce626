/*
 * Shows the visits the user has sent. On every resume it POSTs a request for page 1 of "ENVIADA"
 * visits, with the stored token as the Authorization header. It then hands the reply's "data"
 * array to the list adapter and shows an empty panel when there are no rows, or a snackbar with a
 * retry action on failure. A companion object keeps one shared instance, which onDestroy clears.
 * The queue is made in onCreate and stopped in onDestroy, while the adapter and progress bar come
 * from onCreateView, so fetching and binding rely on both having run.
 */
package com.gartaza.redremax.visits

import android.annotation.SuppressLint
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
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.gartaza.redremax.R
import org.json.JSONArray
import org.json.JSONObject

class SentVisitsFragment: Fragment(), AdapterView.OnItemClickListener {
    /**
     * Replaced by a new adapter over an empty array each time onCreateView runs; bindVisits
     * dereferences it with !!, so it must be set before a reply is bound.
     */
    private var adapter: VisitsSentListAdapter? = null
    /**
     * Shown when a fetch starts and hidden on either reply; the null-safe calls let it be absent.
     */
    private var progressBar: ProgressBar? = null
    // One queue for the fragment's requests, from onCreate to onDestroy.
    private lateinit var queue: RequestQueue

    companion object {
        /**
         * The static field holds a Fragment, and so its context, which is why the lint warning is
         * suppressed; onDestroy releases it.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: SentVisitsFragment? = null

        /**
         * Creates the fragment on the first call. Every later call returns that same object, until
         * it is destroyed.
         */
        fun get(): SentVisitsFragment {
            if (SentVisitsFragment.instance == null) {
                SentVisitsFragment.instance = SentVisitsFragment()
            }
            return SentVisitsFragment.instance!!
        }
    }

    private fun showError(error: VolleyError) {
        progressBar?.visibility = View.GONE
        error.printStackTrace()
        // The user may have left the screen before the reply came.
        if (activity == null) return
        Snackbar.make(activity!!.findViewById(R.id.main_content), "Falló en obtener datos.", Snackbar.LENGTH_INDEFINITE).setAction("Reintentar") { fetchVisits() }.show()
    }

    private fun bindVisits(response: JSONObject) {
        progressBar?.visibility = View.GONE
        adapter!!.setVisits(response.getJSONArray("data"))

        // The fragment's view may already be gone when the response arrives
        if (view?.findViewById<LinearLayout>(R.id.empty) == null) {
            return
        }

        // The panel shows only for zero rows: a reply with "data": [] shows it, and one row or
        // more hides it.
        if (adapter != null && adapter!!.getCount() == 0) {
            view!!.findViewById<TextView>(R.id.textEmpty).text = "Solicita tu primer visita"
            view!!.findViewById<LinearLayout>(R.id.empty).visibility = View.VISIBLE
        } else {
            view!!.findViewById<LinearLayout>(R.id.empty).visibility = View.GONE
        }
    }

    private fun fetchVisits() {

        // The snackbar's retry can come after the view is gone.
        view?.findViewById<LinearLayout>(R.id.empty)?.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE

        // The token is read from the preferences file named by R.string.auth and sent as the
        // header value exactly as stored, with nothing added.
        val auth = activity!!.getSharedPreferences(getString(R.string.auth), Context.MODE_PRIVATE)
        val headers = HashMap<String, String>()
        headers.put("Authorization", auth.getString(getString(R.string.token), ""))

        val data = JSONObject()
        // The body always asks for page 1, so a single fetch binds at most that first page.
        data.put("tipo", "ENVIADA")
        data.put("page", 1)
        val request = object: JsonObjectRequest(Request.Method.POST, "https://secureservices.visits.example/v1/api/pagedvisits/", data, Response.Listener<JSONObject> {
            bindVisits(it)
        }, Response.ErrorListener {
            showError(it)
        }) {

            // Volley reads request headers through getHeaders; this returns the map built when
            // fetchVisits ran.
            override fun getHeaders(): MutableMap<String, String> {
                return headers
            }
        }

        // Each call queues a new request; onResume and the snackbar retry can each add one, and
        // every reply that comes back rebinds the list.
        queue.add(request)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_visits_tabs, container, false)
        // Starts with an empty array, so the list stays blank until the first reply reaches
        // bindVisits.
        adapter = VisitsSentListAdapter(activity!!, JSONArray())
        root.findViewById<ListView>(R.id.list).adapter = adapter
        root.findViewById<ListView>(R.id.list).onItemClickListener = this
        progressBar = root.findViewById(R.id.pb)
        root.findViewById<LinearLayout>(R.id.empty).visibility = View.GONE
        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Made here because onCreate runs before onCreateView and onResume, so the queue exists
        // before fetchVisits adds to it.
        queue = Volley.newRequestQueue(context!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The instance is cleared only when it is this object, so get() stops returning a
        // destroyed fragment without clearing a newer one.
        queue.stop()
        if (instance === this) instance = null
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The row's JSON must hold "_id" and "mlsid" strings; otherwise getString throws
        // JSONException.
        val uniqueId = (parent!!.adapter.getItem(position) as JSONObject).getString("_id")
        val mlsid = (parent.adapter.getItem(position) as JSONObject).getString("mlsid")
        val intent = Intent(context, VisitActivity::class.java)
        intent.putExtra("id", uniqueId)
        intent.putExtra("mlsid", mlsid)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Fetching on every resume reloads the list, for example after coming back from
        // VisitActivity.
        fetchVisits()
    }
}
