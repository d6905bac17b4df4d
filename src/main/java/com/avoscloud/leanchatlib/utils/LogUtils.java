/*
 * Writes an exception's full stack trace through the app's LogUtil at debug level under this
 * class's tag; a null exception is ignored.
 */
package com.avoscloud.leanchatlib.utils;

import android.util.Log;

import com.ixroria.util.LogUtil;

/**
 * Logging helpers of the chat library.
 */
public class LogUtils {
  private static String TAG = LogUtils.class.getSimpleName();

  public static void logException(Exception e) {
    if (e != null) {
      LogUtil.d(TAG, Log.getStackTraceString(e));
    }
  }
}
