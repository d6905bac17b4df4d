package com.ixroria.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader {
    private String TAG = FileDownloader.class.getSimpleName();

    private DownloadListener mDownloadListener;
    private boolean mIsCanceled = false;
    private HttpURLConnection mConn; // HTTP url connection, maybe NULL

    public interface DownloadListener {
        void onCanceled();
    }

    public FileDownloader(DownloadListener listener) {
        mDownloadListener = listener;
    }

    /**
     * Returns true if the file is already on disk or the copy finishes, and false on empty dir or
     * URL, on a connection that ends short of its length or on any exception. The file is named by
     * Md5Util.getMD5 of the URL, so the same URL always maps to the same path.
     */
    public boolean download(String dir, String urlStr) {
        boolean ret = false;
        // do/while(false) lets each early exit break straight to the single return.
        do {
            if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(urlStr)) {
                break;
            }

            InputStream is = null;
            OutputStream os = null;
            try {
                String md5FileName = Md5Util.getMD5(urlStr);
                String filePath = dir + "/" + md5FileName;
                LogUtil.d(TAG, urlStr + " = url, download file, filePath = " + filePath);
                File file = new File(filePath);
                // Only existence is checked, so any file already at this path counts as downloaded
                // with no network request.
                if (file.exists()) {
                    ret = true;
                    break;
                }

                URL url = new URL(urlStr);
                // Kept in a field so cancel() can disconnect it. A read blocked in the loop below
                // then throws and download returns false.
                mConn = (HttpURLConnection) url.openConnection();
                is = mConn.getInputStream();

                File fileDir = new File(dir);
                fileDir.mkdirs();

                file = new File(filePath);
                file.createNewFile();

                os = new FileOutputStream(file);
                int len = 0;
                long total = 0;
                // 1024 * 10 = 10240 bytes are copied per read.
                byte[] b = new byte[1024 * 10];
                while ((len = is.read(b)) != -1) {
                    os.write(b, 0, len);
                    total += len;
                }
                // A connection closed before the length the server gave, or by cancel(), is a
                // broken download. getContentLength() is there on every API level this app runs on.
                if (mIsCanceled || total < mConn.getContentLength()) {
                    throw new IOException("download ended at " + total + " bytes");
                }
                os.close();
                is.close();
                ret = true;
            } catch (Exception e) {
                ret = false;
                e.printStackTrace();
                FileUtil.closeStream(os);
                FileUtil.closeStream(is);
                if (mConn != null) {
                    mConn.disconnect();
                }
                // A partial file would pass for a finished download next time.
                new File(dir + "/" + Md5Util.getMD5(urlStr)).delete();
            }
        } while (false);

        return ret;
    }

    public void cancel() {
        mIsCanceled = true;
        if (mDownloadListener != null) {
            mDownloadListener.onCanceled();
        }
        if (mConn != null) {
            try {
                mConn.disconnect();
            } catch (Exception e) {

            }
        }
    }

    public void setDownloadListener(DownloadListener listener) {
        mDownloadListener = listener;
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }
}
