/*
 * Callbacks for update progress: check start, check result, download percentage.
 */
package com.ixbetia.updatehelper.listener;

import com.ixbetia.updatehelper.pojo.UpdateInfo;

public interface OnUpdateListener {
    void onStartCheck();

    void onFinishCheck(UpdateInfo info);

    void onDownloading(int progress);
}
