// Stands in for LeanCloud's installation record (com.avos.avoscloud.AVInstallation), kept in-process.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AVInstallation {
    private static AVInstallation sCurrent;
    private final Map<String, Object> mFields = new HashMap<>();
    private final Map<String, Object> mSaved = new HashMap<>();
    private final String mInstallationId = UUID.randomUUID().toString();

    public static synchronized AVInstallation getCurrentInstallation() {
        if (sCurrent == null) {
            sCurrent = new AVInstallation();
        }
        return sCurrent;
    }

    public synchronized void put(String key, Object value) {
        mFields.put(key, value);
    }

    public synchronized String getString(String key) {
        Object value = mFields.get(key);
        return value == null ? null : value.toString();
    }

    public void saveInBackground(final SaveCallback callback) {
        synchronized (this) {
            // Saving only copies the fields into mSaved and always reports success; the SDK sends
            // them to the server, where saving can fail.
            mSaved.clear();
            mSaved.putAll(mFields);
            mSaved.put("installationId", mInstallationId);
        }
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.done(null);
                }
            }
        });
    }
}
