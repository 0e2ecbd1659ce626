/*
 * Binds a list of Property objects to RecyclerView rows. Each row shows the title, joined types,
 * code, percent with a colour band, a contact counter and the first photo. Tapping a row hands its
 * property to the listener. The adapter keeps the caller's list and reads its size and items on
 * each call, so the list should only change together with a notify call to the adapter.
 */
package com.gartaza.redremax.property;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gartaza.redremax.R;

import java.util.List;

public class PropertyAdapter extends RecyclerView.Adapter {

    /**
     * May be null, in which case row taps do nothing (see the check in the click handler).
     */
    private final PropertyListFragment.OnPropertySelectedListener listener;
    private Context context;
    private final List<Property> properties;

    public PropertyAdapter(Context context, List<Property> properties, PropertyListFragment.OnPropertySelectedListener listener) {
        this.context = context;
        this.properties = properties;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return properties.size();
    }

    /**
     * onCreateViewHolder(...) delegates here, so every row is a PropertyViewHolder; onBindViewHolder(...) relies on this in its
     * cast.
     */
    public PropertyViewHolder inflateRow(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_property_row, parent, false);
        return new PropertyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProperty((PropertyViewHolder) holder, position);
    }

    public void bindProperty(final PropertyViewHolder holder, int position) {

        holder.property = properties.get(position);
        holder.titleView.setText(holder.property.getTitle());
        // List.toString() with the brackets removed, so [A, B] shows as "A, B". Brackets inside a
        // type name are stripped too.
        holder.typeView.setText(holder.property.getPropertyTypes().toString().replace("[", "").replace("]", ""));
        holder.codeView.setText(holder.property.getCode());
        holder.percentView.setText(holder.property.getPercent()+"%");

        int defaultColor = Color.parseColor("#8d95a1");
        int orange = Color.parseColor("#d15757");

        // With pending contacts the counter shows the pending count tinted #d15757. Otherwise it
        // shows the total contacts in grey. For example, pending 3 and contacts 10 shows "3"
        // highlighted, and pending 0 and contacts 10 shows "10" grey.
        if (holder.property.getPendingContacts() > 0) {
            holder.unreadColorView.setColorFilter(orange);
            holder.unreadView.setText(holder.property.getPendingContacts()+"");
        } else {
            holder.unreadColorView.setColorFilter(defaultColor);
            holder.unreadView.setText(holder.property.getContacts()+"");
        }

        // Bands: below 25 red, 25–49 orange, 50–79 yellow, 80 and up green. For example, 60 gives
        // yellow, and a negative percent gives red.
        int colorId = R.color.green;

        if (holder.property.getPercent() < 25) {
            colorId = R.color.red;
        } else if (holder.property.getPercent() < 50) {
            colorId = R.color.orange;
        } else if (holder.property.getPercent() < 80) {
            colorId = R.color.yellow;
        }

        int color = ContextCompat.getColor(context, colorId);

        holder.percentColorView.setBackgroundColor(color);

        // Only the first photo is loaded, and only when there is at least one; a row without
        // photos drops a recycled row's photo, or its load, and shows the placeholder.
        if (holder.property.getPhotos().size() > 0) {
            Glide.with(context).applyDefaultRequestOptions(new RequestOptions()
                    .placeholder(R.mipmap.placeholder)
                    .error(R.mipmap.placeholder))
                    .load(holder.property.getPhotos().get(0))
                    .into(holder.imageView);
        } else {
            Glide.with(context).clear(holder.imageView);
            holder.imageView.setImageResource(R.mipmap.placeholder);
        }

        // Reads holder.property at click time, so a recycled row reports the property most
        // recently bound to it.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onPropertySelected(holder.property);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    /**
     * Looks up the row's views once per inflated row. property is set on each bind, not here.
     */
    class PropertyViewHolder extends RecyclerView.ViewHolder {

        final TextView titleView;
        final TextView percentView;
        final TextView percentColorView;
        final TextView unreadView;
        final ImageView unreadColorView;
        final TextView typeView;
        final ImageView imageView;
        final View itemView;
        final TextView codeView;
        Property property;


        PropertyViewHolder(View view) {
            super(view);
            itemView = view;
            titleView = view.findViewById(R.id.title);
            typeView = view.findViewById(R.id.type);
            imageView = view.findViewById(R.id.iv);
            codeView = view.findViewById(R.id.code);
            percentView = view.findViewById(R.id.percent);
            percentColorView = view.findViewById(R.id.percent_color);
            unreadView = view.findViewById(R.id.unread);
            unreadColorView = view.findViewById(R.id.unread_color);
        }


        /**
         * Appends the type text shown in the row to the default holder description.
         */
        @Override
        public String toString() {
            return super.toString() + " '" + typeView.getText() + "'";
        }
    }
}
