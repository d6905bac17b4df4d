/*
 * Builds absolute paths under per-purpose folders of the app's file storage and creates each
 * folder on first use, so callers can write to the returned path at once.
 */
package com.avoscloud.leanchatlib.utils;

import android.content.Context;

import java.io.File;

/**
 * Where the chat keeps its files: camera pictures and downloaded message files, under the app's
 * external files dir (or its internal files dir when there is none).
 */
public class PathUtils {

  /**
   * getExternalFilesDir returns null when external storage is unavailable, and the internal files
   * dir is used then.
   */
  private static File getDir(Context context, String name) {
    File base = context.getExternalFilesDir(null);
    if (base == null) {
      base = context.getFilesDir();
    }
    File dir = new File(base, name);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    return dir;
  }

  /**
   * A new picture path named by the current time, e.g. ".../chat_pictures/1450000000000.jpg".
   */
  public static String getPicturePathByCurrentTime(Context context) {
    return new File(getDir(context, "chat_pictures"), System.currentTimeMillis() + ".jpg").getAbsolutePath();
  }

  /**
   * The cache path of a message's file, named by the message id.
   */
  public static String getChatFilePath(Context context, String msgId) {
    // String.valueOf turns a null id into the file name "null" instead of throwing.
    return new File(getDir(context, "chat_files"), String.valueOf(msgId)).getAbsolutePath();
  }
}
