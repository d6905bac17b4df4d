/*
 * Shows update dialogs over a transparent activity and picks one from an int extra: 1 asks the
 * user to download, and 3 shows live download progress. The UpdateInfo and the type arrive through
 * the launching Intent. Every action goes to the UpdateHelper singleton, which requests permission
 * and starts, stops and resumes the download. While the activity is up it clears DownLoadService's
 * notification flag and cancels the current notification; dismissing the network or progress
 * dialog sets the flag back and finishes the activity. The progress dialog registers a listener on
 * the singleton, and onDestroy removes it again.
 */
package com.ixbetia.updatehelper.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbetia.updatehelper.DownLoadService;
import com.ixbetia.updatehelper.R;
import com.ixbetia.updatehelper.UpdateHelper;
import com.ixbetia.updatehelper.listener.OnUpdateListener;
import com.ixbetia.updatehelper.pojo.UpdateInfo;
import com.ixbetia.updatehelper.utils.Constants;
import com.ixbetia.updatehelper.utils.FileUtil;
import com.ixbetia.updatehelper.utils.LogUtil;
import com.ixbetia.updatehelper.utils.NetWorkUtils;

import java.io.File;

public class UpdateActivity extends Activity {

    private final String TAG = "UpdateActivity";
    private UpdateInfo updateInfo;
    private Context mContext;
    /**
     * Set only when the progress dialog is built, so it stays null on the type 1 path; kept so
     * that onDestroy removes exactly this listener.
     */
    private OnUpdateListener mProgressListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_transparent);
        // Suppresses the download notification while this screen shows the download itself;
        // setDismissListener sets the flag back to true.
        DownLoadService.isShowNotification = false;
        UpdateHelper.getInstance().cancelNotification();
        initData();
    }

    private void initData() {
        Intent data = getIntent();
        if (null != data) {
            updateInfo = (UpdateInfo) data.getSerializableExtra("updateInfo");
            // Without an UpdateInfo, no dialog is shown at all.
            if (null == updateInfo) {
                return;
            }
            // A missing extra reads as -1, which falls to default like any value other than 1 or
            // 3, and no dialog is shown.
            int type = data.getIntExtra(Constants.PARAM_SHOW_DIALOG_TYPE, -1);
            LogUtil.LOG(TAG, "init UpdateActivity " + type);
            switch (type) {
                case 1:
                    showUpdateUI();
                    break;
                case 3:
                    showProgressDialog();
                    break;
                default:
                    break;
            }
        }
    }

    private void showUpdateUI() {

        final MaterialDialog updateDialog = new MaterialDialog(mContext);
        // A non-empty file in the cache directory, named from the package and version name, means
        // an earlier download exists, so the button reads continue instead of download.
        File apk = new File(FileUtil.getCacheDirectory(mContext),
                FileUtil.getApkName(updateInfo.getPackage_name(), updateInfo.getVersion_name()));
        int buttonName;
        if (apk.exists() && apk.length() != 0) {
            buttonName = R.string.download_continue;
        } else {
            buttonName = R.string.download;
        }

        updateDialog.setTitle(updateInfo.getUpdate_tips())
                .setMessage(updateInfo.getChange_log())
                .setPositiveButton(buttonName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The download starts only after the permission request succeeds; on
                        // failure the activity finishes and shows a toast.
                        UpdateHelper.getInstance().requestPremission(new UpdateHelper.RequestPremission() {
                            @Override
                            public void success() {
                                NetWorkUtils netWorkUtils = new NetWorkUtils(mContext);
                                int type = netWorkUtils.getNetType();
                                // getNetType returns 1 only for Wi-Fi, so mobile data (2) and no
                                // connection (0) both go to the confirmation dialog instead of
                                // downloading.
                                if (type==1) {
                                    Toast.makeText(mContext, R.string.download_background_progress, Toast
                                            .LENGTH_SHORT).show();
                                    UpdateHelper.getInstance().continueDownload(updateInfo);
                                    // The update dialog has no dismiss listener, so the activity
                                    // is finished explicitly here and in the cancel button.
                                    finish();
                                }else{
                                    showNetDialog(updateInfo);
                                    // Dismissing the update dialog does not finish the activity,
                                    // so the network dialog stays on screen.
                                    updateDialog.dismiss();
                                }

                            }

                            @Override
                            public void fail() {
                                finish();
                                Toast.makeText(mContext, R.string.permission_requet_fail, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                })
                .setCanceledOnTouchOutside(false);

        // Forced updates get no cancel button, and touches outside are ignored, so the prompt
        // offers no way to decline.
        if (!updateInfo.is_force_update()) {
            updateDialog.setNegativeButton(R.string.download_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                    finish();
                }
            });

        }
        updateDialog.show();
    }

    /**
     * Asks before downloading over a non-Wi-Fi network. Both buttons dismiss the dialog, and the
     * dismiss listener then finishes the activity, so confirming starts the download and
     * cancelling drops it.
     */
    private void showNetDialog(final UpdateInfo updateInfo){

        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle(R.string.download_hip).setMessage(R.string.download_by_3g_hips).setPositiveButton(R.string
                .download_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                UpdateHelper.getInstance().continueDownload(updateInfo);
            }
        }).setNegativeButton(R.string.download_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }).setCanceledOnTouchOutside(false);
        setDismissListener(dialog);
        dialog.show();
    }

    /**
     * Shows the running download's percentage and lets the user pause it, resume it or send it to
     * the background.
     */
    private void showProgressDialog() {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setTitle(R.string.team_list);
        View view = LayoutInflater.from(this).inflate(R.layout.progressbar_item, null);
        final TextView tv_progress = (TextView) view.findViewById(R.id.tv_progress);
        final ProgressBar pb_progress = (ProgressBar) view.findViewById(R.id.pb_progress);
        // Starts from the singleton's total progress, so a dialog reopened at 42% shows 42 instead
        // of 0.
        tv_progress.setText(UpdateHelper.getInstance().getTotalProgress() + "%");
        pb_progress.setProgress(UpdateHelper.getInstance().getTotalProgress());
        LogUtil.LOG(TAG, "showProgressDialog " + UpdateHelper.getInstance().getTotalProgress());
        dialog.setContentView(view);
        dialog.setPositiveButton(R.string.download_stop, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button's label holds the state. While it reads stop, a click stops the
                // download and relabels it continue; the next click resumes, relabels it stop and
                // closes the dialog, which finishes the activity.
                if (dialog.getPositiveButton().getText().toString().equals(mContext.getString(R.string
                        .download_stop))) {
                    UpdateHelper.getInstance().stopDownload();
                    dialog.setPositiveButtonText(R.string.download_continue);
                } else {
                    dialog.setPositiveButtonText(R.string.download_stop);
                    UpdateHelper.getInstance().continueDownload(updateInfo);
                    dialog.dismiss();
                }
            }
        });
        dialog.setNegativeButton(R.string.download_background, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Background keeps the download going and closes the dialog; the dismiss listener
                // turns notifications back on.
                UpdateHelper.getInstance().continueDownload(updateInfo);
                dialog.dismiss();
            }
        });

        // Replaces any listener the singleton holds; onDestroy takes it back, as it holds this
        // dialog's views.
        mProgressListener = new OnUpdateListener() {
            @Override
            public void onStartCheck() {

            }

            @Override
            public void onFinishCheck(UpdateInfo info) {

            }

            @Override
            public void onDownloading(int progress) {
                tv_progress.setText(progress + "%");
                pb_progress.setProgress(progress);
                // At 100 the dialog closes, and through the dismiss listener the activity
                // finishes.
                if (progress == 100) {
                    dialog.dismiss();
                }
                LogUtil.LOG(TAG, "progress : " + progress);
            }
        };
        UpdateHelper.getInstance().setOnUpdateListener(mProgressListener);

        setDismissListener(dialog);
        dialog.setCanceledOnTouchOutside(false);
        // Only non-forced updates make the dialog cancelable; a cancel also reaches the dismiss
        // listener.
        if (!updateInfo.is_force_update()) {
            dialog.setCancelable(true);
        }
        dialog.show();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener that holds this dialog's views; if the progress dialog was never
        // shown, null is passed.
        UpdateHelper.getInstance().removeOnUpdateListener(mProgressListener);
    }

    /**
     * Shared by the network and progress dialogs: any dismissal, by button or cancel, re-enables
     * the download notification and finishes the activity.
     */
    private void setDismissListener(final MaterialDialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                LogUtil.LOG(TAG, "dialog dismiss, activity finish");
                DownLoadService.isShowNotification = true;
                finish();
            }
        });
    }
}
