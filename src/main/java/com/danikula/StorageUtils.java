/*
 * Resolves the video cache folder: the external cache dir when storage is mounted and that dir is
 * available, otherwise the internal cache dir, with "video-cache" appended. The folder itself is
 * not created here.
 */
package com.danikula;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the video cache keeps its files: the app's external cache dir when external storage is
 * mounted, else its internal cache dir, with the "video-cache" folder that
 * HttpProxyCacheServer.Builder uses by default.
 */
public class StorageUtils {

    private static final String INDIVIDUAL_DIR_NAME = "video-cache";

    public static File getIndividualCacheDirectory(Context context) {
        return new File(getCacheDirectory(context), INDIVIDUAL_DIR_NAME);
    }

    private static File getCacheDirectory(Context context) {
        File dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        // getExternalCacheDir can still return null while storage reports mounted, hence the
        // second check.
        return dir != null ? dir : context.getCacheDir();
    }
}
