// Stands in for LeanCloud's file storage (com.avos.avoscloud.AVFile): saves copy the bytes into the app's files dir and give a URL of AVFileServer, which serves them.
package com.avos.avoscloud;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AVFile {
    private String mName;
    private String mUrl;
    private String mObjectId;
    private String mLocalPath;
    private Map<String, Object> mMetaData = new HashMap<>();

    public AVFile(String name, String url, Map<String, Object> metaData) {
        mName = name;
        mUrl = url;
        if (metaData != null) {
            mMetaData.putAll(metaData);
        }
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        File f = new File(absoluteLocalPath);
        if (!f.isFile()) {
            throw new FileNotFoundException(absoluteLocalPath);
        }
        AVFile file = new AVFile(name, null, null);
        file.mLocalPath = absoluteLocalPath;
        file.mMetaData.put("size", f.length());
        return file;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public Map<String, Object> getMetaData() {
        return mMetaData;
    }

    public String getLocalPath() {
        return mLocalPath;
    }

    /**
     * Copies the local file into the store on a worker thread; progress and the result come on the main looper.
     */
    public void saveInBackground(final SaveCallback saveCallback, final ProgressCallback progressCallback) {
        if (mUrl != null) {
            AVOSCloud.runOnMain(new Runnable() {
                @Override
                public void run() {
                    saveCallback.done(null);
                }
            });
            return;
        }
        // The SDK uploads the file to LeanCloud's storage; here it is copied into the local store
        // on its own thread, and an IOException comes back as code 101.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AVException error = null;
                try {
                    save(progressCallback);
                } catch (IOException e) {
                    error = new AVException(AVException.OBJECT_NOT_FOUND, e.getMessage());
                }
                final AVException result = error;
                AVOSCloud.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (saveCallback != null) {
                            saveCallback.done(result);
                        }
                    }
                });
            }
        }, "AVFile-save").start();
    }

    private void save(final ProgressCallback progressCallback) throws IOException {
        if (AVOSCloud.applicationContext == null) {
            throw new IOException("AVOSCloud.initialize was not called");
        }
        File src = new File(mLocalPath);
        String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        File dir = new File(AVFileServer.getStoreDir(), objectId);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File dest = new File(dir, mName != null && !mName.isEmpty() ? new File(mName).getName() : src.getName());
        long total = Math.max(1, src.length());
        long copied = 0;
        int lastPercent = -1;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                copied += n;
                // Progress comes per 64 KiB read and only when the whole percent changes: 100000
                // bytes give 65, then 100; an empty file gives no progress at all.
                final int percent = (int) (copied * 100 / total);
                if (percent != lastPercent && progressCallback != null) {
                    lastPercent = percent;
                    AVOSCloud.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            progressCallback.done(percent);
                        }
                    });
                }
            }
        }
        mMetaData.put("size", dest.length());
        mObjectId = objectId;
        // The URL points at the loopback AVFileServer started in this process, not at a LeanCloud
        // host.
        mUrl = AVFileServer.getBaseUrl() + "/" + objectId + "/" + Uri.encode(dest.getName());
    }
}
