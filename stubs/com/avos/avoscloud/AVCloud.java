// Stands in for LeanCloud's cloud code (com.avos.avoscloud.AVCloud): no cloud functions exist here, so every call fails.
package com.avos.avoscloud;

import java.util.Map;

public class AVCloud {
    public static <T> void callFunctionInBackground(final String name, Map<String, ?> params,
                                                    final FunctionCallback<T> callback) {
        AVOSCloud.runOnMain(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // The SDK would run the named function on the server; here it is always code
                    // 101.
                    callback.done(null, new AVException(AVException.OBJECT_NOT_FOUND, "no cloud function: " + name));
                }
            }
        });
    }
}
