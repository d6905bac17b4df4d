/*
 * Downloads an update APK on the IntentService worker thread, resuming from whatever bytes of the
 * cached file already exist. It then compares the file's MD5 with the expected one before asking
 * UpdateHelper to install it or to show a notification. onHandleIntent reads the UpdateInfo extra
 * and calls downloadFile, and every outcome is passed as a numbered message to handler, which
 * drives the UpdateHelper singleton and toasts. The static flags isCancelDownLoad and
 * isShowNotification are shared with other code: the download loop checks the cancel flag before
 * each read, and onDestroy resets both.
 */
package com.ixbetia.updatehelper;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.ixbetia.updatehelper.pojo.UpdateInfo;
import com.ixbetia.updatehelper.utils.AppUtils;
import com.ixbetia.updatehelper.utils.FileUtil;
import com.ixbetia.updatehelper.utils.LogUtil;
import com.ixroria.util.Md5Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.security.NoSuchAlgorithmException;

public class DownLoadService extends IntentService {
    private final String TAG = "DownLoadService";

    /**
     * Read on each progress message; when false, progress is still recorded in UpdateHelper but no
     * notification is drawn. Reset to true when the task is removed or the service is destroyed.
     */
    public static boolean isShowNotification = true;
    /**
     * Polled before every buffer read in downloadFile; setting it true stops the loop and makes
     * downloadFile return false, leaving the partial file on disk to be resumed later.
     */
    public static boolean isCancelDownLoad = false;

    /**
     * Whole percentages from 0 to 100, computed by truncation; lastProgress holds the last value
     * posted, so each percent is sent only once.
     */
    private int totalProgress = 0;
    private int lastProgress = 0;

    public DownLoadService() {
        super("notification");
    }

