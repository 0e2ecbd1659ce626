/*
 * Turns a JSONArray of received visits into visit_list_row rows. Each row shows the sender's name
 * and office, the last comment, the mlsid, a status label, a relative date and the first property
 * photo loaded through Glide. setData swaps in a new array and notifies the list so it redraws.
 * Row views are recycled through a holder kept in each view's tag, and every field is set on each
 * bind so nothing from a previous row stays visible.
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

class VisitsReceivedListAdapter(private val context: Context, private var dataSource: JSONArray) : BaseAdapter() {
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

    /**
     * Replaces the whole array instead of merging into it; notifyDataSetChanged makes the list ask
     * getCount and getView again.
     */
    fun setData(array: JSONArray) {
        this.dataSource = array
        notifyDataSetChanged()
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
            rowView = this.inflater.inflate(R.layout.visit_list_row, parent, false)
            viewHolder = ListRowHolder(rowView)
            rowView.tag = viewHolder
        } else {
            rowView = convertView
            viewHolder = convertView.tag as ListRowHolder
        }

        // Each entry needs mlsid, last_comentario, status and received, plus from.first_name,
        // from.last_name and from.office_name, and prop.photos as an array; a missing key throws
        // JSONException.
        val data = dataSource.getJSONObject(position)
        val mlsid = data.getString("mlsid")
        val from = data.getJSONObject("from")
        val firstName = from.getString("first_name")
        val lastName = from.getString("last_name")
        val companyName = from.getString("office_name")
        val lastMessage = data.getString("last_comentario")
        val status = data.getString("status")
        val date = data.getString("received")

        // For example, "Ana", "Ruiz" and "Centro" make the title "Ana Ruiz - Centro".
        viewHolder.titleView.text = firstName + " " + lastName + " - " + companyName
        viewHolder.messageView.text = lastMessage
        viewHolder.mlsidView.text = mlsid
        // The label is hidden for "REALIZADA" and shown with the status text for any other value;
        // both branches set visibility so a recycled row is reset.
        viewHolder.stateView.visibility = if (status == "REALIZADA") View.GONE else View.VISIBLE
        viewHolder.stateView.text = status

        // If the date cannot be parsed, the date text is left blank.
        try {
            viewHolder.dateView.text = TimeAgo.format(date, context)
        } catch (e: ParseException) {
            e.printStackTrace()
            viewHolder.dateView.text = ""
        }

        // Only the first photo is loaded. With no photos, a recycled row's photo, or its load, is
        // dropped and the placeholder shows.
        val photos = data.getJSONObject("prop").getJSONArray("photos")

        if (photos.length() > 0) {
            val firstImage = photos.getJSONObject(0).getString("value")
            // The placeholder shows while the image loads and stays if the load fails.
            val requestOptions = RequestOptions().placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder)
            // Loading into the same ImageView replaces any earlier load Glide had started for it,
            // so a recycled row does not show the previous row's photo.
            Glide.with(context).applyDefaultRequestOptions(requestOptions).load(firstImage).into(viewHolder.imageView)
        } else {
            Glide.with(context).clear(viewHolder.imageView)
            viewHolder.imageView.setImageResource(R.mipmap.placeholder)
        }

        return rowView
    }

    /**
     * Caches the row's six views so that binding a recycled row needs no findViewById calls.
     */
    private class ListRowHolder(view: View) {
        val titleView: TextView = view.findViewById(R.id.title)
        val messageView: TextView = view.findViewById(R.id.message)
        val mlsidView: TextView = view.findViewById(R.id.mlsid)
        val dateView: TextView = view.findViewById(R.id.date)
        val stateView: TextView = view.findViewById(R.id.state)
        val imageView: ImageView = view.findViewById(R.id.image)
    }
}
