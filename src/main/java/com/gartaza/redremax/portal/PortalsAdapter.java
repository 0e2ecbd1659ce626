/*
 * Binds a list of Portal objects to RecyclerView rows, one row layout per portal.
 * onCreateViewHolder inflates a row and wraps its views in a PortalViewHolder. onBindViewHolder
 * casts the holder back and fills in the name, id, relative date, status icon and logo. It then
 * wires taps on the status and id views to the OnPortalClickListener given at construction. The
 * portal list is held as passed, so its size and order drive the row count and positions.
 */
package com.gartaza.redremax.portal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.gartaza.redremax.R;
import com.gartaza.redremax.util.TimeAgo;

import java.text.ParseException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalsAdapter extends RecyclerView.Adapter {

    /**
     * Read by position on every bind; getItemCount returns its size.
     */
    private final List<Portal> portals;
    private final OnPortalClickListener listener;
    private Context context;
    private String className = getClass().getSimpleName();

    public PortalsAdapter(Context context, List<Portal> portals, OnPortalClickListener listener) {
        this.context = context;
        this.portals = portals;
        this.listener = listener;
    }

    /**
     * Maps the screen's exact density constant to a folder name. A 480 dpi screen matches
     * DENSITY_XXHIGH and gives xxhdpi, while any density without its own case, such as 420 dpi,
     * falls through to mdpi.
     */
    public static String getDensityBucket(Context context) {
        switch (context.getResources().getDisplayMetrics().densityDpi) {
            case DisplayMetrics.DENSITY_MEDIUM:
            default:
                return "mdpi";
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi";
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi";
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi";
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi";
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi";
        }
    }

    /**
     * Capitalises the first letter of each run of letters and lowercases the rest. The match
     * ignores case, so uppercase runs also match, but only ASCII letters count: "foo
     * BAR2baz" becomes "Foo Bar2Baz".
     */
    private String toTitleCase(String str) {

        StringBuffer s = new StringBuffer();

        // Declare a Matcher and call find()
        Matcher m = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(str);
        while (m.find()) {
            // Both groups hold only letters, so the built replacement has no dollar sign or
            // backslash for appendReplacement to treat as special.
            m.appendReplacement(s, m.group(1).toUpperCase() + m.group(2).toLowerCase());
        }

        // Append the remainder of the original string and return the result
        return m.appendTail(s).toString();
    }

    @Override
    public int getItemCount() {
        return portals.size();
    }

    public PortalViewHolder inflateRow(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.fragment_portals_row, parent, false);
        return new PortalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only returns PortalViewHolder instances.
        bindHolder((PortalViewHolder) holder, position);
    }

    public void bindHolder(final PortalViewHolder holder, int position) {
        // Storing the portal on the holder lets the click listeners set below read the portal that
        // is bound at tap time.
        holder.portal = portals.get(position);
        // The name must be non-null, since the regex matcher is built on it.
        holder.nameView.setText(toTitleCase(holder.portal.getName()));
        int redColor, greenColor, orangeColor, greyColor;
        greyColor = Color.parseColor("#8d95a1");

        // Both branches set the text and the icon, because otherwise a recycled holder would still
        // show the previous row's id and bookmark.
        if (holder.portal.getId() != null) {
            int blueColor = Color.parseColor("#1E88E5");
            holder.idView.setText(holder.portal.getId());
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_bookmark);
            drawable.setColorFilter(new PorterDuffColorFilter(blueColor, PorterDuff.Mode.SRC_IN));
            holder.idView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
        } else {
            holder.idView.setText("");
            holder.idView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        // If updatedOn cannot be parsed, the date view is left blank.
        try {
            holder.dateView.setText(TimeAgo.format(holder.portal.getUpdatedOn(), context));
        } catch (ParseException ignored) {
            holder.dateView.setText("");
        }
        greenColor = Color.parseColor("#57d180");
        orangeColor = Color.parseColor("#d19a57");
        redColor = Color.parseColor("#d15757");
        Drawable drawable;
        // Status comes from a required JSON key, and a switch on a null String throws. ok gets a
        // green check with Reportar, and waiting gets an orange error icon. Any other value gets a
        // red close icon, and the last two both read Ver Reporte.
        switch (holder.portal.getStatus()) {
            case "ok":
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_check);
                drawable.setColorFilter(new PorterDuffColorFilter(greenColor, PorterDuff.Mode.SRC_IN));
                holder.statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                holder.statusView.setText("Reportar ");
                break;
            case "waiting":
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_error);
                drawable.setColorFilter(new PorterDuffColorFilter(orangeColor, PorterDuff.Mode.SRC_IN));
                holder.statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                holder.statusView.setText("Ver Reporte ");
                break;
            default:
                drawable = ContextCompat.getDrawable(context, R.drawable.ic_close);
                drawable.setColorFilter(new PorterDuffColorFilter(redColor, PorterDuff.Mode.SRC_IN));
                holder.statusView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
                holder.statusView.setText("Ver Reporte ");
                break;
        }
        holder.statusView.setTextColor(greyColor);
        // Listeners are replaced on each bind and pass holder.portal, so a recycled row reports
        // its current portal.
        holder.statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStatusClick(holder.portal);
            }
        });
        holder.idView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPortalOpen(holder.portal);
            }
        });
        // The logo path uses the raw name, not the title-cased one, under the density folder: a
        // portal named foo on a 480 dpi screen loads xxhdpi/foo.png.
        String url = "https://s3-us-west-1.amazonaws.com/realty-assets/portals/logos/" + getDensityBucket(context) + "/" + holder.portal.getName() + ".png";
        Glide.with(context).load(url).into(holder.logoView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    /**
     * Status taps go to onStatusClick and id taps go to onPortalOpen; PortalsFragment implements
     * both.
     */
    public interface OnPortalClickListener {
        void onStatusClick(Portal portal);

        void onPortalOpen(Portal item);
    }

    class PortalViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView idView;
        private TextView statusView;
        private TextView dateView;
        private ImageView logoView;
        /**
         * Set on each bind and read by the click listeners.
         */
        private Portal portal;

        PortalViewHolder(View v) {
            super(v);
            nameView = v.findViewById(R.id.name);
            idView = v.findViewById(R.id.id);
            statusView = v.findViewById(R.id.iv_status);
            dateView = v.findViewById(R.id.date);
            logoView = v.findViewById(R.id.iv_ico);
        }

    }
}
