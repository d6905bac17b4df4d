/*
 * Static lookups of app and device facts: the version code and channel come through other helpers,
 * the version name from PackageManager, and the rest from the default time zone ID and the screen
 * size.
 */
package com.ixbetia.updatehelper.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.ixbetia.multichannel.ChannelUtil;
import com.ixroria.util.Environment;

import java.util.TimeZone;

public class DeviceInfoUtil {

    public static int getAppVersionCode(Context context) {
        return Environment.getAppVersionCode(context);
    }

    public static String getAppVersionName(Context context) {
        try {
            // Returns an empty string instead of throwing when the package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getDeviceTImeZoneId() {
        return TimeZone.getDefault().getID();
    }

    public static int getDeviceWidth(Context context) {
        // Reads pixels from the resources' display metrics, so width and height swap when the
        // orientation turns.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getDeviceHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static String getChannelName(Context context) {
        return ChannelUtil.getChannel(context);
    }
}
