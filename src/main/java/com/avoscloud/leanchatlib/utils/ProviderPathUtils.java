/*
 * Resolves a picked content's Uri to a readable local path in up to three steps. A file Uri is
 * used as it is. A content Uri is first queried for the MediaStore data column, and that path is
 * used only if the file exists. Failing that, the content's stream is copied into a new file in
 * the cache dir. Query and copy failures are logged and fall through to the next step, so the last
 * resort is null.
 */
package com.avoscloud.leanchatlib.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.ixroria.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked content's Uri into a file path the chat can send.
 */
public class ProviderPathUtils {
  private static String TAG = ProviderPathUtils.class.getSimpleName();

  /**
   * A file Uri gives its path. A content Uri gives the provider's data column when it has one,
   * otherwise a copy of its bytes in the cache dir. Null when nothing can be read.
   */
  public static String getPath(Context context, Uri uri) {
    if (uri == null) {
      return null;
    }
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      return uri.getPath();
    }
    if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      Cursor cursor = null;
      try {
        // A provider without the data column may report it missing (index -1) or throw, and both
        // cases fall through to the copy below.
        cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
          if (index >= 0 && !cursor.isNull(index)) {
            String path = cursor.getString(index);
            // A stale or unreadable data path also falls through to copying.
            if (new File(path).exists()) {
              return path;
            }
          }
        }
      } catch (Exception e) {
        LogUtil.d(TAG, "getPath query failed: " + e.getMessage());
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
      try {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
          return null;
        }
        // The copy is named by the current time, so each pick gets its own file.
        File out = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        OutputStream os = new FileOutputStream(out);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
          os.write(buf, 0, n);
        }
        os.close();
        in.close();
        return out.getAbsolutePath();
      } catch (Exception e) {
        LogUtil.d(TAG, "getPath copy failed: " + e.getMessage());
      }
    }
    return null;
  }
}
