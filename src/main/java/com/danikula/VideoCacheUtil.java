/*
 * Builds the on-disk path where a cached copy of a video URL would live: the individual cache
 * directory plus an MD5-derived file name. Existence is checked only for the log; the path is
 * returned either way.
 */
package com.danikula;

import android.content.Context;
import android.util.Log;

import com.danikula.videocache.file.Md5FileNameGenerator;

import java.io.File;

public class VideoCacheUtil {

    public static String getVideoCachedPath(Context ctx, String videoUrl) {
        Md5FileNameGenerator generator = new Md5FileNameGenerator();
        File fileCacheDir = StorageUtils.getIndividualCacheDirectory(ctx);
        String videoCachePath = fileCacheDir.getAbsolutePath() + "/" + generator.generate(videoUrl);

        File file = new File(videoCachePath);
        boolean cached = file.exists();
        Log.d("zepptestkt", videoUrl + " = url, VideoCacheUtil, filePath = " + videoCachePath + ", exist cached video = " + cached);

        return videoCachePath;
    }
}
