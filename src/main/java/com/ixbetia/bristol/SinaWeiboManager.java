/*
 * Builds a send intent aimed only at the Weibo package and starts it. The text is the non-empty
 * title, description and webpage, joined by single spaces in that order. An existing file turns
 * the intent into an image share; otherwise it is plain text. Weibo's installation is checked
 * before starting, and a missing activity is also caught; both cases return false.
 */
package com.ixbetia.bristol;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.ixroria.util.AppUtils;

import java.io.File;
import java.util.Map;

/**
 * Shares to the Sina Weibo app: the text (title, description, link) and, when given, the local
 * image file are handed to Weibo's share screen.
 */
public class SinaWeiboManager {

    private static String TAG = SinaWeiboManager.class.getSimpleName();
    public static final String WEIBO_PACKAGE = "com.sina.weibo";

    /**
     * @return whether Weibo took the share; false when it is not installed.
     */
    public static boolean shareTo(Context activity, Map<String, String> datas) {
        StringBuilder text = new StringBuilder();
        for (String key : new String[]{"title", "description", "webpage"}) {
            if (!TextUtils.isEmpty(datas.get(key))) {
                // The separator is added only once the buffer holds something. For example, title
                // "A", an empty description and webpage "w" give "A w".
                text.append(text.length() > 0 ? " " : "").append(datas.get(key));
            }
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WEIBO_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        String file = datas.get("file");
        if (file != null && new File(file).exists()) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
        } else {
            intent.setType("text/plain");
        }
        if (!(activity instanceof Activity)) {
            // Starting an activity from a non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (!AppUtils.existPackage(activity, WEIBO_PACKAGE)) {
            Log.d(TAG, "Weibo is not installed");
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "Weibo is not installed");
            return false;
        }
    }
}
