// Stand-in for the QQ open SDK's entry point (com.tencent.tauth.Tencent), which is not served: QQ itself is not rebuilt.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Hands a share to the QQ app as an ACTION_SEND intent carrying the share bundle; the listener
 * hears onComplete once QQ has taken it, or onError when QQ is not installed.
 */
public class Tencent {
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final String mAppId;

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onError(new UiError(-6, "QQ is not installed", null));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, params.getString("targetUrl"));
        intent.putExtra("appId", mAppId);
        intent.putExtras(params);
        activity.startActivity(intent);
        // Reported right after QQ is launched, not when QQ sends its result back as in the QQ SDK.
        listener.onComplete(params);
    }
}
