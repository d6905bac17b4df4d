// Stands in for LeanCloud's SDK entry point (com.avos.avoscloud.AVOSCloud): keeps the app's settings in-process.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AVOSCloud {
    public static Context applicationContext;
    static String sAppId;
    static String sAppKey;
    static boolean sLastModifyEnabled;
    static boolean sDebugLogEnabled;

    public static void initialize(Context context, String appId, String appKey) {
        applicationContext = context.getApplicationContext();
        sAppId = appId;
        sAppKey = appKey;
    }

    public static void setLastModifyEnabled(boolean enabled) {
        sLastModifyEnabled = enabled;
    }

    /**
     * Only stored here; in the SDK this switch turns on its debug logging.
     */
    public static void setDebugLogEnabled(boolean enabled) {
        sDebugLogEnabled = enabled;
    }

    /**
     * Every callback of this replacement arrives here: later, on the main looper, never inline.
     */
    public static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
