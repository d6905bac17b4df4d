/*
 * Writes debug log lines, prefixing a fixed string to each tag.
 */
package com.ixbetia.updatehelper.utils;

import android.util.Log;

public class LogUtil {


    public static void LOG(String TAG, String LOG) {
        Log.d("zepptest" + TAG, LOG);
    }
}
