/*
 * Turns a JSONArray of visit log entries into visit_log_row rows showing the sender's full name,
 * the message text, a status label and a relative date. Row views are recycled through a holder
 * kept in each view's tag. Positions index straight into the array given at construction, and item
 * ids are those positions.
 */
package com.gartaza.redremax.visits

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.gartaza.redremax.R
import com.gartaza.redremax.util.TimeAgo
import java.text.ParseException
import org.json.JSONArray
import org.json.JSONObject

class VisitsLogsAdapter(private val context: Context, private var dataSource: JSONArray) : BaseAdapter() {
    private val inflater: LayoutInflater

    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Throws JSONException when the position is out of range or the element is not an object.
     */
    fun getJsonItem(position: Int): JSONObject {
        return dataSource.getJSONObject(position)
    }

    override fun getCount(): Int = dataSource.length()

    override fun getItem(position: Int): Any = getJsonItem(position)

    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View
        val viewHolder: ListRowHolder

        // With no recycled view, a row is inflated and its holder stored in the tag; a recycled
        // view reuses the holder from its tag.
        if (convertView == null) {
            rowView = this.inflater.inflate(R.layout.visit_log_row, parent, false)
            viewHolder = ListRowHolder(rowView)
            rowView.tag = viewHolder
        } else {
            rowView = convertView
            viewHolder = convertView.tag as ListRowHolder
        }

        // Each entry needs from.first_name, from.last_name, text, status and date as strings; any
        // missing key throws JSONException.
        val data = dataSource.getJSONObject(position)
        val from = data.getJSONObject("from")
        val firstName = from.getString("first_name")
        val lastName = from.getString("last_name")
        val text = data.getString("text")
        val status = data.getString("status")
        val date = data.getString("date")

        viewHolder.nameView.text = firstName + " " + lastName
        viewHolder.messageView.text = text
        viewHolder.stateView.text = status
        // Status "PENDIENTE" gets label_pending and any other value gets label_default; it is set
        // on every bind, so a recycled row never keeps an old background.
        viewHolder.stateView.background = ContextCompat.getDrawable(context, if (status == "PENDIENTE") R.drawable.label_pending else R.drawable.label_default)

        // If the date cannot be parsed, the date text is left blank.
        try {
            viewHolder.dateView.text = TimeAgo.format(date, context)
        } catch (e: ParseException) {
            e.printStackTrace()
            viewHolder.dateView.text = ""
        }
        return rowView
    }

    /**
     * Caches the row's four views so that binding a recycled row needs no findViewById calls.
     */
    private class ListRowHolder(view: View) {
        val nameView: TextView = view.findViewById(R.id.name)
        val stateView: TextView = view.findViewById(R.id.state)
        val messageView: TextView = view.findViewById(R.id.message)
        val dateView: TextView = view.findViewById(R.id.date)
    }
}
