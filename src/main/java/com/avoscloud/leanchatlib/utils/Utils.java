/*
 * Formats message timestamps relative to now and reads the screen density through the application
 * context.
 */
package com.avoscloud.leanchatlib.utils;

import android.util.DisplayMetrics;

import com.ixroria.App;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
    public static String millisecsToDateString(long millisecs) {
        String thatDay;
        // Times less than 24 hours old (86,400,000 ms), and future times whose difference is
        // negative, show only "HH:mm". A time 25 hours ago shows "MM-dd HH:mm". Both use the
        // default time zone.
        if ((System.currentTimeMillis() - millisecs) < 86400000L) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            thatDay = sdf.format(new Date(millisecs));
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
             thatDay = sdf.format(new Date(millisecs));
        }
        return thatDay;
    }
    public static float getDisplayDensity(){
        DisplayMetrics metric = App.ctx.getResources().getDisplayMetrics();
        return metric.density;
    }
}
