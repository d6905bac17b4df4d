/*
 * Manages the app's on-disk files. It builds and creates the video, resource and audio folders
 * under internal storage, external cache and the public Movies folder. It copies bundled assets
 * into internal storage and keeps them in step with an MD5 list. It also lists recorded .mp4 clips
 * for the React Native bridge: getLocalVideoUrls sorts them newest first by the time parsed from
 * each file name, and createLocalVideoInstance turns each one into a map, making or reusing a PNG
 * thumbnail beside the clip. Paths are built from App.ctx, so it must be set before any call here.
 */
package com.ixroria.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ixroria.App;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileUtil {

    private static String TAG = FileUtil.class.getSimpleName();

    /**
     * Cached absolute folder paths. Each is filled on the first call of its getter and reused
     * afterwards; null means not yet built.
     */
    private static String VIDEO_INTERNAL_DIR = null;
    private static String VIDEO_EXTERNAL_DIR = null;

    private static String VIDEO_COLLECTION_DIR = null;


    /**
     * 拷贝文件
     */
    public static boolean copyFile(String filename, String newFilename) {
        // If the target already exists, nothing is copied and the method still returns true. An
        // existing file is never overwritten. The source is opened first, so a missing source
        // leaves no target behind, and a copy that fails part way is deleted.
        File newfile = new File(newFilename);
        try {
            if (!newfile.exists()) {
                newfile.getParentFile().mkdirs();
                try (FileInputStream fis = new FileInputStream(new File(filename));         //源
                     FileOutputStream fos = new FileOutputStream(newfile)) {      //目标
                    byte[] buffer = new byte[1024 * 10];
                    int byteCount = 0;
                    while ((byteCount = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                }
            }

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            newfile.delete();
            return false;
        }
    }

    /**
     * Root folder in internal storage for resources copied from assets; the audio folders and the
     * watermark path below sit beneath it. The folder is not created here.
     */
    public static String getIxroRiaResourcesPath() {
        return App.ctx.getFilesDir() + "/ixroria_resources/";
    }

    public static String getVideoInternalDir() {

        // The path is built and the folder created only on the first call; later calls return the
        // cached path without checking that the folder still exists.
        if (VIDEO_INTERNAL_DIR == null) {
            VIDEO_INTERNAL_DIR = App.ctx.getCacheDir().getAbsolutePath() + "/video/";
            File file = new File(VIDEO_INTERNAL_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return VIDEO_INTERNAL_DIR;
    }

    public static String getVideoExternalDir() {

        if (VIDEO_EXTERNAL_DIR == null) {
            // The unqualified Environment is com.ixroria.util.Environment, not
            // android.os.Environment. The app name becomes a subfolder of the public Movies
            // directory.
            VIDEO_EXTERNAL_DIR = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MOVIES) + "/" + Environment.getAppName(App.ctx) + "/";
            File file = new File(VIDEO_EXTERNAL_DIR);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        return VIDEO_EXTERNAL_DIR;
    }

    public static String getVideoLocalDir() {

        // Not cached, because the result depends on the signed-in chat user. Each user gets a
        // subfolder named by its id, and with no id the shared video_local root is used. The
        // folder is created on any call where it is missing.
        String clientId = ChatManagerWrapper.getInstance().getUserId();
        String videoLocalPath = "";

        if (!TextUtils.isEmpty(clientId)) {
            videoLocalPath = App.ctx.getFilesDir() + File.separator + "video_local/" + clientId + File.separator;
        } else {
            videoLocalPath = App.ctx.getFilesDir() + File.separator + "video_local/";
        }

        File dir = new File(videoLocalPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return videoLocalPath;
    }

    public static String getVideoCollectionDir() {

        if (VIDEO_COLLECTION_DIR == null) {
            VIDEO_COLLECTION_DIR = App.ctx.getExternalCacheDir().getAbsolutePath() + "/video_collection/";
        }
        // clearCacheDir deletes this folder, so it is made again whenever it is missing.
        File file = new File(VIDEO_COLLECTION_DIR);
        if (!file.exists()) {
            file.mkdirs();
        }

        return VIDEO_COLLECTION_DIR;
    }


    public static String getFileNameFromUrl(String url) {

        // Returns the text after the last slash, e.g. "a/b/c.mp4" gives "c.mp4". split drops
        // trailing empty parts, so "a/b/" gives "b".
        String[] splits = url.split("/");

        return splits[splits.length - 1];

    }


    public static boolean copyAssetFile(String assetFilePath, String desPath) {
        // Copies only when the destination is missing; an existing file is kept as it is and true
        // is returned.
        return copyAssetFile(assetFilePath, desPath, false);
    }

    /**
     * 拷贝assets文件
     *
     * @param assetFilePath eg. ixroria/common/logo_end.img
     * @param desPath       eg. /data/data/package_name/files/ixroria/common/logo_end.img
     */
    public static boolean copyAssetFile(String assetFilePath, String desPath, boolean force) {

        LogUtil.d(TAG, assetFilePath + " === assetFilePath ,,,, desPath ==== " + desPath);

        boolean ret = false;
        OutputStream fos = null;
        InputStream is = null;
        BufferedOutputStream bos = null;

        if (assetFilePath == null || desPath == null) {
            return false;
        }

        // Without force, an existing destination counts as success and is not compared with the
        // asset.
        if (force == false && new File(desPath).exists()) {
            return true;
        }

        new File(desPath).getParentFile().mkdirs();
        try {
            // The asset is written to a sibling ".copy" file and then renamed onto desPath, so a
            // partly written asset never appears under desPath. The return value is the rename
            // result.
            String destFile = desPath + ".copy";
            is = App.ctx.getAssets().open(assetFilePath);
            fos = new FileOutputStream(destFile);

            bos = new BufferedOutputStream(fos);
            byte[] buffer = new byte[1024];

            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            // Flushed before the rename so every buffered byte is in the .copy file when it takes
            // the final name.
            bos.flush();

            ret = renameFile(destFile, desPath);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeStream(bos);
            closeStream(fos);
            closeStream(is);
        }

        return ret;
    }

    public static boolean renameFile(String oldName, String newName) {
        File fileOld = new File(oldName);
        File fileNew = new File(newName);
        // False when the source is missing or the move cannot be done.
        return fileOld.renameTo(fileNew);
    }

    public static void closeStream(Closeable stream) {
        // Null is ignored and a failed close is only printed, so this can be called on any stream
        // from a finally block.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean deleteFile(String filePath) {

        // True only when a regular file existed and was removed. Empty paths, missing paths and
        // directories give false, and exceptions are swallowed.
        boolean ret = false;

        try {
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.exists() && file.isFile()) {
                    ret = file.delete();
                }
            }
        } catch (Exception e) {
        }

        return ret;
    }

    public static void deleteFilesOnNewVersionInstalled() {
    }


    /**
     * 比较文件，不一样的拷贝，多余的文件删除
     */
    public static void incrementCopyAssets(Map<String, String> assetJson, String desPath) {

        // Keys are asset-relative paths and values are their expected MD5 strings. Local files map
        // to parent(desPath) + key, for example desPath ".../files/ixroria" gives base ".../files/"
        // and key "ixroria/common/logo_end.img".
        if (assetJson == null || TextUtils.isEmpty(desPath)) {
            return;
        }

        // Step one: any local file under desPath whose asset-relative name is not a key is
        // deleted.
        List<String> localFileList = new ArrayList<>();
        getAllSubFileName(desPath, localFileList);

        String basePath = new File(desPath).getParent();
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }

        for (String fileName : localFileList) {
            String assetFileName = fileName.replaceFirst(basePath, "");
            if (assetJson.containsKey(assetFileName) == false) {
                deleteFile(fileName);

                LogUtil.d(TAG, "delete old resources, " + fileName);
            }
        }

        // Step two: files already present are copied again with force only when their MD5 differs
        // from the listed value; missing files are copied fresh. An MD5 failure is printed and
        // that file is skipped.
        Set<String> assetPaths = assetJson.keySet();
        for (String path : assetPaths) {
            if (localFileList.contains(basePath + path)) {
                String assertFileMd5 = assetJson.get(path);
                try {
                    String localFileMd5 = Md5Util.getMD5(new File(basePath + path));

                    if (assertFileMd5.equalsIgnoreCase(localFileMd5)) {
                        LogUtil.d(TAG, "no need copy, same md5,  " + basePath + path);
                    } else {
                        boolean result = copyAssetFile(path, basePath + path, true);
                        LogUtil.d(TAG, localFileMd5 + " === " + assertFileMd5);
                        LogUtil.d(TAG, result + ", copy new resources (md5), " + basePath + path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                copyAssetFile(path, basePath + path);
                LogUtil.d(TAG, "copy new resources , " + basePath + path);
            }
        }

    }


    public static void getAllSubFileName(String path, List<String> fileNameList) {

        // Appends the absolute paths of all non-hidden regular files under path, going depth-first
        // into subfolders. Hidden folders are skipped with all their contents. The list is not
        // cleared first, and a missing path adds nothing.
        if (TextUtils.isEmpty(path) || fileNameList == null) {
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        File[] subFiles = file.listFiles();
        for (File subFile : subFiles) {

            if (subFile.isHidden()) {
                continue;
            }

            if (subFile.isDirectory()) {
                getAllSubFileName(subFile.getAbsolutePath(), fileNameList);
            } else {
                fileNameList.add(subFile.getAbsolutePath());
            }
        }

    }

    public static String getAudioFilePathForVideoCollection(int sportType) {

        // 8 picks a random clip from the soccer folder, 9 from the basketball folder, and any
        // other value from the other folder. The result is null when that folder is missing or has
        // no files.
        String audioPath = "";
        if (sportType == 8) {
            // 足球
            audioPath = getSoccerAudioFilePathForVideoCollection();
        } else if (sportType == 9) {
            // 篮球
            audioPath = getBasketabllAudioFilePathForVideoCollection();
        } else {
            // 其他运动
            audioPath = getOtherAudioFilePathForVideoCollection();
        }

        LogUtil.d(TAG, sportType + " = sportType, audio file path = " + audioPath);

        return audioPath;

    }

    public static String getRandomFilePath(String strFileDir) {

        // Returns null for an empty path, a missing folder or one with no regular files; otherwise
        // it returns one file chosen by the clock.
        if (TextUtils.isEmpty(strFileDir)) {
            return null;
        }

        File fileDir = new File(strFileDir);

        if (!fileDir.exists()) {
            return null;
        }


        File[] files = fileDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        });

        if (files == null || files.length == 0) {
            return null;
        }

        // The clock modulo the file count picks the index, e.g. 3 files at a time of 1001 ms gives
        // 1001 % 3 = 2, the third entry. The order is that of listFiles, which is not sorted.
        int ra = (int) (System.currentTimeMillis() % files.length);

        String path = files[ra].getAbsolutePath();

        return path;

    }

    public static String getSoccerAudioFilePathForVideoCollection() {

        String strFileDir = App.ctx.getFilesDir() + "/ixroria_resources/audios/soccer/";

        return getRandomFilePath(strFileDir);
    }

    public static String getBasketabllAudioFilePathForVideoCollection() {

        String strFileDir = App.ctx.getFilesDir() + "/ixroria_resources/audios/basketball/";

        return getRandomFilePath(strFileDir);
    }


    public static String getOtherAudioFilePathForVideoCollection() {

        String strFileDir = App.ctx.getFilesDir() + "/ixroria_resources/audios/other/";

        return getRandomFilePath(strFileDir);

    }

    public static String getWaterMarkImageFilePath() {

        // Only builds the path; it does not check that the watermark file has been copied.
        String strFilePath = App.ctx.getFilesDir() + "/ixroria_resources/ixroria/common/logo_end.img";

        return strFilePath;
    }

    public static long getFileLength(String filePath) {

        // Gives 0 for an empty path, a missing file or a directory.
        long length = 0;

        try {
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                if (file.isFile() && file.exists()) {
                    length = file.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return length;
    }

    public static boolean existFile(String path) {

        if (TextUtils.isEmpty(path)) {
            return false;
        }

        File file = new File(path);

        return file.exists();
    }

    public static boolean createVideoThumbnail(String strFilePath, String strSaveToFilePath) {

        // Grabs a full-screen frame from the video and saves it as PNG. The result is false when
        // no frame can be made or the save fails.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(strFilePath,
                MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
        if (bitmap != null) {
            return saveBitmap2File(bitmap, strSaveToFilePath);
        }

        return false;

    }

    public static boolean saveBitmap2File(Bitmap b, String strSaveToFilePath) {
        FileOutputStream fos = null;
        File file = null;

        // An existing target is treated as already saved and left untouched. Otherwise success is
        // judged by the written file being non-empty, not by compress's own return value.
        try {
            file = new File(strSaveToFilePath);
            if (file.exists()) {
                return true;
            }
            file.getParentFile().mkdirs();
            fos = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStream(fos);
        }

        if(null != file && file.length() > 0){
            return true;
        }

        return false;
    }

    /**
     * // 获取本地视频
     */
    public static WritableMap getLocalVideos() {

        // Groups clips that sit next to each other in the newest-first list and share the part of
        // the file name before the first "-". For a-1.mp4, a-2.mp4 and b.mp4 the result is [[a-1,
        // a-2], [b]], and a name seen again after another group starts a new group. The count
        // covers every non-empty path; a folder that cannot be listed gives an empty array and a
        // count of 0.
        int totalCount = 0;

        List<String> localVideosPath = getLocalVideoUrls();
        WritableMap responseWritableMap = Arguments.createMap();

        if (localVideosPath == null) {
            responseWritableMap.putArray("localHighlights", Arguments.createArray());
            responseWritableMap.putInt("localHighlightsCount", totalCount);
        } else {

            WritableArray videos = Arguments.createArray();

            WritableArray groupVideos = null;

            String groupName = "";

            for (int index = 0; index < localVideosPath.size(); index++) {

                String path = localVideosPath.get(index);

                if (!TextUtils.isEmpty(path)) {

                    String pathTmp = path.substring(0, path.lastIndexOf("."));
                    String nameTmp = pathTmp.substring(pathTmp.lastIndexOf("/") + 1).split("-")[0];

                    ++totalCount;

                    if (groupName.equals(nameTmp) == false) {

                        // A finished group is pushed only when a new name appears; the last group
                        // is pushed after the loop.
                        if (groupVideos != null) {
                            videos.pushArray(groupVideos);
                        }

                        groupVideos = Arguments.createArray();
                        groupName = nameTmp;

                    }

                    // ids start at 1 because createLocalVideoInstance adds one to the list index.
                    WritableMap video = createLocalVideoInstance(index, path);


                    groupVideos.pushMap(video);

                }

            }

            if (groupVideos != null) {
                videos.pushArray(groupVideos);
            }

            responseWritableMap.putArray("localHighlights", videos);
            responseWritableMap.putInt("localHighlightsCount", totalCount);

        }

        return responseWritableMap;

    }

    // 获取最近的视频
    public static WritableMap getLastTwoLocalVideos() {

        // Counts every clip but returns maps for only the first two, which are the newest. index +
        // 1 is passed and createLocalVideoInstance adds one more, so their ids are 2 and 3.
        int totalCount = 0;

        List<String> localVideosPath = getLocalVideoUrls();

        WritableMap responseWritableMap = Arguments.createMap();

        if (localVideosPath == null) {

            responseWritableMap.putArray("localHighlights", Arguments.createArray());
            responseWritableMap.putInt("localHighlightsCount", totalCount);

        } else {

            WritableArray videos = Arguments.createArray();

            for (int index = 0; index < localVideosPath.size(); index++) {

                ++totalCount;

                if (index < 2) {
                    WritableMap video = createLocalVideoInstance(index + 1, localVideosPath.get(index));
                    videos.pushMap(video);
                }
            }

            responseWritableMap.putArray("localHighlights", videos);
            responseWritableMap.putInt("localHighlightsCount", totalCount);
        }

        return responseWritableMap;

    }


    public static List<String> getLocalVideoUrls() {

        // Returns null when the user's video folder cannot be listed; otherwise it returns the
        // paths of its .mp4 files, with the suffix matched case-sensitively.
        File localFile = new File(getVideoLocalDir());

        List<String> localList = new ArrayList<>();

        if (!localFile.exists() || localFile.listFiles() == null) {
            return null;
        }

        // 0. 获取本地视频 path
        for (File videoFile : localFile.listFiles()) {

            String path = videoFile.getPath();
            String suffix = path.substring(path.lastIndexOf("."));

            if (suffix.equals(".mp4")) {
                localList.add(path);
            }

        }

        if (localList == null) {
            return null;
        }

        // 1. 按创建时间倒序排序
        Collections.sort(localList, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {

                LogUtil.d(TAG, "getUrlCreateTime(lhs) " + getUrlCreateTime(lhs)
                        + " , getUrlCreateTime(rhs) "
                        + getUrlCreateTime(rhs)
                        + " , lhs " + lhs
                        + " , rhs " + rhs);

                // Sorts newest first. Names whose time cannot be parsed count as 0 and go last;
                // equal times compare as equal. Each comparison parses both names again and writes
                // a log line.
                return Long.compare(getUrlCreateTime(rhs), getUrlCreateTime(lhs));
            }

        });

        return localList;

    }


    private static WritableMap createLocalVideoInstance(int index, String path) {

        // Builds one bridge map. id is index + 1, and thumbUrl is a file URI of the PNG stored
        // beside the clip as path + ".png", or an empty string when none could be made. createdAt
        // is the millisecond time parsed from the file name, or 0.
        WritableMap video = Arguments.createMap();

        video.putInt("id", index + 1);
        video.putString("videoUrl", path);

        File thumbUrlFile = new File(path + ".png");

        if (!thumbUrlFile.exists()) { // 用于缓存封面，继续使用
            boolean result = createVideoThumbnail(path, path + ".png");
            if (result) {
                thumbUrlFile = new File(path + ".png");
            }
        }

        String thumb = "";
        if (thumbUrlFile.exists() && thumbUrlFile.isFile()) { // 本地封面
            thumb = thumbUrlFile.toURI().toString();
        }

        video.putString("thumbUrl", thumb);

        // 获取创建时间
        video.putDouble("createdAt", getUrlCreateTime(path));

        return video;

    }

    private static long getUrlCreateTime(String url) {

        // Parses the file's base name, without folder or extension, with TimeUtil.FORMAT_1. Any
        // failure is printed and gives 0.
        long time = 0;

        try {
            String name = url.substring(0, url.lastIndexOf("."));
            name = name.substring(name.lastIndexOf("/") + 1);
            SimpleDateFormat sdf = new SimpleDateFormat(TimeUtil.FORMAT_1);
            Date date = sdf.parse(name);
            time = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    public static boolean isEnoughSpace(long size) {

        // Compares size in bytes with the free space the app can use on the volume that holds the
        // user's video folder. For example, 1000 available blocks of 4096 bytes allow up to
        // 4,096,000 bytes, and a size equal to that still passes.
        String sdPath = getVideoLocalDir();

        StatFs stat = new StatFs(sdPath);

        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();

        if (size > (availableBlocks * blockSize)) {
            return false;
        }

        return true;
    }

    public static long getDirSize(File dir) {

        // Sums the lengths of all regular files under dir, recursing into subfolders; a null dir
        // gives 0.
        long size = 0;

        if(dir == null){
            return 0;
        }

        for (File file : dir.listFiles()) {
            if (file != null && file.isDirectory()) {
                size += getDirSize(file);
            } else if (file != null && file.isFile()) {
                size += file.length();
            }
        }

        return size;
    }


    public static boolean clearDir(File f) {

        // Deletes everything inside a folder but keeps the folder itself. Children are deleted
        // before their parent because a folder must be empty to be deleted. A plain file passed in
        // is deleted. Delete failures are ignored and true is always returned.
        if (f.isDirectory()) {
            for (File child : f.listFiles()) {
                clearDir(child);
                child.delete();
            }
        } else {
            f.delete();
        }

        return true;
    }

}