    public DownLoadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without an UpdateInfo extra are ignored.
        UpdateInfo updateInfo = (UpdateInfo) intent.getSerializableExtra("updateInfo");
        if (updateInfo != null) {
            LogUtil.LOG(TAG, "version code = " + updateInfo.getVersion_code());
            boolean result = downloadFile(updateInfo);
            if (result) {
                totalProgress = 0;
                lastProgress = 0;

                if (updateInfo != null) {
                    try {
                        File apkFile = new File(FileUtil.getCacheDirectory(this), FileUtil.getApkName(updateInfo.getPackage_name(), updateInfo.getVersion_name()));
                        // The file path is rebuilt from the same cache directory and name that
                        // downloadFile used; on a mismatch the file is deleted, so the next
                        // attempt starts from byte 0 instead of resuming onto bad data.
                        if (!updateInfo.getMd5().equals(Md5Util.getMD5(apkFile))) {
                            apkFile.delete();
                            handler.obtainMessage(4).sendToTarget();
                            return;
                        }
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                        handler.obtainMessage(4).sendToTarget();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.obtainMessage(4).sendToTarget();
                        return;
                    }
                }
                // Only reached when the MD5 matched.
                handler.obtainMessage(2).sendToTarget();
            } else {
                // A false result means either a cancel or an I/O error that has already been
                // reported as message 6.
                LogUtil.LOG(TAG, getString(R.string.download_failed) + " isCancelDownLoad " + isCancelDownLoad);
            }
        }
    }

    /**
     * Created in the field initializer, so it binds to the main thread's looper, since services
     * are constructed there. Messages sent from the worker thread in onHandleIntent are therefore
     * handled on the main thread, where UI calls and toasts are allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // download progress changed
                case 1:
                    LogUtil.LOG(TAG, "handler totalProgress : " + msg.arg1 + " ,isShowNotification : " + isShowNotification);
                    UpdateHelper.getInstance().setTotalProgress(msg.arg1);
                    if (isShowNotification) {
                        UpdateHelper.getInstance().showDownloadNotificationUI((UpdateInfo) msg.obj, msg.arg1);
                    }
                    break;
                // download finished and verified
                case 2:
                    // In the foreground the install starts right away; otherwise a completion
                    // notification is shown instead.
                    if (AppUtils.isForeground(DownLoadService.this)) {
                        UpdateHelper.getInstance().installApk();
                    } else {
                        UpdateHelper.getInstance().showDownLoadCompleteNotificationUI();
                    }
                    break;
                // network error
                case 6:
                    UpdateHelper.getInstance().networkInterrupt();
                    break;
                // MD5 check failed
                case 4:
                    Toast.makeText(DownLoadService.this, R.string.download_file_check_fail, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Restores notification display, so a task removed while notifications were hidden doesn't
        // leave them off for the next download.
        isShowNotification = true;
        UpdateHelper.getInstance().onDestory();
    }

    private boolean downloadFile(UpdateInfo updateInfo) {
        int BUFFER_SIZE = 1024;
        byte buf[] = new byte[BUFFER_SIZE];
        int downloadSize = 0;
        RandomAccessFile fos = null;
        BufferedInputStream bis = null;

        try {
            URL url = new URL(updateInfo.getApk_url());
            // This first connection only supplies the total length; the second one carries the
            // Range header.
            URLConnection lengthConnection = url.openConnection();
            int contentLength = lengthConnection.getContentLength();

            URL rangeUrl = new URL(updateInfo.getApk_url());
            URLConnection rangeConnection = rangeUrl.openConnection();
            rangeConnection.setAllowUserInteraction(true);

            File cacheDirectory = FileUtil.getCacheDirectory(this);
            File apkFile = new File(cacheDirectory, FileUtil.getApkName(updateInfo.getPackage_name(), updateInfo.getVersion_name()));

            // Bytes already in the cached file are the resume point. Example: 500000 of 2000000
            // bytes gives totalProgress (int)(0.25*100) = 25 and a request for
            // bytes=500000-2000000.
            long curPosition = apkFile.length();
            if (curPosition != 0) {
                downloadSize = (int) curPosition;
                totalProgress = (int) ((float) curPosition / contentLength * 100);
                // Because of truncation this is 100 only once the file holds at least
                // contentLength bytes, so a complete file skips the network read and goes straight
                // to the MD5 check.
                if (totalProgress == 100) {
                    return true;
                }
            }
            LogUtil.LOG(TAG, "curPosition : " + curPosition + " ,contentLength " + contentLength);
            // resume from the already downloaded part
            rangeConnection.setRequestProperty("Range", "bytes=" + curPosition + "-" + contentLength);
            fos = new RandomAccessFile(apkFile, "rw");
            // Seeking to the current end appends the ranged bytes after those already on disk.
            fos.seek(apkFile.length());
            bis = new BufferedInputStream(rangeConnection.getInputStream());

            while (curPosition < contentLength) {
                if (isCancelDownLoad) {
                    lastProgress = 0;
                    break;
                }
                int len = bis.read(buf, 0, BUFFER_SIZE);
                // If the stream ends before contentLength, the loop stops; the result still counts
                // as success unless the download was cancelled, and the MD5 check then decides.
                if (len == -1) {
                    LogUtil.LOG(TAG, "len = " + len + " ,totalProgress = " + totalProgress);
                    break;
                }
                fos.write(buf, 0, len);
                curPosition += len;
                if (curPosition > contentLength) {
                    downloadSize += len - (curPosition - contentLength) + 1;
                } else {
                    downloadSize += len;
                }

                totalProgress = (int) ((float) downloadSize / contentLength * 100);
                // 避免重复处理相同的进度值
                if (lastProgress != totalProgress) {
                    LogUtil.LOG(TAG, "totalProgress : " + totalProgress + " ,lastProgress : " + lastProgress);
                    handler.obtainMessage(1, totalProgress, -1, updateInfo).sendToTarget();
                    lastProgress = totalProgress;
                }
            }

            return !isCancelDownLoad;
        } catch (IOException e) {
            LogUtil.LOG(TAG + " Error:", e.getMessage());
            // Message 6 tells UpdateHelper the network was interrupted; the partial file is kept
            // so a later run can resume.
            handler.obtainMessage(6).sendToTarget();
            return false;
        } finally {
            // Runs on every exit path, including the early return that happens before either
            // stream was opened.
            FileUtil.closeStream(bis);
            FileUtil.closeStream(fos);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the shared flags so that a cancel doesn't carry over to the next start of the
        // service.
        isCancelDownLoad = false;
        isShowNotification = true;
    }
}
