/*
 * Calls each RNBridgeManager method as JS would, through callNativeMethod, and checks what
 * follows. The areas covered are the IM client and push installation on login and logout, HUD
 * dialogs, permission requests, uploads and their retry, emitted events, the cache, invites,
 * channel and foreground state, EventBus posts and exit. An answer is a recorded JS call with
 * module "RNBridgeManager.<method>" and method resolve or reject. Events are recorded under
 * RCTNativeAppEventEmitter with the name in args[0] and the payload in args[1]. setUp resets the
 * module and starts MainActivity before every test, and worker-thread answers are awaited with
 * waitFor.
 */
package com.ixroria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMSingleMessageQueryCallback;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.event.KeyBoardEvent;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSCall;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.ixroria.leancloud.entity.KTTextMessage;
import com.ixroria.leancloud.entity.KTVideoTagMessage;
import com.ixroria.permission.PermissionActivity;
import com.ixroria.util.FileUtil;
import com.ixroria.widget.CommonProgressDialog;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNBridgeManagerModuleTest {
    private Application mApp;
    private ReactInstanceManager mManager;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mManager = ((ReactApplication) mApp).getReactNativeHost().getReactInstanceManager();
        RNBridgeManagerModule.onDestory();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void loginLogoutAndLoginAgainBindTheImClientAndPushToTheUser() {
        // The SDK is set up with an app id and key before any login or upload uses it.
        call("setupLeanCloud", "appId", "appKey");
        call("userDidLoginWithUserId", "u1", "Ann", "ann.png");
        idle();
        // Login opens the IM client for the user and stores the user id on the push installation.
        assertTrue(ChatManagerWrapper.getInstance().isIMClientOpened("u1"));
        assertEquals("u1", AVInstallation.getCurrentInstallation().getString("userId"));

        call("userDidLogout");
        idle();
        assertFalse(ChatManagerWrapper.getInstance().isIMClientOpened("u1"));
        // Logout closes the client and blanks userId to an empty string rather than removing it.
        assertEquals("", AVInstallation.getCurrentInstallation().getString("userId"));

        call("userDidLoginWithUserId", "u2", "Bob", "bob.png");
        idle();
        assertEquals("u2", AVInstallation.getCurrentInstallation().getString("userId"));
        // A login that comes before the logout's save has answered is bound too.
        call("userDidLogout");
        call("userDidLoginWithUserId", "u1", "Ann", "ann.png");
        idle();
        // The second login's id wins even though the logout's save was still pending.
        assertEquals("u1", AVInstallation.getCurrentInstallation().getString("userId"));
        // Logs out at the end, so no open IM client carries into the next test.
        call("userDidLogout");
        idle();
    }

    @Test
    public void showHudAndHideHud() {
        call("showHUD", "Wait");
        // A second showHUD while one is open must leave a single dialog showing the newer text.
        call("showHUD", "Uploading");
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CommonProgressDialog && dialog.isShowing());
        ArrayList<View> tips = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(tips, "Uploading", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, tips.size());
        call("hideHUD");
        idle();
        assertFalse(dialog.isShowing());
        // hideHUD leaves neither the latest dialog nor the first one shown open.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
    }

    @Test
    public void checkDevicePermissionAsksThenRejectsOrResolves() {
        // Type 4 is tied to RECORD_AUDIO here: both the denial and the later grant use that
        // permission.
        call("checkDevicePermissionForType", 4);
        Intent ask = shadowOf(mApp).getNextStartedActivity();
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, ask).setup().get();
        // The denial is delivered to the PermissionActivity that the request started, as the
        // system would deliver it.
        asking.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        JSCall denied = last("RNBridgeManager.checkDevicePermissionForType");
        assertEquals("reject", denied.method);
        // The reject carries the requested type, as the string "4", as its code.
        assertEquals("4", denied.args[0]);

        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("checkDevicePermissionForType", 4);
        // Once the permission is held, the call resolves true at once without starting
        // PermissionActivity.
        assertEquals(true, result("checkDevicePermissionForType"));
    }

    @Test
    public void switchToPermissionSettingsAppOpensTheAppDetails() {
        call("switchToPermissionSettingsApp");
        Intent settings = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent names the app by a package: Uri built from its package name.
        assertEquals("package:com.ixroria", settings.getDataString());
    }

    @Test
    public void uploadReportsProgressAndResolvesWithTheFileAndItsLocation() throws Exception {
        call("setupLeanCloud", "appId", "appKey");
        // A missing file is rejected immediately, before any upload starts.
        call("uploadFileWithLeanCloudSDK", "gone.mp4", new File(mApp.getFilesDir(), "gone.mp4").getPath(), Arguments.createMap());
        assertEquals("reject", last("RNBridgeManager.uploadFileWithLeanCloudSDK").method);
        // The 300 KiB body is large enough to produce progress states; the .meta file beside it
        // supplies the location fields merged into the result.
        File video = write(new File(mApp.getFilesDir(), "clip.mp4"), new byte[300 * 1024]);
        write(new File(video.getPath() + ".meta"), "{\"longitude\":1.5,\"latitude\":2.5,\"heading\":90}".getBytes());
        WritableMap videoMap = Arguments.createMap();
        videoMap.putString("userId", "u1");
        videoMap.putString("gameId", "g1");
        call("uploadFileWithLeanCloudSDK", "clip.mp4", video.getPath(), videoMap);
        // One answer, the earlier reject, is already recorded, so the wait ends when the upload's
        // answer arrives.
        waitFor("RNBridgeManager.uploadFileWithLeanCloudSDK", 1);

        ReadableMap uploaded = (ReadableMap) result("uploadFileWithLeanCloudSDK");
        assertEquals("g1", uploaded.getString("gameId"));
        assertEquals(1.5, uploaded.getDouble("longitude"), 0);
        // Fetching the returned URL gives back exactly as many bytes as the file holds.
        assertEquals(video.length(), new java.net.URL(uploaded.getString("url")).openStream().readAllBytes().length);
        List<ReadableMap> states = events("VIDEO_UPLOAD_STATE_CHANGED");
        // The second state is a progress report, and the last is success, carrying a videoObject
        // with the same fileId as the resolved result.
        assertEquals("progress", states.get(1).getString("state"));
        ReadableMap success = states.get(states.size() - 1);
        assertEquals("success", success.getString("state"));
        assertEquals(uploaded.getString("fileId"), success.getMap("videoObject").getString("fileId"));
    }

    @Test
    public void reUploadRetriesTheFailedUploadsAndSettlesOnce() throws Exception {
        // With nothing failed yet, the retry resolves true at once, even before the SDK is set up.
        call("reUploadFailedUploadVideos");
        assertEquals(true, result("reUploadFailedUploadVideos"));

        call("setupLeanCloud", "appId", "appKey");
        // While this file occupies that name, uploads are rejected, as the loop below asserts;
        // deleting it later lets the retries succeed.
        File store = write(new File(mApp.getFilesDir(), "avoscloud_files"), new byte[1]);
        for (String name : new String[]{"a.mp4", "b.mp4"}) {
            File video = write(new File(mApp.getFilesDir(), name), new byte[1024]);
            // Counts the answers before each call, so waitFor sees this upload's new answer.
            int answers = calls("RNBridgeManager.uploadFileWithLeanCloudSDK").size();
            call("uploadFileWithLeanCloudSDK", name, video.getPath(), Arguments.createMap());
            waitFor("RNBridgeManager.uploadFileWithLeanCloudSDK", answers);
            assertEquals("reject", last("RNBridgeManager.uploadFileWithLeanCloudSDK").method);
        }
        List<ReadableMap> states = events("VIDEO_UPLOAD_STATE_CHANGED");
        assertEquals("failed", states.get(states.size() - 1).getString("state"));

        assertTrue(store.delete());
        int before = calls("RNBridgeManager.reUploadFailedUploadVideos").size();
        call("reUploadFailedUploadVideos");
        waitFor("RNBridgeManager.reUploadFailedUploadVideos", before);
        // The extra wait and idle let any second answer arrive; exactly one more answer shows the
        // retry settles once.
        Thread.sleep(300);
        idle();
        assertEquals(before + 1, calls("RNBridgeManager.reUploadFailedUploadVideos").size());
        assertEquals(true, result("reUploadFailedUploadVideos"));
        states = events("VIDEO_UPLOAD_STATE_CHANGED");
        assertEquals("success", states.get(states.size() - 1).getString("state"));
    }

    @Test
    public void onVideoTagUploadedEmitsVideoTagUpdated() {
        WritableMap media = Arguments.createMap();
        media.putString("videoUrl", "http://example.com/v.mp4");
        media.putString("taggedUserNames", "Ann, Bob");
        WritableArray ids = Arguments.createArray();
        ids.pushString("u1");
        ids.pushString("u2");
        media.putArray("taggedUserIds", ids);
        WritableMap map = Arguments.createMap();
        map.putString("fileId", "f1");
        map.putMap("media", media);
        call("onVideoTagUploaded", map);

        ReadableMap event = events("VIDEO_TAG_UPDATED").get(0);
        assertEquals("http://example.com/v.mp4", event.getString(KTVideoTagMessage.VIDEO_URL));
        // The map carries no event id, so the tagged event id comes back as 0; the title is taken
        // from taggedUserNames.
        assertEquals(0, event.getInt(KTVideoTagMessage.TAGGED_EVENT_ID));
        assertEquals("Ann, Bob", event.getString(KTVideoTagMessage.TITLE));
        assertEquals("u2", event.getArray(KTVideoTagMessage.TAGGED_USERIDS).getString(1));
    }

    @Test
    public void cacheDirSizeClearCacheDirAndDeleteLocalVideo() throws Exception {
        // The cache size counts the external cache dir and the internal video dir: 1000 bytes in
        // each gives at least 2000.
        new File(FileUtil.getVideoInternalDir()).mkdirs();
        write(new File(mApp.getExternalCacheDir(), "a.bin"), new byte[1000]);
        write(new File(FileUtil.getVideoInternalDir(), "b.mp4"), new byte[1000]);
        call("getCacheDirSize");
        assertTrue(((ReadableMap) result("getCacheDirSize")).getDouble("cacheSize") >= 2000);
        call("clearCacheDir");
        assertEquals(true, result("clearCacheDir"));
        call("getCacheDirSize");
        // After clearCacheDir both locations count for nothing, so the size is 0.
        assertEquals(0, ((ReadableMap) result("getCacheDirSize")).getDouble("cacheSize"), 0);

        File video = write(new File(FileUtil.getVideoLocalDir(), "20240101-10_00_00.mp4"), new byte[10]);
        File thumb = write(new File(video.getPath() + ".png"), new byte[10]);
        // Deleting the video also removes its .png thumbnail beside it.
        call("deleteLocalVideo", video.getPath());
        assertFalse(video.exists() || thumb.exists());
    }

    @Test
    public void sendInviteTeamMembersImMsgSendsTheInviteToTheTeamRoom() {
        call("userDidLoginWithUserId", "u1", "Ann", "ann.png");
        idle();
        // The changed screen name is what the invite carries as its username attribute.
        call("userDidChangeScreenName", "Ann B", "annb.png");
        call("sendInviteTeamMembersIMMsg", "t1", "room1", "Ann invited Bob", "Bob");
        idle();
        final AVIMMessage[] lastMessage = new AVIMMessage[1];
        // The room's last message is fetched through a callback that runs when the looper is idled
        // below.
        ChatManagerWrapper.getInstance().getConversation("u1", "room1").getLastMessage(new AVIMSingleMessageQueryCallback() {
            @Override
            public void done(AVIMMessage message, AVIMException e) {
                lastMessage[0] = message;
            }
        });
        idle();
        KTTextMessage invite = (KTTextMessage) lastMessage[0];
        assertEquals("Ann invited Bob", invite.getText());
        // The invite carries its translation key as the I18n attribute beside the plain text.
        assertEquals("invite_players_text", invite.getAttrs().get("I18n"));
        assertEquals("Ann B", invite.getAttrs().get("username"));
        call("userDidLogout");
        idle();
    }

    @Test
    public void getChannelAndIsForeground() {
        call("getChannel");
        // The channel reported in this build is RELEASE.
        assertEquals("RELEASE", result("getChannel"));
        call("isForeground");
        assertEquals(true, result("isForeground"));
        // A process with the app's package at background importance makes isForeground false; with
        // the default process list it is true.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                mApp.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        call("isForeground");
        assertEquals(false, result("isForeground"));
    }

    @Test
    public void dispatchNativeEventAndDismissKeyboardPostOnEventBus() {
        Subscriber subscriber = new Subscriber();
        // Events must arrive before unregister in the finally block, so both posts are delivered
        // during the calls themselves.
        EventBus.getDefault().register(subscriber);
        try {
            WritableMap data = Arguments.createMap();
            data.putInt("scoreOurs", 2);
            call("dispatchNativeEvent", "onTagDone", "VideoTagging", data);
            call("dismissKeyboardOnNative");
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
        // The native event is posted first and the keyboard event second, in call order.
        RNBridgeNativeEvent event = (RNBridgeNativeEvent) subscriber.events.get(0);
        assertEquals("onTagDone", event.event);
        assertEquals("VideoTagging", event.fromModule);
        assertEquals(2, event.data.getInt("scoreOurs"));
        assertTrue(subscriber.events.get(1) instanceof KeyBoardEvent);
    }

    @Test
    public void exitAppEndsTheProcess() {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            call("exitApp");
            fail("exitApp returned");
        } catch (RuntimeException e) {
            // The bridge wraps the exception, so the exit status is read from the cause's message.
            assertEquals("exit 0", e.getCause().getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /**
     * EventBus finds the onEvent methods by name and parameter type, one per event class, which is
     * why the class and its methods are public.
     */
    public static class Subscriber {
        final List<Object> events = new ArrayList<>();

        public void onEvent(RNBridgeNativeEvent event) {
            events.add(event);
        }

        public void onEvent(KeyBoardEvent event) {
            events.add(event);
        }
    }

    /**
     * Arguments are passed positionally, as JS would pass them to RNBridgeManager.
     */
    private void call(String method, Object... args) {
        mManager.callNativeMethod("RNBridgeManager", method, args);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps every recorded call whose module matches, in recording order, so indexes follow time.
     */
    private List<JSCall> calls(String module) {
        List<JSCall> found = new ArrayList<>();
        for (JSCall call : mManager.getCurrentReactContext().getJSCalls()) {
            if (call.module.equals(module)) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * Fails with the module's name when nothing was recorded, instead of throwing an index error.
     */
    private JSCall last(String module) {
        List<JSCall> found = calls(module);
        assertTrue("no answer from " + module, found.size() > 0);
        return found.get(found.size() - 1);
    }

    /**
     * Asserts the last answer is a resolve and returns its first argument.
     */
    private Object result(String method) {
        JSCall answer = last("RNBridgeManager." + method);
        assertEquals("resolve", answer.method);
        return answer.args[0];
    }

    /**
     * Filters the emitter's calls by the event name in args[0] and returns their payload maps in
     * order.
     */
    private List<ReadableMap> events(String name) {
        List<ReadableMap> found = new ArrayList<>();
        for (JSCall call : calls("RCTNativeAppEventEmitter")) {
            if (name.equals(call.args[0])) {
                found.add((ReadableMap) call.args[1]);
            }
        }
        return found;
    }

    /** Uploads run on a worker thread and answer on the main looper: waits for the next answer. */
    private void waitFor(String module, int answersBefore) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds; it returns without failing, leaving the
        // callers' assertions to catch a missing answer, and the final idle delivers anything
        // posted at the end.
        for (int i = 0; i < 100 && calls(module).size() == answersBefore; i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
    }

    /**
     * Creates missing parent directories and overwrites any existing file.
     */
    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(bytes);
        }
        return file;
    }
}
