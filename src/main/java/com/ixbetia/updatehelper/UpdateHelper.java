/*
 * Checks a remote service for a newer build of the host app, remembers the answer in the app's
 * private SharedPreferences, and drives the notifications, download service and installer intent
 * that follow. The single shared instance needs a Context from initUpdateHelper before check runs;
 * check builds a JSON description of user, device and app, and AsyncCheck posts it on a worker
 * thread, parses its check_result object into UpdateInfo and, back on the main thread, stores
 * needUpdate, updateVersion and timestamps. Automatic checks post a handler message that shows a
 * new-version notification, while checks from a settings screen open UpdateActivity or show a
 * latest-version toast. continueDownload records the APK path in the cache map and starts
 * DownLoadService, whose progress comes back through setTotalProgress and the notification
 * methods, and installApk later opens that same path. All notifications share id 3 and one
 * builder, so each one replaces the last.
 */
package com.ixbetia.updatehelper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixbetia.updatehelper.listener.OnUpdateListener;
import com.ixbetia.updatehelper.pojo.UpdateInfo;
import com.ixbetia.updatehelper.ui.UpdateActivity;
import com.ixbetia.updatehelper.utils.AppUtils;
import com.ixbetia.updatehelper.utils.Constants;
import com.ixbetia.updatehelper.utils.DeviceInfoUtil;
import com.ixbetia.updatehelper.utils.FileUtil;
import com.ixbetia.updatehelper.utils.HttpRequest;
import com.ixbetia.updatehelper.utils.LogUtil;
import com.ixbetia.updatehelper.utils.TimeUtil;
import com.ixbetia.updatehelper.utils.URLUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UpdateManage
 */
public class UpdateHelper {

    /**
     * Lazily created by getInstance; every caller shares this one object and its state.
     */
    private static UpdateHelper sUpdateHelper;
    private String TAG = getClass().getSimpleName();
    private Context mContext;
    private OnUpdateListener updateListener;
    private String checkUrl;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder ntfBuilder;
    //下载进度
    private int totalProgress;
    private HashMap<String, String> cache = new HashMap<>();
    /**
     * Named after the app's package and set only in initUpdateHelper; check and isHasUpdateVersion
     * read it directly, so that method must run first.
     */
    private SharedPreferences mSharedPreferences;
    private CallBack mCallBack;
    private String userID;
    /**
     * Saved by check and read later in AsyncCheck.onPostExecute to choose between the automatic
     * flow and the settings flow.
     */
    private boolean isFromSetting;

    private UpdateHelper() {
        String apiService = "https://api2.vendor.example";
        LogUtil.LOG(TAG, "updatehelper buidlconfig false");
        // This default is used unless the system property updatehelper.check_url is set when check
        // starts the request.
        checkUrl = apiService + "/api/2/app_version/check_version";
    }

    public static UpdateHelper getInstance() {
        if (sUpdateHelper == null) {
            sUpdateHelper = new UpdateHelper();
        }
        return sUpdateHelper;
    }

    public UpdateHelper initUpdateHelper(Context context) {
        mContext = context;
        // Called again with a new Context, this replaces the stored context and preference file.
        mSharedPreferences = mContext.getSharedPreferences(mContext.getPackageName(),
                Context.MODE_PRIVATE);
        return sUpdateHelper;
    }

    public void check(String userID) {
        // Stored in a field so the request body built by check can include it under user_info.
        this.userID = userID;
        // Passing null keeps whatever listener was already registered.
        check(false, null);
    }

