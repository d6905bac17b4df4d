/*
 * Small file helpers: they choose a download cache folder, name an APK by package and version, and
 * close streams quietly.
 */
package com.ixbetia.updatehelper.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Where the update APK is downloaded: the app's external cache when there is one, else its
     * internal cache.
     */
    public static File getCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir;
    }

    /**
     * One file per package and version, so a partial download of the same version resumes.
     */
    public static String getApkName(String packageName, String version) {
        // For example, package pkg and version 1.2 give pkg_1.2.apk; version strings are used
        // unescaped.
        return packageName + "_" + version + ".apk";
    }

    public static void closeStream(Closeable closeable) {
        // Null is ignored and a close failure is only printed, never rethrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
