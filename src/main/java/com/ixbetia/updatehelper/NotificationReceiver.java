/*
 * Handles taps on the update notifications, which carry a type code and an UpdateInfo extra. Type
 * 1 (update available) runs the update check directly when the app is in the foreground, and
 * otherwise opens the helper's start activity with dialog type 1. Type 2 (download complete) opens
 * an activity with dialog type 3 to offer installation. Missing or other type codes, including the
 * default -1, do nothing.
 */
package com.ixbetia.updatehelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixbetia.updatehelper.ui.UpdateActivity;
import com.ixbetia.updatehelper.utils.AppUtils;
import com.ixbetia.updatehelper.utils.Constants;
import com.ixbetia.updatehelper.utils.LogUtil;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int type = intent.getIntExtra(Constants.PARAM_RECEIVER_TYPE, -1);
        LogUtil.LOG("NotificationReceiver", "notification type : " + type);
        switch (type) {
            // update available notification
            case 1:
                if (AppUtils.isForeground(context)) {
                    UpdateHelper.getInstance().check(true, null);
                } else {
                    Intent startIntent = UpdateHelper.getInstance().getStartActivity();
                    startIntent.putExtra(Constants.PARAM_SHOW_DIALOG_TYPE, 1);
                    // The UpdateInfo is forwarded unchanged so the opened activity can show the
                    // same update.
                    startIntent.putExtra("updateInfo", intent.getSerializableExtra("updateInfo"));
                    context.startActivity(startIntent);
                }
                break;
            // download complete notification, show install dialog
            case 2:
                startActivity(context, intent, 3);
                break;
        }
    }

    private void startActivity(Context context, Intent intent, int type) {
        Intent startIntent;
        if (AppUtils.isForeground(context)) {
            startIntent = new Intent(context, UpdateActivity.class);
            // Required because a receiver's context is not an activity, so the launch must start a
            // new task.
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // When the app is in the background, the helper's configured launch intent is used
            // instead.
            startIntent = UpdateHelper.getInstance().getStartActivity();
        }
        startIntent.putExtra(Constants.PARAM_SHOW_DIALOG_TYPE, type);
        startIntent.putExtra("updateInfo", intent.getSerializableExtra("updateInfo"));
        context.startActivity(startIntent);
    }
}