    /**
     * check update helper
     *
     * @param isFromSetting if called from setting activity, dialog should handle not only by updatehelper but yourself.
     * @param listener      a listener for callback what yourself has done before update check.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void check(boolean isFromSetting, final OnUpdateListener listener) {
        // The flag is stored before the context check, so even a call that returns early changes
        // which flow the next AsyncCheck result takes.
        this.isFromSetting = isFromSetting;
        if (listener != null)
            updateListener = listener;

        if (null == mContext) {
            Log.e(TAG, "The context must not be null.");
            return;
        }

        // check_update_time is the last successful check, prompt_update_time the base for the
        // three-day reminder gap, and needUpdate with updateVersion the last server answer.
        long lastUpdateTime = mSharedPreferences.getLong("check_update_time", 0);
        boolean needUpdate = mSharedPreferences.getBoolean("needUpdate", false);
        String updateVersion = mSharedPreferences.getString("updateVersion", "");
        long updateTime = mSharedPreferences.getLong("prompt_update_time", 0);

        LogUtil.LOG(TAG, "lastUpdateTime : " + lastUpdateTime + " , " + TimeUtil.isSameDate(System.currentTimeMillis(), lastUpdateTime) + " , needUpdate " + needUpdate + " ,getDifferenceDays " + TimeUtil.getDifferenceDays(updateTime) + " ,updateTime " + updateTime);
        // A request goes out from settings always; otherwise, if the last answer said an update
        // exists, only when the stored version is empty or not newer than the installed one, or
        // three or more days have passed since the prompt time, e.g. stored "12", installed 10,
        // one day passed gives no request; if no update was known, at most once per calendar day.
        if (isFromSetting
                || (needUpdate ? (TextUtils.isEmpty(updateVersion) || Integer.parseInt(updateVersion) <= DeviceInfoUtil.getAppVersionCode(mContext) || (TimeUtil.getDifferenceDays(updateTime) >= 3)) : !TimeUtil.isSameDate(System.currentTimeMillis(), lastUpdateTime))) {

            JSONObject jo = new JSONObject();
            // A failing put stops filling the body, and the request is still sent with only the
            // fields added before it.
            try {
                JSONObject userInfo = new JSONObject();
                userInfo.put("user_id", userID);
                jo.put("user_info", userInfo);

                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("time_zone", DeviceInfoUtil.getDeviceTImeZoneId());
                deviceInfo.put("language", Locale.getDefault().getLanguage());
                deviceInfo.put("device_model", Build.MODEL);
                deviceInfo.put("sdk_version_code", Build.VERSION.SDK);
                deviceInfo.put("system_version_name", "Android " + Build.VERSION.RELEASE);
                JSONArray devicePixel = new JSONArray();
                devicePixel.put(DeviceInfoUtil.getDeviceWidth(mContext));
                devicePixel.put(DeviceInfoUtil.getDeviceHeight(mContext));
                deviceInfo.put("pixels", devicePixel);
                jo.put("device_info", deviceInfo);

                JSONObject appInfo = new JSONObject();
                appInfo.put("package_name", mContext.getPackageName());
                appInfo.put("version_code", DeviceInfoUtil.getAppVersionCode(mContext));
                appInfo.put("version_name", DeviceInfoUtil.getAppVersionName(mContext));
                appInfo.put("channel", DeviceInfoUtil.getChannelName(mContext));
                jo.put("app_info", appInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // AsyncTask must be started from the main thread; the JSON text becomes the POST body
            // and the URL is the only execute parameter.
            new AsyncCheck(jo.toString()).execute(System.getProperty("updatehelper.check_url", checkUrl));
        }
    }

    /**
     * check the last check whether have new version.
     *
     * @return if have new version.
     */
    public boolean isHasUpdateVersion() {
        // Same version test as check, without the time rule: true only when the stored answer says
        // update and its version code is greater than the installed one.
        boolean needUpdate = mSharedPreferences.getBoolean("needUpdate", false);
        if (needUpdate) {
            String updateVersion = mSharedPreferences.getString("updateVersion", "");
            if (TextUtils.isEmpty(updateVersion) || Integer.parseInt(updateVersion) <= DeviceInfoUtil.getAppVersionCode(mContext)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        LogUtil.LOG(TAG, "setOnUpdateListener  thread id = " + Thread.currentThread().getId());
        if (listener != null) {
            updateListener = listener;
        }
    }

    public void removeOnUpdateListener(OnUpdateListener listener) {
        // Clears only when the exact registered instance is passed, so a stale caller cannot
        // remove a newer listener.
        if (updateListener == listener) {
            updateListener = null;
        }
    }

    /**
     * new version download progress notification
     *
     * @param info update info
     */
    public void showDownloadNotificationUI(UpdateInfo info, int totalProgress) {
        if (mContext != null) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // A progress of 45 gives the text "45%".
            String progressText = new StringBuffer().append(totalProgress).append("%").toString();

            // mSharedPreferences is set only by initUpdateHelper, so this throws when that was
            // never called.
            if (mSharedPreferences == null) {
                throw new IllegalArgumentException("CallBack can not be null!");
            }

            // Type 2 marks a tap on the progress notification for NotificationReceiver, type 1 the
            // new-version notification.
            Intent intent = new Intent(mContext, NotificationReceiver.class);
            intent.putExtra("updateInfo", info);
            intent.putExtra(Constants.PARAM_RECEIVER_TYPE, 2);
            // Request code 0 with FLAG_UPDATE_CURRENT and the same target means this and the
            // new-version notification share one PendingIntent whose extras are replaced by the
            // latest call.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (ntfBuilder == null) {
                // The builder is kept across calls, so values set by one of the show methods stay
                // unless another overwrites them.
                ntfBuilder = new NotificationCompat.Builder(mContext);
            }

            ntfBuilder.setContentTitle(mContext.getString(R.string.team_list))
                    .setContentIntent(pendingIntent)
                    .setPriority(0)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setSmallIcon(mContext.getApplicationInfo().icon);

            ntfBuilder.setContentText(progressText);
            ntfBuilder.setProgress(100, totalProgress, false);


            Notification notification = ntfBuilder.build();
            // Adding FLAG_AUTO_CANCEL after setAutoCancel(false) makes a tap dismiss the
            // notification anyway.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(3, notification);

            // At 100 the notification just posted is removed again, so a finished download leaves
            // no progress bar.
            if (totalProgress == 100) {
                notificationManager.cancel(3);
            }
        }
    }

