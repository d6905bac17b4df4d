/*
 * Reads the app's own package name, display label and version code through the package manager.
 * Only the package name is cached, in a static field after its first successful lookup, and
 * getAppName goes through that cache. Each lookup that fails returns null or -1.
 */
package com.ixroria.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * Desc: application Environment
 */
public class Environment {
    /**
     * Stays null until a lookup succeeds; it is never cleared afterward.
     */
    private static String sPackageName = null;

    public static String getAppName(Context context) {
        String appName = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(context), 0);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Null when NameNotFoundException was thrown and swallowed.
        return appName;
    }

    public static String getPackageName(Context context) {
        String packageName = null;
        // TextUtils.isEmpty treats null and "" alike, so a failed lookup leaves the cache empty
        // and the next call tries again.
        if (!TextUtils.isEmpty(sPackageName)) {
            packageName = sPackageName;
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                sPackageName = packageInfo.packageName;
                packageName = sPackageName;
            } catch (Exception e) {
            }
        }
        return packageName;
    }

    public static int getAppVersionCode(Context context) {
        // -1 is what callers get when the package lookup throws NameNotFoundException.
        int code = -1;
        try {
            code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }
}
