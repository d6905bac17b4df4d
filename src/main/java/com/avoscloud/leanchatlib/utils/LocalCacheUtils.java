/*
 * Fetches a remote file into a local path, starting a fresh thread for each accepted call. A
 * static set of paths in flight, guarded by its own lock, stops a second call for the same path
 * from starting a parallel download. The worker streams into localPath plus ".tmp" and renames
 * that file into place. Whether it succeeds or fails, it always removes its path from the set when
 * done, so a later call can try again.
 */
package com.avoscloud.leanchatlib.utils;

import android.text.TextUtils;

import com.ixroria.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads message files (e.g. audio) to a given local path in the background.
 */
public class LocalCacheUtils {
  private static String TAG = LocalCacheUtils.class.getSimpleName();

  /**
   * Paths being downloaded. add returns false for a path already present, which is how duplicate
   * requests are turned away.
   */
  private static final Set<String> sDownloading = new HashSet<>();

  /**
   * Does nothing when the file is already there or already downloading. The bytes go to a
   * temporary file that is renamed once complete, so a half-written file is never played.
   */
  public static void downloadFileAsync(final String url, final String localPath) {
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(localPath) || new File(localPath).exists()) {
      return;
    }
    synchronized (sDownloading) {
      if (!sDownloading.add(localPath)) {
        return;
      }
    }
    new Thread(new Runnable() {
      @Override
      public void run() {
        File tmp = new File(localPath + ".tmp");
        try {
          HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
          InputStream in = conn.getInputStream();
          OutputStream out = new FileOutputStream(tmp);
          byte[] buf = new byte[8192];
          int n;
          while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
          }
          out.close();
          in.close();
          conn.disconnect();
          tmp.renameTo(new File(localPath));
        } catch (Exception e) {
          LogUtil.d(TAG, "downloadFileAsync failed " + url + " : " + e.getMessage());
          // Drops whatever was partly written before the failure.
          tmp.delete();
        } finally {
          synchronized (sDownloading) {
            sDownloading.remove(localPath);
          }
        }
      }
    }).start();
  }
}