    public void showNewVersionNotificationUI(UpdateInfo info) {
        if (mContext != null) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            }

            Intent intent = new Intent(mContext, NotificationReceiver.class);
            intent.putExtra("updateInfo", info);
            intent.putExtra(Constants.PARAM_RECEIVER_TYPE, 1);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (ntfBuilder == null)
                ntfBuilder = new NotificationCompat.Builder(mContext);

            Notification notification;
            ntfBuilder.setContentTitle(mContext.getString(R.string.team_list))
                    .setContentText(mContext.getString(R.string.download_app_new_version))
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(0)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setSmallIcon(mContext.getApplicationInfo().icon);
            notification = ntfBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(3, notification);
            // The toast accompanies the notification so the user notices the new version even
            // without opening the shade.
            Toast.makeText(mContext, R.string.download_new_version_hip, Toast.LENGTH_SHORT).show();
        }

    }

    public void showDownLoadCompleteNotificationUI() {
        if (null == mContext) {
            return;
        }
        if (ntfBuilder == null)
            ntfBuilder = new NotificationCompat.Builder(mContext);

        ntfBuilder.setSmallIcon(mContext.getApplicationInfo().icon)
                .setContentTitle(AppUtils.getAppName(mContext.getPackageName()))
                .setContentText(mContext.getString(R.string.download_complete_install))
                .setTicker(mContext.getString(R.string.download_complete));
        //获取PendingIntent
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Reads the path saved by continueDownload; the intent asks the system package installer
        // to open that file.
        intent.setDataAndType(Uri.parse("file://" + cache.get("APK_PATH")), "application/vnd.android.package-archive");
        PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        ntfBuilder.setContentIntent(pIntent);

        if (notificationManager == null)
            notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(3, ntfBuilder.build());
    }

    public void stopDownload() {
        // Static flags read by DownLoadService; this only sets them, and the service is expected
        // to notice the cancel itself.
        DownLoadService.isShowNotification = false;
        DownLoadService.isCancelDownLoad = true;
    }

    public void continueDownload(UpdateInfo updateInfo) {
        String cacheDir = String.valueOf(FileUtil.getCacheDirectory(mContext));
        // The file name comes from server-provided package and version names, so the path is
        // checked before it is used.
        String apkPath = cacheDir + "/" + FileUtil.getApkName(updateInfo.getPackage_name(), updateInfo.getVersion_name());
        if (!isInsideDirectory(new File(cacheDir), new File(apkPath))) {
            Log.e(TAG, "The apk path is outside the cache directory: " + apkPath);
            return;
        }
        // The flags are reset before starting the service so a download cancelled earlier can run
        // again.
        DownLoadService.isShowNotification = true;
        DownLoadService.isCancelDownLoad = false;
        cache.put("APP_NAME", updateInfo.getPackage_name());
        // Cached so installApk and showDownLoadCompleteNotificationUI later open the same file the
        // service writes.
        cache.put("APK_PATH", apkPath);
        Intent service = new Intent(mContext, DownLoadService.class);
        service.putExtra("updateInfo", updateInfo);
        mContext.startService(service);
    }

    /**
     * Compares canonical paths, which resolves ".." and links; the base gets a trailing separator
     * so a cache at "/data/cache" does not accept "/data/cache2/a.apk".
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    public int getTotalProgress() {
        return totalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        if (updateListener != null) {
            // The listener is called before the field is updated, so getTotalProgress inside the
            // callback still returns the previous value.
            updateListener.onDownloading(totalProgress);
        }
        this.totalProgress = totalProgress;
    }

    /**
     * Returns null when there is no context or the package manager does not know this package.
     */
    private PackageInfo getPackageInfo() {
        PackageInfo pinfo = null;
        if (null != mContext) {
            try {
                pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return pinfo;
    }

    public void onDestory() {
        // Cancelling first needs notificationManager, which is cleared right after; with mContext
        // null, the show methods and check later do nothing.
        cancelNotification();
        mContext = null;
        notificationManager = null;
        ntfBuilder = null;
    }

    /**
     * cancel Notification
     */
    public void cancelNotification() {
        // Removes whichever notification currently holds the shared id 3.
        if (notificationManager != null)
            notificationManager.cancel(3);
    }

    /**
     * Network interrupt
     */
    public void networkInterrupt() {
        if (null != mContext)
            Toast.makeText(mContext, R.string.network_interrupt, Toast.LENGTH_SHORT).show();
        cancelNotification();
    }

    /**
     * Install the application's download path
     *
     */
    public void installApk() {
        LogUtil.LOG(TAG, "cache apk path = " + cache.get("APK_PATH"));
        // The URI is built from the raw cached path; before continueDownload it holds "null".
        Uri uri = Uri.parse("file://" + cache.get("APK_PATH"));
        install(uri);
    }

    private void install(Uri uri) {
        if (null != mContext) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is required because the stored context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            // The shared notification is removed once the installer has been launched.
            if (notificationManager != null)
                notificationManager.cancel(3);
        } else {
            Log.e(TAG, "The context must not be null.");
        }

    }

    public void setUpdateApkCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    public Intent getStartActivity() {
        // Returns null when no CallBack has been registered.
        return mCallBack != null ? mCallBack.getStartActivity() : null;
    }

    public void requestPremission(RequestPremission requestPremission) {
        // Without a registered CallBack the request is dropped and neither success nor fail is
        // called.
        if (mCallBack != null)
            mCallBack.requestPremission(requestPremission);
    }

    /**
     * Supplied by the host app through setUpdateApkCallBack so the helper can delegate the start
     * intent and permission requests.
     */
    public interface CallBack {
        Intent getStartActivity();

        void requestPremission(RequestPremission requestPremission);
    }

    /**
     * Result callback handed to CallBack.requestPremission; the host calls success or fail.
     */
    public interface RequestPremission {
        void success();

        void fail();
    }

    /**
     * Check the update information from the server
     */
    private class AsyncCheck extends AsyncTask<String, Integer, UpdateInfo> {

        /**
         * The JSON request body built by check.
         */
        String param;

        public AsyncCheck(String param) {
            this.param = param;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the request starts.
            if (updateListener != null)
                updateListener.onStartCheck();
        }

        @Override
        protected UpdateInfo doInBackground(String... params) {

            // Runs on a worker thread; any missing, invalid or failing request yields null, which
            // onPostExecute treats as a failed check.
            if (params.length == 0) {
                Log.e(TAG, " Url parameter must not be null.");
                return null;
            }

            String url = params[0];
            if (!URLUtils.isNetworkUrl(url)) {
                Log.e(TAG, "The URL is invalid.");
                return null;
            }

            try {
                String response = HttpRequest.post(url, param);
                LogUtil.LOG(TAG, "response = " + response);
                // Only the check_result object is mapped onto UpdateInfo; the rest of the response
                // is ignored.
                JSONObject checkResult = new JSONObject(response).getJSONObject("check_result");
                return new Gson().fromJson(checkResult.toString(), UpdateInfo.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(UpdateInfo updateInfo) {
            super.onPostExecute(updateInfo);

            // The listener is told even when the check failed, receiving null.
            if (updateListener != null) {
                updateListener.onFinishCheck(updateInfo);
            }
            // A failed check (no answer or an unreadable one) keeps the last result and runs again.
            if (updateInfo == null) {
                return;
            }
            // One editor is reused, so updateVersion is written by the later commit on
            // check_update_time.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            if (updateInfo != null && updateInfo.is_need_update()) {
                editor.putBoolean("needUpdate", updateInfo.is_need_update()).commit();
                editor.putString("updateVersion", updateInfo.getVersion_code());
            } else {
                // The old updateVersion is left in place but ignored, since readers look at it
                // only when needUpdate is true.
                editor.putBoolean("needUpdate", false).commit();
            }

            // Recording the time means an automatic check without a known update runs again only
            // on a later calendar day.
            editor.putLong("check_update_time", System.currentTimeMillis()).commit();

            long now = System.currentTimeMillis();
            if (!isFromSetting) {
                //show the new version notification.

                long updateTime = mSharedPreferences.getLong("prompt_update_time", 0);
                // Notifies only for a strictly newer version code and when three or more days have
                // passed since the stored prompt time.
                if (updateInfo != null && null != mContext
                        && !TextUtils.isEmpty(updateInfo.getVersion_code())
                        && Integer.parseInt(updateInfo.getVersion_code()) > DeviceInfoUtil.getAppVersionCode(mContext)
                        && (TimeUtil.getDifferenceDays(updateTime) >= 3)
                        && updateInfo.is_need_update()) {
                    // Goes through the handler so the notification is built on that handler's
                    // thread.
                    handler.obtainMessage(5, updateInfo).sendToTarget();
                }

                // The prompt time is recorded only when none exists yet; automatic checks never
                // move it forward afterwards.
                if (updateTime == 0) { //no prompt time saved yet, record the first one.
                    editor.putLong("prompt_update_time", now).commit();
                }
            } else {
                // A check from settings always resets the prompt time, restarting the three-day
                // gap for automatic reminders.
                editor.putLong("prompt_update_time", now).commit();
                LogUtil.LOG(TAG, "save update_time " + now);
                if (null != mContext && updateInfo != null) {
                    Log.d(TAG, "updateinfo version : " + updateInfo.getVersion_code() + " ,package info " + getPackageInfo().versionCode);
                    if (updateInfo.is_need_update()) {
                        Intent intent = new Intent(mContext, UpdateActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("updateInfo", updateInfo);
                        // Dialog type 1 tells UpdateActivity which dialog to show for this result.
                        intent.putExtra(Constants.PARAM_SHOW_DIALOG_TYPE, 1);
                        mContext.startActivity(intent);
                    } else {
                        if (isFromSetting) {
                            Toast.makeText(mContext, R.string.latest_version, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    if (isFromSetting && null != mContext) {
                        Toast.makeText(mContext, R.string.latest_version, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Created with the no-argument constructor during object creation, so it uses the looper of
     * the thread that first calls getInstance.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // What 5 is the only message this handler acts on, sent by AsyncCheck when an
                // automatic check finds a newer version.
                case 5:
                    UpdateInfo info = (UpdateInfo) msg.obj;
                    showNewVersionNotificationUI(info);
                    break;
            }
        }
    };
}
