// Stands in for LeanCloud's push service (com.avos.avoscloud.PushService): keeps the activity that pushes open.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

public class PushService {
    static Class<? extends Activity> sDefaultCallback;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        // Only stored; the SDK opens this activity when a push notification is tapped.
        sDefaultCallback = cls;
    }
}
