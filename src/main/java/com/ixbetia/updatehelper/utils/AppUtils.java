/*
 * Process and app-name helpers: one checks whether this app's process is in the foreground, and
 * the other maps known package names to short display names.
 */
package com.ixbetia.updatehelper.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppUtils {


    private static String TAG = AppUtils.class.getSimpleName();

    /**
     * 判断该应用是否浮现在最前端
     */
    public static boolean isForeground(Context context) {
        boolean result = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        // A null or empty process list gives false.
        if (runningAppProcesses != null && runningAppProcesses.size() != 0) {
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo info : runningAppProcesses) {
                if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // Only a process named exactly after the package counts, so a secondary
                    // process with a suffixed name never matches.
                    if (info.processName.equals(packageName)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Four known package names map to display names; any other input, including null, is returned
     * unchanged.
     */
    public static String getAppName(String packageName) {
        if ("com.ixbetia.bristol".equals(packageName)) {
            packageName = "Beikantai";
        } else if ("com.ixbetia.ztennis".equals(packageName)) {
            packageName = "Tennis";
        } else if ("com.ixbetia.zgolf".equals(packageName)) {
            packageName = "Golf";
        } else if ("com.ixbetia.baseball".equals(packageName)) {
            packageName = "Baseball-Softball";
        }
        return packageName;
    }
}
