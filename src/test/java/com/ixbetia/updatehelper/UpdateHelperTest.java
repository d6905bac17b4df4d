/*
 * Exercises the update helper end to end under Robolectric: a local UpdateServer serves
 * releases.json and a seeded random 60000-byte APK from a temporary folder, and the
 * updatehelper.check_url system property points the helper at it. Checks are started through the
 * RNBridgeManager bridge, the daily check in MainActivity, or checkNow. Their outcomes are read
 * from resolve calls recorded on the React context, started activities and services, toasts, the
 * notification, and the shared mChecked and mProgress lists that mListener fills. Checks and
 * downloads answer from other threads, so tests poll with waitFor, which idles the main looper
 * between short sleeps. setUp must reset the singleton, publish the release, start the server and
 * set Wi-Fi, in that order, before each test.
 */
package com.ixbetia.updatehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSCall;
import com.ixbetia.updatehelper.listener.OnUpdateListener;
import com.ixbetia.updatehelper.pojo.UpdateInfo;
import com.ixbetia.updatehelper.ui.UpdateActivity;
import com.ixbetia.updatehelper.utils.Constants;
import com.ixbetia.updatehelper.utils.FileUtil;
import com.ixbetia.updateserver.UpdateServer;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.ixroria.MainActivity;
import com.ixroria.util.Md5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private Application mApp;
    private UpdateServer mServer;
    /**
     * The APK the server hands out; setUp fills it from a fixed seed, so every run serves the same
     * bytes and the same MD5.
     */
    private byte[] mApk = new byte[60000];
    /**
     * Every progress value the listener reports, in arrival order; the download tests read the
     * first and the last.
     */
    private List<Integer> mProgress = new ArrayList<>();
    /**
     * One entry per finished check, so tests count completed checks by its size.
     */
    private List<UpdateInfo> mChecked = new ArrayList<>();
    /**
     * Shared listener: it records check results and download progress and ignores the start of a
     * check.
     */
    private OnUpdateListener mListener = new OnUpdateListener() {
        @Override
        public void onStartCheck() {
        }

        @Override
        public void onFinishCheck(UpdateInfo info) {
            mChecked.add(info);
        }

        @Override
        public void onDownloading(int progress) {
            mProgress.add(progress);
        }
    };

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // A new process per test: the helper is a singleton, so drop the last test's one.
        Field instance = UpdateHelper.class.getDeclaredField("sUpdateHelper");
        instance.setAccessible(true);
        instance.set(null, null);
        UpdateHelper.getInstance().initUpdateHelper(mApp);
        // Seed 7 gives identical content on every run; the file name matches the apk field that
        // release writes.
        new Random(7).nextBytes(mApk);
        Files.write(mFolder.newFile("app-2.apk").toPath(), mApk);
        // Publishes version code 2, which the first test shows is treated as newer; tests that
        // need an up-to-date app rewrite it with release(1).
        release(2);
        // Port 0 lets the server take any free port, and getCheckUrl reports the URL it actually
        // bound.
        mServer = new UpdateServer(new File(mFolder.getRoot(), "releases.json"), 0);
        System.setProperty("updatehelper.check_url", mServer.getCheckUrl());
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() throws Exception {
        // Each test starts its own server in setUp, so stopping it here frees the port and its
        // threads.
        mServer.stop();
    }

    @Test
    public void checkUpdateFindsTheNewerVersionAndOpensThePrompt() throws Exception {
        // The bridge answers JS by recording calls on the current React context; find picks out
        // the resolve for one module.method.
        ReactInstanceManager rn = ((ReactApplication) mApp).getReactNativeHost().getReactInstanceManager();
        rn.callNativeMethod("RNBridgeManager", "checkUpdate");
        waitFor(() -> find(rn, "RNBridgeManager.checkUpdate") != null);
        // checkUpdate resolves true when the server offered a newer release.
        assertEquals(true, find(rn, "RNBridgeManager.checkUpdate").args[0]);
        Intent prompt = shadowOf(mApp).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), prompt.getComponent().getClassName());
        // The prompt opens with dialog type 1; the progress test reuses this same intent with type
        // 3.
        assertEquals(1, prompt.getIntExtra(Constants.PARAM_SHOW_DIALOG_TYPE, -1));
        UpdateInfo info = (UpdateInfo) prompt.getSerializableExtra("updateInfo");
        assertEquals("2", info.getVersion_code());
        // The served MD5 must equal a local hash of the same file, or later download checks would
        // fail.
        assertEquals(Md5Util.getMD5(new File(mFolder.getRoot(), "app-2.apk")), info.getMd5());
        rn.callNativeMethod("RNBridgeManager", "isHasUpdateVersion");
        // The helper remembers the last check, so isHasUpdateVersion answers at once without
        // waiting.
        assertEquals(true, find(rn, "RNBridgeManager.isHasUpdateVersion").args[0]);
    }

    @Test
    public void checkUpdateOfAnUpToDateAppSaysSo() throws Exception {
        // Rewritten before any check runs, so the only release the server offers is version 1.
        release(1);
        ReactInstanceManager rn = ((ReactApplication) mApp).getReactNativeHost().getReactInstanceManager();
        rn.callNativeMethod("RNBridgeManager", "checkUpdate");
        waitFor(() -> find(rn, "RNBridgeManager.checkUpdate") != null);
        assertEquals(mApp.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        rn.callNativeMethod("RNBridgeManager", "isHasUpdateVersion");
        assertEquals(false, find(rn, "RNBridgeManager.isHasUpdateVersion").args[0]);
    }

    /**
     * Covers both notification routes: with the app in the foreground the tap opens UpdateActivity
     * directly, and with no running processes it goes through MainActivity.
     */
    @Test
    public void dailyCheckNotifiesAndTheNotificationOpensThePrompt() throws Exception {
        // Logs a user in before MainActivity starts, since the daily check runs for a user id, as
        // helper.check("user1") does below.
        ChatManagerWrapper.getInstance().setUserInfo("user1", null, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs delayed main-thread work that MainActivity scheduled, including the daily check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notification is posted with id 3 once the background check has answered.
        waitFor(() -> shadowOf(nm).getNotification(3) != null);
        Notification notification = shadowOf(nm).getNotification(3);
        assertEquals(mApp.getString(R.string.download_app_new_version), shadowOf(notification).getContentText());

        // The notification's PendingIntent keeps the intent a tap would send; it is handed
        // straight to NotificationReceiver.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Clears the activities the check already started, so the next one seen comes from the
        // tap.
        shadowOf(mApp).clearNextStartedActivities();
        new NotificationReceiver().onReceive(mApp, tap);
        waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent prompt = shadowOf(mApp).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("2", ((UpdateInfo) prompt.getSerializableExtra("updateInfo")).getVersion_code());

        // In the background the tap goes through MainActivity, with the update info.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        new NotificationReceiver().onReceive(mApp, tap);
        // MainActivity gets the same UpdateInfo extra and passes it on to UpdateActivity, as
        // MainActivityTest shows.
        assertEquals("2", ((UpdateInfo) shadowOf(mApp).getNextStartedActivity().getSerializableExtra("updateInfo")).getVersion_code());
    }

    @Test
    public void promptDownloadsOnWifiAndAsksFirstOnMobileData() throws Exception {
        // Writing the APK to storage needs this permission; without it the prompt would not reach
        // the download step.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent prompt = checkNow();
        // Places a 100-byte file under the cache name the APK will get before the prompt opens;
        // the Wi-Fi button must still start the download service.
        Files.write(new File(FileUtil.getCacheDirectory(mApp), FileUtil.getApkName("com.ixroria", "1.1")).toPath(), new byte[100]);
        ActivityController<UpdateActivity> wifi = Robolectric.buildActivity(UpdateActivity.class, prompt).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog title is the release's update_tips text.
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.md_title)).getText().toString());
        assertEquals(mApp.getString(R.string.download_continue), ((TextView) dialog.findViewById(R.id.md_positive)).getText().toString());
        // On Wi-Fi the positive button starts DownLoadService at once, toasts that the download
        // continues in the background, and finishes the prompt.
        dialog.findViewById(R.id.md_positive).performClick();
        assertEquals(mApp.getString(R.string.download_background_progress), ShadowToast.getTextOfLatestToast());
        assertEquals(DownLoadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertTrue(wifi.get().isFinishing());

        // On mobile data the same button opens a confirmation instead of starting the download.
        network(ConnectivityManager.TYPE_MOBILE);
        ActivityController<UpdateActivity> mobile = Robolectric.buildActivity(UpdateActivity.class, prompt).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.md_positive).performClick();
        // No service may start before the user confirms the use of mobile data.
        assertNull(shadowOf(mApp).getNextStartedService());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.download_hip), ((TextView) confirm.findViewById(R.id.md_title)).getText().toString());
        confirm.findViewById(R.id.md_positive).performClick();
        // The confirmation starts the service through a main-looper post, so the looper is idled
        // first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownLoadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertTrue(mobile.get().isFinishing());
    }

    @Test
    public void progressDialogStopsContinuesAndGoesToTheBackground() throws Exception {
        // Dialog type 3 opens the progress dialog on the same release intent.
        Intent progress = checkNow().putExtra(Constants.PARAM_SHOW_DIALOG_TYPE, 3);
        ActivityController<UpdateActivity> activity = Robolectric.buildActivity(UpdateActivity.class, progress).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // setTotalProgress updates the open dialog's text, so 40 shows as "40%".
        UpdateHelper.getInstance().setTotalProgress(40);
        assertEquals("40%", ((TextView) dialog.findViewById(R.id.tv_progress)).getText().toString());
        TextView stop = (TextView) dialog.findViewById(R.id.md_positive);
        // The first click pauses: it sets the service's cancel flag and relabels the button to
        // continue.
        stop.performClick();
        assertTrue(DownLoadService.isCancelDownLoad);
        assertEquals(mApp.getString(R.string.download_continue), stop.getText().toString());
        // The second click resumes: it clears the flag, starts the service again and finishes the
        // activity.
        stop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DownLoadService.isCancelDownLoad);
        assertEquals(DownLoadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertTrue(activity.get().isFinishing());

        Robolectric.buildActivity(UpdateActivity.class, progress).setup();
        // The negative button sends the download to the background: the service keeps being
        // started and the dialog is dismissed.
        ShadowDialog.getLatestDialog().findViewById(R.id.md_negative).performClick();
        assertEquals(DownLoadService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadResumesWithProgressChecksMd5AndInstalls() throws Exception {
        UpdateInfo info = (UpdateInfo) checkNow().getSerializableExtra("updateInfo");
        // Same cache path the download writes to, built from the package name and the version
        // name.
        File apk = new File(FileUtil.getCacheDirectory(mApp), FileUtil.getApkName(info.getPackage_name(), info.getVersion_name()));
        // Leaves the first 20000 of 60000 bytes in place, so the download has to resume from one
        // third.
        Files.write(apk.toPath(), Arrays.copyOf(mApk, 20000));
        runDownload(info);
        assertArrayEquals(mApk, Files.readAllBytes(apk.toPath()));
        // After resuming at 20000 of 60000 bytes, the first reported progress is already above 33
        // percent, which shows no restart from zero.
        assertTrue(mProgress.get(0) > 33);
        assertEquals(100, (int) mProgress.get(mProgress.size() - 1));
        Intent install = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at the completed cache file itself.
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void downloadFailingItsMd5CheckIsNotInstalledAndIsDropped() throws Exception {
        UpdateInfo info = (UpdateInfo) checkNow().getSerializableExtra("updateInfo");
        // A digest that doesn't match the served APK, so the check after the download fails.
        info.setMd5("0123456789abcdef0123456789abcdef");
        runDownload(info);
        assertEquals(mApp.getString(R.string.download_file_check_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mApp).getNextStartedActivity());
        // The failed file is deleted, so a later download can't pick it up as a partial one to
        // resume.
        assertFalse(new File(FileUtil.getCacheDirectory(mApp), FileUtil.getApkName(info.getPackage_name(), info.getVersion_name())).exists());
    }

    @Test
    public void failedCheckKeepsTheLastResult() throws Exception {
        // A first successful check leaves the helper knowing an update exists.
        checkNow();
        // The server answers 404: no update info comes back.
        System.setProperty("updatehelper.check_url", mServer.getCheckUrl() + "/missing");
        ReactInstanceManager rn = ((ReactApplication) mApp).getReactNativeHost().getReactInstanceManager();
        rn.callNativeMethod("RNBridgeManager", "checkUpdate");
        waitFor(() -> find(rn, "RNBridgeManager.checkUpdate") != null);
        // find returns the first resolve recorded, which is this failing check's, because checkNow
        // calls the helper directly and not the bridge.
        assertEquals(false, find(rn, "RNBridgeManager.checkUpdate").args[0]);
        assertNull(ShadowToast.getLatestToast());
        // A failed check shows no toast and keeps the earlier result, so isHasUpdateVersion stays
        // true.
        assertTrue(UpdateHelper.getInstance().isHasUpdateVersion());
    }

    @Test
    public void workStillRunningWhenTheHelperIsDestroyedEndsQuietly() throws Exception {
        // The daily check and a manual one, each still running when the helper is destroyed.
        UpdateHelper helper = UpdateHelper.getInstance();
        // initUpdateHelper returns the helper, so a destroyed helper is reinitialised and used in
        // one chained call below.
        helper.setOnUpdateListener(mListener);
        helper.check("user1");
        helper.onDestory();
        // The check still reports its result through the listener after onDestory, but no toast is
        // shown.
        waitFor(() -> mChecked.size() == 1);
        helper.initUpdateHelper(mApp).check(true, null);
        helper.onDestory();
        waitFor(() -> mChecked.size() == 2);
        assertNull(ShadowToast.getLatestToast());

        // A download that ends in the background after the app was swiped away.
        helper.initUpdateHelper(mApp).continueDownload(mChecked.get(0));
        Intent start = shadowOf(mApp).getNextStartedService();
        DownLoadService service = Robolectric.buildIntentService(DownLoadService.class, start).create().get();
        // onTaskRemoved comes first and the empty process list then makes the app look
        // backgrounded, as after a swipe-away.
        service.onTaskRemoved(null);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        service.onHandleIntent(start);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, (int) mProgress.get(mProgress.size() - 1));
        // The download still reaches 100 percent, but no install activity is started in this
        // state.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    /**
     * A manual check against the local server; gives the prompt's intent.
     */
    private Intent checkNow() throws Exception {
        UpdateHelper.getInstance().check(true, mListener);
        waitFor(() -> !mChecked.isEmpty() && shadowOf(mApp).peekNextStartedActivity() != null);
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * The service is built and its onHandleIntent runs synchronously on the test thread; the idle
     * afterwards delivers main-looper posts such as progress, toasts and the install.
     */
    private void runDownload(UpdateInfo info) throws Exception {
        UpdateHelper.getInstance().setOnUpdateListener(mListener);
        UpdateHelper.getInstance().continueDownload(info);
        Intent start = shadowOf(mApp).getNextStartedService();
        Robolectric.buildIntentService(DownLoadService.class, start).create().get().onHandleIntent(start);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes a single release entry whose only variable is the version code; the up-to-date test
     * relies on the server reading this file again after it has started.
     */
    private void release(int versionCode) throws Exception {
        Files.write(new File(mFolder.getRoot(), "releases.json").toPath(), ("{\"releases\":[{\"package_name\":\"com.ixroria\",\"version_code\":"
                + versionCode + ",\"version_name\":\"1.1\",\"apk\":\"app-2.apk\",\"update_tips\":\"New version\",\"change_log\":\"Fixes\"}]}").getBytes());
    }

    /**
     * Replaces the active network with a connected one of the given type, which the prompt uses to
     * choose between downloading at once and asking first.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Returns null until the answer is recorded; if several are recorded, the earliest resolve
     * wins.
     */
    private static JSCall find(ReactInstanceManager rn, String module) {
        for (JSCall call : rn.getCurrentReactContext().getJSCalls()) {
            if (call.module.equals(module) && call.method.equals("resolve")) {
                return call;
            }
        }
        return null;
    }

    /**
     * Up to 500 rounds of an idle and a 10 ms sleep, so about five seconds, and then an assertion
     * fails if the condition is still false.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
