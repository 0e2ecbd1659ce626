/*
 * Turns a JSONArray of sent visits into list rows, one row per array element. getView inflates the
 * visit_list_row layout only when the list passes no recycled view, and it keeps the row's child
 * views in a ListRowHolder stored as the view's tag. It then fills those views from the visit's
 * recipient, comment, status, received date and first property photo. setVisits replaces the whole
 * array and asks the list to redraw. Item ids are plain positions into whichever array is current.
 */
package com.gartaza.redremax.visits

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.gartaza.redremax.R
import com.gartaza.redremax.util.TimeAgo
import java.text.ParseException
import org.json.JSONArray
import org.json.JSONObject

class VisitsSentListAdapter(private val context: Context, dataSource: JSONArray) : BaseAdapter() {
    private var visits: JSONArray = dataSource
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Throws JSONException when position is out of range or the element is not an object.
     */
    fun getItemJson(position: Int): JSONObject = visits.getJSONObject(position)

    fun setVisits(array: JSONArray) {
        // notifyDataSetChanged makes the list call getCount and getView again against the new
        // array.
        this.visits = array
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return visits.length()
    }

    override fun getItem(position: Int): Any {
        return getItemJson(position)
    }

    /**
     * Ids follow position, not visit: after setVisits, id 3 is simply whatever visit now sits at
     * index 3.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView: View

        val holder: ListRowHolder


        // Only a null convertView costs an inflate and six findViewById lookups; a reused view
        // brings its holder in its tag.
        if (convertView == null) {
            rowView = inflater.inflate(R.layout.visit_list_row, parent, false)
            holder = ListRowHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as ListRowHolder
        }

        // Each get* call throws JSONException on a missing key, so a visit lacking "to", "prop" or
        // "photos" breaks the row.
        val visit = visits.getJSONObject(position)
        val id = visit.getString("mlsid")
        val to = visit.getJSONObject("to")
        val name = to.getString("first_name")
        val lastname = to.getString("last_name")
        val office = to.getString("office_name")
        val comment = visit.getString("last_comentario")
        val status = visit.getString("status")
        val date = visit.getString("received")

        holder.titleView.text = "$name $lastname - $office"
        holder.mlsidView.text = id
        holder.messageView.text = comment
        // Only the exact status "REALIZADA" hides the label; any other value is shown as received.
        holder.stateView.visibility = if (status == "REALIZADA") View.GONE else View.VISIBLE
        holder.stateView.text = status
        // A date TimeAgo cannot parse is logged and left blank instead of failing the whole row.
        try {
            holder.dateView.text = TimeAgo.format(date, context)
        } catch (e: ParseException) {
            e.printStackTrace()
            holder.dateView.text = ""
        }

        val prop = visit.getJSONObject("prop")
        val photos = prop.getJSONArray("photos")
        // Only the first photo's "value" is loaded; the placeholder shows while loading and again
        // if the load fails.
        if (photos.length() > 0) {
            val image = photos.getJSONObject(0).getString("value")
            Glide.with(context).applyDefaultRequestOptions(RequestOptions().placeholder(R.mipmap.placeholder).error(
                    R.mipmap.placeholder)).load(image).into(holder.imageView)
        } else {
            // A recycled row drops the other visit's photo, or its load.
            Glide.with(context).clear(holder.imageView)
            holder.imageView.setImageResource(R.mipmap.placeholder)
        }
        return rowView
    }

    /**
     * Built once per inflated row, so recycled rows skip the child view lookups.
     */
    private class ListRowHolder(containerView: View) {
        val titleView: TextView = containerView.findViewById(R.id.title)
        val messageView: TextView = containerView.findViewById(R.id.message)
        val mlsidView: TextView = containerView.findViewById(R.id.mlsid)
        val dateView: TextView = containerView.findViewById(R.id.date)
        val stateView: TextView = containerView.findViewById(R.id.state)
        val imageView: ImageView = containerView.findViewById(R.id.image)
    }
}
