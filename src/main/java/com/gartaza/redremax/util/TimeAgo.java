/*
 * Turns a timestamp string into a short "time ago" phrase built from string resources. format
 * parses the text in the device time zone and returns null for times in the future or at or before
 * the epoch. Otherwise it takes the whole minutes elapsed from minutesAgo and picks one of a fixed
 * set of minute ranges. A month counts as 43200 minutes and a year as 525600.
 */
package com.gartaza.redremax.util;

import android.content.Context;

import com.gartaza.redremax.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeAgo {

    /**
     * Integer division truncates, so Math.round adds nothing: 179,999 ms give 179 s and then 2
     * minutes.
     */
    private static int minutesAgo(long date){
        long  diff =   Math.abs(now().getTime() - date);

        return Math.round(diff / 1000L / 60L);

    }

    /**
     * Null in gives null out. If neither pattern parses, the ParseException reaches the caller.
     */
    public static String format(String date, Context ctx) throws ParseException {

        if (date == null) return null;

        Date d;

        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.getDefault() );
            dateFormat.setTimeZone(TimeZone.getDefault());
            d = dateFormat.parse(date);
        } catch (Exception e) {

            // Retry pattern for text that ends with a numeric zone offset such as " -0300".
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss Z", Locale.getDefault() );
            dateFormat.setTimeZone(TimeZone.getDefault());
            d = dateFormat.parse(date);
        }

        long x_date = d.getTime();

        long now = now().getTime();

        // Future times and non-positive epoch values give null rather than a phrase.
        if(!(x_date <= now && x_date > 0)) {
            return null;
        }

        int minutes = minutesAgo(x_date);

        // Zero means under 60 seconds have passed.
        if(minutes == 0){
            return ctx.getResources().getString(R.string.date_util_term_less) + " " + ctx.getResources().getString(R.string.date_util_term_a) + " " + ctx.getResources().getString(R.string.date_util_unit_minute) + " " + ctx.getResources().getString(R.string.date_util_suffix);
        }else if(minutes == 1){
            return "1 " + ctx.getResources().getString(R.string.date_util_unit_minute);
        }else if(minutes >= 2 && minutes <= 44){
            return minutes + " " + ctx.getResources().getString(R.string.date_util_unit_minutes)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }else if(minutes >= 45 && minutes <= 89){
            return ctx.getResources().getString(R.string.date_util_prefix_about)+" "+ ctx.getResources().getString(R.string.date_util_term_an)+" "+ctx.getResources().getString(R.string.date_util_unit_hour)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }else if(minutes >=90 && minutes <= 1439){
            // Hours, days, months and years use integer division before Math.round, so 150 minutes
            // give 2 hours, 4000 minutes give 2 days and 100000 minutes give 2 months.
            return  ctx.getResources().getString(R.string.date_util_prefix_about)+" "+ (Math.round(minutes / 60)) + " "+ctx.getResources().getString(R.string.date_util_unit_hours)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }else if(minutes >=1440 && minutes <= 2519){
            return "1 "+ctx.getResources().getString(R.string.date_util_unit_day)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }else if(minutes >= 2520 && minutes <=43199){
            return (Math.round(minutes / 1440)) + " "+ctx.getResources().getString(R.string.date_util_unit_days)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }else if (minutes >= 43200 && minutes <= 86399){
            return  ctx.getResources().getString(R.string.date_util_prefix_about)+" " + ctx.getResources().getString(R.string.date_util_term_a)+" "+ctx.getResources().getString(R.string.date_util_unit_month)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }else if (minutes >= 86400 && minutes <= 525599){
            return (Math.round(minutes / 43200)) + " "+ctx.getResources().getString(R.string.date_util_unit_months)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }else if(minutes >= 525600 && minutes <= 655199){
            return ctx.getResources().getString(R.string.date_util_prefix_about)+" "+ctx.getResources().getString(R.string.date_util_term_a)+" "+ctx.getResources().getString(R.string.date_util_unit_year)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }else if(minutes >= 655200 && minutes <= 914399){
            return ctx.getResources().getString(R.string.date_util_prefix_over)+" "+ctx.getResources().getString(R.string.date_util_term_a)+" "+ctx.getResources().getString(R.string.date_util_unit_year)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }else if(minutes >= 914400 && minutes <= 1051199){
            // 914400 to 1051199 minutes, from about 1.75 to 2 years, read as almost 2 years.
            return ctx.getResources().getString(R.string.date_util_prefix_almost)+" 2 "+ctx.getResources().getString(R.string.date_util_unit_years)+" "+ctx.getResources().getString(R.string.date_util_suffix) ;
        }else{
            // Above that range, whole years come from integer division: 1,200,000 minutes give 2.
            return ctx.getResources().getString(R.string.date_util_prefix_about)+" "+(Math.round(minutes / 525600))+" "+ctx.getResources().getString(R.string.date_util_unit_years)+" "+ctx.getResources().getString(R.string.date_util_suffix);
        }

    }

    /**
     * Current device time; minutesAgo and format each read it separately.
     */
    public static Date now() {
        return Calendar.getInstance().getTime();
    }

}
