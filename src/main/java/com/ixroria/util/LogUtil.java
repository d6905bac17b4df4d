/*
 * Writes debug logs to Logcat, adding one shared prefix to every tag.
 */
package com.ixroria.util;

import android.util.Log;

public class LogUtil {

    public static void d(String tag, String log){
        Log.d("zepptestkt " + tag, log);
    }

}
