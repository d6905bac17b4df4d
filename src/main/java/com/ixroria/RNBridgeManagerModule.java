/*
 * Bridges the React Native JavaScript side to native Android features: chat, push, video upload
 * and tagging, permissions, updates, cache and capture screens. JS calls the @ReactMethod methods,
 * and native code reaches the module through the static getInstance() to push events back through
 * RCTNativeAppEventEmitter. Push binding is gated on static state: both userDidLoginWithUserId and
 * setupLeanCloud funnel into _checkIfCanInitPushService on the UI thread, so the installation is
 * tied to the user only after both have run, in either order. Uploads go through AVFile; failures
 * are remembered per local path in mMapFails and retried together by reUploadFailedUploadVideos,
 * whose AllUploadsPromise folds many outcomes into one promise. Other calls post EventBus events
 * to native screens or start capture and tag activities.
 */
package com.ixroria;

import android.content.Intent;
import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.ProgressCallback;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.event.KeyBoardEvent;
import com.avoscloud.leanchatlib.utils.NotificationUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.ixroria.capture.CaptureActivity;
import com.ixroria.capture.VideoTagActivity;
import com.ixroria.data.DBManager;
import com.ixroria.data.dao.UploadLocalVideo;
import com.ixroria.entity.FileUploadInfo;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTSystemMessage;
import com.ixroria.leancloud.entity.KTTextMessage;
import com.ixroria.leancloud.entity.KTVideoTagMessage;
import com.ixroria.leancloud.entity.PushMessage;
import com.ixroria.leancloud.event.ScrollToBottomEvent;
import com.ixroria.leancloud.event.VideoTagUploadedEvent;
import com.ixroria.leancloud.util.IMUtils;
import com.ixroria.leancloud.util.MessageHandlerRegister;
import com.ixroria.permission.PermissionManager;
import com.ixroria.permission.PermissionUtil;
import com.ixroria.util.AppUtils;
import com.ixroria.util.FileUtil;
import com.ixroria.util.LogUtil;
import com.ixroria.util.PreferenceUtils;
import com.ixroria.util.ReadableMapUtil;
import com.ixroria.widget.CommonProgressDialog;
import com.ixbetia.multichannel.ChannelUtil;
import com.ixbetia.updatehelper.UpdateHelper;
import com.ixbetia.updatehelper.listener.OnUpdateListener;
import com.ixbetia.updatehelper.pojo.UpdateInfo;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposed to JS under REACT_CLASS. The emit* methods all need mReactContext and an attached JS
 * runtime, so native callers go through getInstance() and may find it null before creation or
 * after onDestory.
 */
public class RNBridgeManagerModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "RNBridgeManager";
    /**
     * Static so native code can ask isJsRuntimeDidReady() before emitting, even without holding
     * the instance; set by jsRuntimeDidReady and cleared by onDestory.
     */
    private static boolean sJsRuntimeDidReady = false;
    /**
     * Single shared instance, created lazily by getInstance(ReactApplicationContext); the
     * no-argument getInstance() only reads it and returns null until then.
     */
    private static RNBridgeManagerModule sInstance = null;
    private ReactContext mReactContext;
    private String TAG = RNBridgeManagerModule.class.getSimpleName();
    /**
     * Shared between showHUD and hideHUD and only shown or dismissed on the UI queue thread; one
     * dialog per owner activity.
     */
    private CommonProgressDialog mProgressDialog;
    /**
     * Failed uploads keyed by local path, so a path appears at most once. Entries are added and
     * removed from the save callbacks and read by reUploadFailedUploadVideos.
     */
    private Map<String, FileUploadInfo> mMapFails = new HashMap<>();
    /**
     * Together with the two flags below, this forms the gate checked by
     * _checkIfCanInitPushService; written only on the UI thread.
     */
    private static String sUserId = null;
    private static boolean sIsLeanCloudInited = false;
    /**
     * Becomes true only after an installation save with a non-empty userId succeeds; userDidLogout
     * drops it to false at once.
     */
    private static boolean sIsPushServiceStarted = false;

    public RNBridgeManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
    }

    public static RNBridgeManagerModule getInstance() {
        return sInstance;
    }

    /**
     * Creates the instance on the first call only; later calls return the existing instance and
     * ignore the context passed in.
     */
    public static RNBridgeManagerModule getInstance(ReactApplicationContext reactContext) {
        if (sInstance == null) {
            sInstance = new RNBridgeManagerModule(reactContext);
        }
        return sInstance;
    }

    /**
     * Clears only the instance and the ready flag; sUserId and the LeanCloud and push flags are
     * static and survive, so a new instance sees the earlier login and setup state.
     */
    public static void onDestory() {
        sInstance = null;
        sJsRuntimeDidReady = false;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Called by JS once its runtime is ready to receive events.
     */
    @ReactMethod
    public void jsRuntimeDidReady() {
        sJsRuntimeDidReady = true;
    }

    public static boolean isJsRuntimeDidReady() {
        return sJsRuntimeDidReady;
    }

    @ReactMethod
    public void userDidLoginWithUserId(final String userId, final String userName, final String userAvatar) {
        LogUtil.d(TAG, "userDidLoginWithUserId =  " + userId + ", userName = " + userName + ", avatar = " + userAvatar);
        MessageHandlerRegister.getInstance().registerMessageHandlers();
        ChatManagerWrapper.getInstance().setUserInfo(userId, userName, userAvatar);
        ChatManagerWrapper.getInstance().putChatManager(userId, null);
        IMUtils.registerLCPushReceiver();

        if (getCurrentActivity() != null) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sUserId = userId;
                    _checkIfCanInitPushService();
                }
            });
        }
    }

    /**
     * Binds the installation only when a user is known, the SDK is initialized and no binding has
     * succeeded yet. Example: login first finds sIsLeanCloudInited false and does nothing;
     * setupLeanCloud then sets the flag, calls this again and the binding runs.
     */
    private synchronized void _checkIfCanInitPushService() {
        LogUtil.d("_checkIfCanInitPushService", "userId " + ((sUserId == null) ? "" : sUserId)  + " sIsLeanCloudInited "+ sIsLeanCloudInited
                + " sIsPushServiceStarted " + sIsPushServiceStarted);
        if ((sUserId != null) && sIsLeanCloudInited && !sIsPushServiceStarted) {
            setInstallationWithUserId(sUserId);
        }
    }

    /**
     * Writes userId onto the current installation and saves it asynchronously. On success it sets
     * MainActivity as the default push target. On failure the stack trace is printed and the
     * started flag is left as it was, so a later check can try again.
     */
    private void setInstallationWithUserId(final String userId) {
        AVInstallation installation = AVInstallation.getCurrentInstallation();
        installation.put("userId", userId);
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                if (null == e) {
                    PushService.setDefaultPushCallback(App.ctx, MainActivity.class);
                    // An empty userId is the logout case, so saving it leaves the flag false and
                    // the next login binds again.
                    sIsPushServiceStarted = !TextUtils.isEmpty(userId);
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    @ReactMethod
    public void userDidLogout() {
        MessageHandlerRegister.getInstance().unregisterMessageHandlers();
        ChatManagerWrapper.getInstance().closeWithCallback();
        IMUtils.unregisterLCPushReceiver();
        // Logout saves the installation with an empty userId, so pushes are no longer tied to the
        // previous user. The started flag drops at once, so a login that comes before this save
        // answers (or after it fails) binds its user.
        sIsPushServiceStarted = false;
        setInstallationWithUserId("");
    }

    @ReactMethod
    public void userDidChangeScreenName(final String userName, final String userAvatar) {
        ChatManagerWrapper.getInstance().setUserInfo(null, userName, userAvatar);
    }

    /**
     * Copies the score message fields into ON_GAME_STATE_CHANGED. The scores and times go out as
     * the strings the message holds, unlike emitEndGameSectionResult, which sends ints.
     */
    public void emitScoreMessage(KTScoreMessage msg) {
        LogUtil.d(TAG, "emitScoreMessage !!!");
        WritableMap event = Arguments.createMap();
        event.putString("gameConversationId", msg.getGameConversationId());
        event.putBoolean("isGameOver", msg.isGameOver());
        event.putString("scoreOurs", msg.getScoreOurs());
        event.putString("scoreTheirs", msg.getScoreTheirs());
        event.putString("scoreSection", msg.getScoreSection());
        event.putString("scoreTime", msg.getScoreTime());
        event.putString("updateTime", msg.getUpdateTime());
        event.putString("gameId", msg.getGameId());
        event.putString("scores", msg.getScores());
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("ON_GAME_STATE_CHANGED", event);
    }

    public void emitGameRoomReceivedNewVideo(String gameConversationId, String fileId, String videoUrl) {
        WritableMap event = Arguments.createMap();
        event.putString("gameConversationId", gameConversationId);
        event.putString("fileId", fileId);
        event.putString("videoUrl", videoUrl);
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("GAME_ROOM_RECEIVED_NEW_VIDEO", event);
    }

    /**
     * Nothing is emitted for a null or empty userId, so JS never gets a profile event without an
     * id.
     */
    public void emitShowUserProfile(String userId, String userName, String userAvatar){
        if (!TextUtils.isEmpty(userId)) {
            WritableMap event = Arguments.createMap();
            event.putString("id", userId);
            event.putString("name", userName);
            event.putString("avatar", userAvatar);
            mReactContext
                    .getJSModule(RCTNativeAppEventEmitter.class)
                    .emit("SHOW_USER_PROFILE", event);
        }
    }

    @ReactMethod
    public void showHUD(final String msg) {
        mReactContext.runOnUiQueueThread(new Runnable() {
            @Override
            public void run() {
                // The dialog is created once per activity on the UI queue and reused by later
                // showHUD calls, which only change its tip.
                if (mProgressDialog == null || mProgressDialog.getOwnerActivity() != getCurrentActivity()) {
                    // With no current activity the dialog is built on the application context and
                    // gets no owner, so the next call that has an activity replaces it.
                    mProgressDialog = new CommonProgressDialog(getCurrentActivity() != null ? getCurrentActivity() : getReactApplicationContext());
                    if (getCurrentActivity() != null) {
                        mProgressDialog.setOwnerActivity(getCurrentActivity());
                    }
                }
                mProgressDialog.setTip(msg);
                try {
                    mProgressDialog.show();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        });
    }

    @ReactMethod
    public void hideHUD() {
        if (mProgressDialog != null) {
            mReactContext.runOnUiQueueThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                }
            });
        }
    }

    @ReactMethod
    public void onVideoTagUploaded(ReadableMap map) {

        String fileId = ReadableMapUtil.getString(map, KTVideoTagMessage.FILE_ID);
        ReadableMap mediaMap = ReadableMapUtil.getMap(map, "media");
        if (mediaMap != null) {
            // Missing counts and the event id default to 0.
            int commentsCount = ReadableMapUtil.getInt(mediaMap, KTVideoTagMessage.COMMENTS_COUNT, 0);
            String taggedAudio = ReadableMapUtil.getString(mediaMap, KTVideoTagMessage.TAGGED_AUDIO);
            String videoUrl = ReadableMapUtil.getString(mediaMap, KTVideoTagMessage.VIDEO_URL);
            // When media lacks a height or width, 480 and 854 are used instead.
            int height = ReadableMapUtil.getInt(mediaMap, KTVideoTagMessage.HEIGHT, 480);
            int width = ReadableMapUtil.getInt(mediaMap, KTVideoTagMessage.WIDTH, 854);
            int taggedEventId = ReadableMapUtil.getInt(mediaMap, KTVideoTagMessage.TAGGED_EVENT_ID, 0);
            int likesCount = ReadableMapUtil.getInt(mediaMap, KTVideoTagMessage.LIKES_COUNT, 0);
            String thumbUrl = ReadableMapUtil.getString(mediaMap, KTVideoTagMessage.THUMB_URL);
            // The title attribute is taken from the "taggedUserNames" key, not from a title key.
            String title = ReadableMapUtil.getString(mediaMap, "taggedUserNames");
            String mediaId = ReadableMapUtil.getString(mediaMap, KTVideoTagMessage.MEDIA_ID);
            String[] taggedUserIds = ReadableMapUtil.getStringArray(mediaMap, KTVideoTagMessage.TAGGED_USERIDS);
            LogUtil.d(TAG, fileId + " === fileId " + ",,,,onVideoTagUploaded( )" + ",,, mediaId === " + mediaId);
            KTVideoTagMessage msg = new KTVideoTagMessage();
            Map<String, Object> msgMap = new HashMap<>();
            msgMap.put(KTVideoTagMessage.FILE_ID, fileId);
            msgMap.put(KTVideoTagMessage.COMMENTS_COUNT, commentsCount);
            msgMap.put(KTVideoTagMessage.TAGGED_AUDIO, taggedAudio);
            msgMap.put(KTVideoTagMessage.VIDEO_URL, videoUrl);
            msgMap.put(KTVideoTagMessage.HEIGHT, height);
            msgMap.put(KTVideoTagMessage.WIDTH, width);
            msgMap.put(KTVideoTagMessage.TAGGED_EVENT_ID, taggedEventId);
            msgMap.put(KTVideoTagMessage.LIKES_COUNT, likesCount);
            msgMap.put(KTVideoTagMessage.THUMB_URL, thumbUrl);
            msgMap.put(KTVideoTagMessage.TITLE, title);
            msgMap.put(KTVideoTagMessage.MEDIA_ID, mediaId);
            msgMap.put(KTVideoTagMessage.TAGGED_USERIDS, taggedUserIds);
            msg.setAttrs(msgMap);

            EventBus.getDefault().post(new VideoTagUploadedEvent(msg));
            emitVideoTagUpdated(videoUrl, taggedEventId, taggedUserIds, taggedAudio, title);
        }
    }

    /**
     * A null taggedUserIds becomes an empty array, so JS always receives an array under
     * TAGGED_USERIDS.
     */
    public void emitVideoTagUpdated(String videoUrl, int taggedEventId,
                                    String[] taggedUserIds, String taggedAudio, String title) {
        WritableMap event = Arguments.createMap();
        event.putString(KTVideoTagMessage.VIDEO_URL, videoUrl);
        event.putInt(KTVideoTagMessage.TAGGED_EVENT_ID, taggedEventId);
        event.putString(KTVideoTagMessage.TAGGED_AUDIO, taggedAudio);
        event.putString(KTVideoTagMessage.TITLE, title);
        WritableArray wa = Arguments.createArray();
        if (taggedUserIds != null) {
            for (String tmp : taggedUserIds) {
                wa.pushString(tmp);
            }
        }
        event.putArray(KTVideoTagMessage.TAGGED_USERIDS, wa);
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("VIDEO_TAG_UPDATED", event);
    }

    public void emitUpdateGameBanner(String gameId, int type) {
        WritableMap event = Arguments.createMap();
        event.putString("gameId", gameId);
        event.putInt("type", type);
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("UPDATED_GAME_BANNER", event);
    }

    /**
     * Builds SAVE_VIDEO_TAG with two kinds of absence. A taggedEventId of 0, or a null taggedAudio
     * or title, is sent as an explicit null key, while a null fileId or mediaId leaves the key
     * out. Both id arrays are always present, empty when their input is null.
     */
    public void emitSaveVideoTag(String videoUrl, int taggedEventId, ArrayList<String> taggedUserIds,
                                 String taggedAudio, String title, String fileId, String mediaId,
                                 ReadableArray newGameParticipantsIds) {
        WritableMap event = Arguments.createMap();
        event.putString(KTVideoTagMessage.VIDEO_URL, videoUrl);
        // 0 stands for no tagged event, so JS receives null rather than 0.
        if (taggedEventId != 0) {
            event.putInt(KTVideoTagMessage.TAGGED_EVENT_ID, taggedEventId);
        } else {
            event.putNull(KTVideoTagMessage.TAGGED_EVENT_ID);
        }
        
        if (taggedAudio != null) {
            event.putString(KTVideoTagMessage.TAGGED_AUDIO, taggedAudio);
        } else {
            event.putNull(KTVideoTagMessage.TAGGED_AUDIO);
        }
        
        if (title != null) {
            event.putString(KTVideoTagMessage.TITLE, title);
        } else {
            event.putNull(KTVideoTagMessage.TITLE);
        }

        if (fileId != null)  {
            event.putString(KTVideoTagMessage.FILE_ID, fileId);
        }

        if (mediaId != null)  {
            // Sent under the literal "mediaId" rather than a KTVideoTagMessage constant, so JS
            // must read that exact key.
            event.putString("mediaId", mediaId);
        }

        WritableArray array = Arguments.createArray();
        if (null != newGameParticipantsIds) {
            for (int i = 0; i < newGameParticipantsIds.size(); i++) {
                array.pushString(newGameParticipantsIds.getString(i));
            }
        }
        event.putArray("newGameParticipantsIds", array);
        WritableArray wa = Arguments.createArray();
        if (taggedUserIds != null) {
            for (String tmp : taggedUserIds) {
                wa.pushString(tmp);
            }
        }
        event.putArray(KTVideoTagMessage.TAGGED_USERIDS, wa);

        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("SAVE_VIDEO_TAG", event);
    }

    @ReactMethod
    public void switchToPermissionSettingsApp() {
        PermissionUtil.jumpAppDetailSettings(mReactContext);
    }

    @ReactMethod
    public void checkDevicePermissionForType(int type, final Promise promise) {
        final String[] permissions = PermissionUtil.getPermissionsFromRN(type);
        if (permissions.length == 0) {
            promise.resolve(true);
        } else {
            PermissionManager.getInstance(App.ctx).requestPermissions(App.ctx, new PermissionManager.OnRequestListener() {
                @Override
                public void onSuccess() {
                    promise.resolve(true);
                }

                @Override
                public void onFail() {
                    // This callback names no permission, so the first requested one is reported;
                    // the else branch guarantees the array is non-empty.
                    promise.reject(String.valueOf(PermissionUtil.getPermissionCode(permissions[0])), permissions[0] + " was denied!");
                }

                @Override
                public void onFail(String deniedpermissonName) {
                    promise.reject(String.valueOf(PermissionUtil.getPermissionCode(deniedpermissonName)), deniedpermissonName + " was denied!");
                }
            }, null, permissions);
        }
    }

    @ReactMethod
    public void dismissKeyboardOnNative() {
        EventBus.getDefault().post(new KeyBoardEvent());
    }

    /**
     * Builds the conversation list preview. A null message is ignored. Example: a text "hi" from
     * user "Ann" gives "Ann: hi", while a KTSystemMessage whose type NotificationUtils shows as
     * system UI gets no name prefix. The unread count is included only when above 0, so 0 or a
     * negative value leaves the key absent.
     */
    public void emitUpdateConversation(AVIMMessage avimMsg, int unread) {
        if (null == avimMsg) {
            return;
        }
        String msg = IMUtils.getMsgContentForShow(avimMsg);
        msg = NotificationUtils.processMsg(msg);
        WritableMap event = Arguments.createMap();
        event.putString("id", avimMsg.getConversationId());
        boolean isShowName = true;
        if (avimMsg instanceof KTSystemMessage) {
            int type = ((KTSystemMessage)avimMsg).getType();
            if (NotificationUtils.isShowSystemMsgUI(type)) {
                isShowName = false;
            }
        }
        event.putString("text", (isShowName ? (IMUtils.getSimpleUserInfo(avimMsg).getUserName() + ": ") : "") + msg);
        // WritableMap has no long setter; a millisecond timestamp fits exactly in a double.
        event.putDouble("timestamp", avimMsg.getTimestamp());
        if (unread > 0) {
            event.putInt("unread", unread);
        }
        LogUtil.d(TAG, avimMsg.getTimestamp() + " = timestamp, id = " + avimMsg.getConversationId() + ", msg = " +  msg +", unread = " + unread);
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("UPDATE_CONVERSATION", event);
    }

    /**
     * A null or empty id emits nothing.
     */
    public void emitGotoConversation(String conversationId) {
        if (!TextUtils.isEmpty(conversationId)) {
            WritableMap map = Arguments.createMap();
            map.putString("conversationId", conversationId);
            mReactContext
                    .getJSModule(RCTNativeAppEventEmitter.class)
                    .emit("GOTO_CONVERSATION", map);
        }
    }

    /**
     * A null or empty path emits nothing.
     */
    public void emitHandleOpenUrl(String path) {
        if (!TextUtils.isEmpty(path)) {
            WritableMap map = Arguments.createMap();
            map.putString("path", path);
            mReactContext
                    .getJSModule(RCTNativeAppEventEmitter.class)
                    .emit("OPEN_URL", map);
        }
    }

    /**
     * All three push emitters below share SYSTEM_PUSH_MESSAGE; this one sends only the push type,
     * converted to a string, while the other two send teamId and gameId.
     */
    public void emitGoToTop10(PushMessage pushMessage) {
        LogUtil.d(TAG, "emitGoToTop10 push message type = " + pushMessage.getType());
        WritableMap map = Arguments.createMap();
        map.putString("type", String.valueOf(pushMessage.getType()));
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("SYSTEM_PUSH_MESSAGE", map);
    }

    public void emitGoToGameRoom(String teamId, String gameId) {
        LogUtil.d(TAG, teamId + " = teamId, " + "goToGameRoom, gameId = " + gameId);
        WritableMap map = Arguments.createMap();
        map.putString("teamId", teamId);
        map.putString("gameId", gameId);
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("SYSTEM_PUSH_MESSAGE", map);
    }

    /**
     * Sends the same keys as emitGoToGameRoom under the same event name.
     */
    public void emitGoToGameRecap(String teamId, String gameId) {
        LogUtil.d(TAG, teamId + " = teamId, " + "goToGameRecap, gameId = " + gameId);
        WritableMap map = Arguments.createMap();
        map.putString("teamId", teamId);
        map.putString("gameId", gameId);
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("SYSTEM_PUSH_MESSAGE", map);
    }

    /**
     * Emitted with a null payload, so JS listeners receive no data.
     */
    public void emitShowLocalAlbum() {
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("SHOW_LOCAL_ALBUM_SHARE", null);
    }

    @ReactMethod
    public void reUploadFailedUploadVideos(final Promise promise) {
        // Every queued retry reports through VIDEO_UPLOAD_STATE_CHANGED; the promise is settled
        // once, when the last retry ends (at once when there is none).
        ArrayList<FileUploadInfo> fails = new ArrayList<>(mMapFails.values());
        // The count is fixed before any retry starts, so each retry must settle the wrapper
        // exactly once for the outer promise to settle.
        AllUploadsPromise allUploads = new AllUploadsPromise(fails.size(), promise);
        for (FileUploadInfo info : fails) {
            uploadFileWithLeanCloudSDK(info.fileName, info.localPath, info.objMap, allUploads);
        }
    }

    /**
     * Resolves true once all of count uploads succeeded, or rejects once the last one ends if any
     * failed.
     */
    private static class AllUploadsPromise implements Promise {
        private final Promise mPromise;
        /**
         * Counts down once per settled upload; the outer promise settles when it reaches 0.
         */
        private int mPending;
        /**
         * Sticky: a single failure makes the final outcome a rejection, whatever order the
         * outcomes arrive in.
         */
        private boolean mFailed = false;

        AllUploadsPromise(int count, Promise promise) {
            mPromise = promise;
            mPending = count;
            // With no uploads, settle would never run, so the outer promise is resolved here.
            if (count == 0) {
                promise.resolve(true);
            }
        }

        /**
         * Synchronized because upload callbacks may arrive on different threads. Example with
         * count 3: resolve, reject, resolve leaves mFailed true after the second, and the third
         * brings mPending to 0, so the outer promise is rejected. Any settle beyond the count
         * takes mPending below 0, and it never matches 0 again.
         */
        private synchronized void settle(boolean failed) {
            mFailed |= failed;
            if (--mPending == 0) {
                if (mFailed) {
                    mPromise.reject("reUploadFailedUploadVideos fail!");
                } else {
                    mPromise.resolve(true);
                }
            }
        }

        @Override
        public void resolve(Object value) {
            settle(false);
        }

        @Override
        public void reject(String code, String message) {
            settle(true);
        }

        @Override
        public void reject(String code, Throwable e) {
            settle(true);
        }

        @Override
        public void reject(Throwable e) {
            settle(true);
        }

        @Override
        public void reject(String message) {
            settle(true);
        }
    }

    @ReactMethod
    public void uploadFileWithLeanCloudSDK(String fileName, final String localPath, final ReadableMap videoMap, final Promise promise) {
        LogUtil.d(TAG, "uploadFileWithLeanCloudSDK() file path = " + localPath);
        final UploadLocalVideo uploadLocalVideo = null;
        if (null != uploadLocalVideo) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int progress = 0;
                    while (true) {
                        try {
                            Thread.sleep(400L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        progress += 25;
                        if (progress > 100) {
                            emitFileUploadProgress("success", uploadLocalVideo.getLocalPath(), 100, videoMap, uploadLocalVideo.getVideoUrl(), uploadLocalVideo.getFileId());
                            WritableMap map = Arguments.createMap();
                            map.merge(videoMap);
                            map.putString("url", uploadLocalVideo.getVideoUrl());
                            map.putString("fileId", uploadLocalVideo.getFileId());
                            promise.resolve(map);
                            return;
                        } else {
                            emitFileUploadProgress("progress", uploadLocalVideo.getLocalPath(), progress, videoMap, uploadLocalVideo.getVideoUrl(), uploadLocalVideo.getFileId());
                        }
                    }
                }
            }).start();
        } else {
            try {
                // Throws FileNotFoundException when nothing exists at localPath, which is handled
                // by the catch at the end.
                final AVFile file = AVFile.withAbsoluteLocalPath(fileName, localPath);
                Map<String, Object> metaData = file.getMetaData();
                if (null != metaData) {
                    // Missing keys default to "", and the isEmpty checks below then skip them, so
                    // no empty metadata values are written.
                    String userId = ReadableMapUtil.getString(videoMap, "userId", "");
                    String teamId = ReadableMapUtil.getString(videoMap, "teamId", "");
                    String gameId = ReadableMapUtil.getString(videoMap, "gameId", "");
                    if (!TextUtils.isEmpty(userId)) {
                        metaData.put("owner", userId);
                    }

                    if (!TextUtils.isEmpty(teamId)) {
                        metaData.put("teamId", teamId);
                    }

                    if (!TextUtils.isEmpty(gameId)) {
                        metaData.put("gameId", gameId);
                    }
                }
                // The first callback reports completion, the second reports progress as an integer
                // percent.
                file.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (e == null) {
                            LogUtil.d(TAG, localPath + " uploadFileWithLeanCloudSDK success file id = " + file.getObjectId());
                            // JS gets the success event before the promise resolves.
                            emitFileUploadProgress("success", localPath, 100, videoMap, file.getUrl(), file.getObjectId());
                            // The upload is recorded against the local path with the server object
                            // id and URL.
                            DBManager.getInstance().saveUploadLocalVideo(localPath, file.getObjectId(), file.getUrl());
                            // A later reUploadFailedUploadVideos will not retry this path again.
                            mMapFails.remove(localPath);
                            WritableMap map = Arguments.createMap();
                            // The result starts as a copy of every field JS sent in videoMap, then
                            // url and fileId are added.
                            map.merge(videoMap);
                            map.putString("url", file.getUrl());
                            map.putString("fileId", file.getObjectId());

                            // Location data recorded beside the video is passed on with the result
                            File metaFile = new File(localPath+".meta");
                            if (metaFile.exists()) {
                            	// try-with-resources closes the reader. Lines are joined with no
                            	// separator, so JSON spread over several lines still parses as one
                            	// object.
                            	try (BufferedReader reader  = new BufferedReader(new FileReader(metaFile))) {
                            		String line;
                            		StringBuilder builder = new StringBuilder();
                            		while ((line = reader.readLine())!= null) {
                            			builder.append(line);
                            		}

                            		// An empty meta file adds nothing.
                            		if (builder.length() > 0) {
                            			JSONObject json = new JSONObject(builder.toString());
                            			// Only these three keys are copied, each as a double; any
                            			// other keys in the file are ignored.
                            			String[] keys = new String[] {"longitude","latitude", "heading"};
                            			for (String key : keys) {
		                           			if (json.has(key)) {
		                           				map.putDouble(key, json.getDouble(key));
		                           			}
	                           			}
                           			}
                            	} catch(IOException | JSONException ex) {

                            	}
                            }
                            // If the meta file cannot be read or parsed, the error is swallowed
                            // and the result resolves without location fields.
                            promise.resolve(map);
                        } else {
                            LogUtil.d(TAG, "uploadFileWithLeanCloudSDK fail! ");
                            // Reported with progress 0 and no url or fileId, so videoObject
                            // carries only the fields JS sent.
                            emitFileUploadProgress("failed", localPath, 0, videoMap, null, null);
                            // The first failure for a path is kept; a later failure for that path
                            // does not replace its stored fileName or videoMap.
                            if (!mMapFails.containsKey(localPath)) {
                                mMapFails.put(localPath, new FileUploadInfo(fileName, localPath, videoMap));
                            }
                            promise.reject("uploadFileWithLeanCloudSDK fail!");
                        }
                    }
                }, new ProgressCallback() {
                    @Override
                    public void done(Integer integer) {
                        LogUtil.d(TAG, localPath + " uploadFileWithLeanCloudSDK progress = " + integer);
                        // The integer percent becomes a 0 to 1 fraction in emitFileUploadProgress.
                        emitFileUploadProgress("progress", localPath, integer, videoMap, null, null);
                    }
                });
            } catch (FileNotFoundException e) {
                // A missing file is reported and rejected but never added to mMapFails, so
                // reUploadFailedUploadVideos will not retry it.
                e.printStackTrace();
                LogUtil.d(TAG, "uploadFileWithLeanCloudSDK fail!! ");
                emitFileUploadProgress("failed", localPath, 0, videoMap, null, null);
                promise.reject("uploadFileWithLeanCloudSDK", e);
            }
        }
    }

    @ReactMethod
    public void sendInviteTeamMembersIMMsg(String teamId, final String teamRoomId, final String msgText, String teamMembersNames) {
        AVIMConversation conversation = ChatManagerWrapper.getInstance().getConversation(ChatManagerWrapper.getInstance().getUserId(), teamRoomId);
        if (null != conversation) {
            final KTTextMessage msg = new KTTextMessage();
            msg.setText(msgText);
            Map<String, Object> map = IMUtils.getCommonAVIMMessageAttrs();
            map.put("I18n", App.ctx.getString(R.string.invite_players));
            map.put("I18n_Vars", new String[]{teamMembersNames});
            msg.setAttrs(map);
            conversation.sendMessage(msg, new AVIMConversationCallback() {
                @Override
                public void done(AVIMException e) {
                    if (null == e) {
                        LogUtil.d(TAG, msgText + " sendInviteTeamMembersIMMsg success!");
                        EventBus.getDefault().post(new ScrollToBottomEvent(teamRoomId, msg));
                    } else {
                        LogUtil.d(TAG, msgText + " sendInviteTeamMembersIMMsg fail!!!");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @ReactMethod
    public void getChannel(Promise promise) {
        String channel = ChannelUtil.getChannel(mReactContext);
        if (!TextUtils.isEmpty(channel)) {
            promise.resolve(channel);
        } else {
            promise.resolve("RELEASE");
        }
    }

    @ReactMethod
    public void isForeground(Promise promise) {
        boolean isForeground = AppUtils.isForeground(mReactContext);
        promise.resolve(isForeground);
    }

    @ReactMethod
    public void openHighlightCapture(Integer duration, Boolean highQuality, String conversationId) {
        Intent intent = new Intent(mReactContext, CaptureActivity.class);
        intent.putExtra("duration", duration);
        intent.putExtra("highQuality", highQuality);
        intent.putExtra("conversationId", conversationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void dispatchNativeEvent(String event, String fromModule, ReadableMap data) {
        EventBus.getDefault().post(new RNBridgeNativeEvent(event, fromModule, data));
    }

    @ReactMethod
    public void openVideoTagReview(ReadableMap tagData) {
        String videoUrl = ReadableMapUtil.getString(tagData, "videoUrl");
        if (null == videoUrl || videoUrl.length() == 0) {
            LogUtil.d(TAG, "null videoUrl in openVideoTagReview");
            return;
        }
        Intent intent = new Intent(mReactContext, VideoTagActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("taggedEventId", ReadableMapUtil.getInt(tagData, "taggedEventId", 0));
        String[] userIds = ReadableMapUtil.getStringArray(tagData, "taggedUserIds");
        if (null != userIds) {
            intent.putStringArrayListExtra("taggedUserIds", new ArrayList<>(Arrays.asList(userIds)));
        }
        String taggedAudio = ReadableMapUtil.getString(tagData, "taggedAudio");
        if (null != taggedAudio && !taggedAudio.isEmpty()) {
            intent.putExtra("taggedAudio", taggedAudio);
        }
        intent.putExtra("fileId", ReadableMapUtil.getString(tagData, "fileId"));
        String mediaId = ReadableMapUtil.getString(tagData, "mediaId");
        if (null == mediaId) {
            mediaId = ReadableMapUtil.getString(tagData, "id");
        }
        intent.putExtra("mediaId", mediaId);

        intent.putExtra("taggedUserNames", ReadableMapUtil.getString(tagData, "taggedUserNames"));
        getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void checkUpdate(final Promise promise) {
        UpdateHelper.getInstance().check(true, new OnUpdateListener() {
            @Override
            public void onStartCheck() {

            }

            @Override
            public void onFinishCheck(UpdateInfo info) {
                promise.resolve(info != null);
            }

            @Override
            public void onDownloading(int progress) {
            }
        });
    }

    @ReactMethod
    public void isHasUpdateVersion(Promise promise) {
        promise.resolve(UpdateHelper.getInstance().isHasUpdateVersion());
    }

    /**
     * Emits LOCAL_VIDEOS_TIP only when the local video directory has entries and the first-capture
     * preference is still set. The preference is cleared before emitting, so the tip is sent once.
     */
    public void emitHasLocalVideos() {
        File videoFile = new File(FileUtil.getVideoLocalDir());
        if (videoFile.isDirectory()) {
            String[] files = videoFile.list();
            if (files.length > 0 && PreferenceUtils.getInstance().isFirstCapture()) {
                PreferenceUtils.getInstance().setFirstCapture();
                WritableMap map = Arguments.createMap();
                mReactContext
                        .getJSModule(RCTNativeAppEventEmitter.class)
                        .emit("LOCAL_VIDEOS_TIP", map);
            }
        }
    }

    /**
     * Progress is a percent turned into a fraction, e.g. 25 becomes 0.25. The division is done in
     * float and then widened, so 33 arrives as about 0.33000001. videoObject is a copy of videoMap
     * with url and fileId added only when non-empty, and it is left out when videoMap is null.
     */
    public void emitFileUploadProgress(String state, String localPath, int progress, ReadableMap videoMap, String fileUrl, String fileId) {
        WritableMap event = Arguments.createMap();
        event.putString("state", state);
        event.putString("localPath", localPath);
        event.putDouble("progress", (float)progress / 100.0f);
        if (null != videoMap) {
            WritableMap value = Arguments.createMap();
            value.merge(videoMap);
            if (!TextUtils.isEmpty(fileUrl)) {
                value.putString("url", fileUrl);
            }
            if (!TextUtils.isEmpty(fileId)) {
                value.putString("fileId", fileId);
            }
            event.putMap("videoObject", value);
        }
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("VIDEO_UPLOAD_STATE_CHANGED", event);
    }

    @ReactMethod
    public void getCacheDirSize(final Promise promise) {
        long cacheSize = 0;
        if (App.ctx.getExternalCacheDir() != null) {
            cacheSize = FileUtil.getDirSize(App.ctx.getExternalCacheDir());
        }
        cacheSize += FileUtil.getDirSize(new File(FileUtil.getVideoInternalDir()));
        WritableMap map = Arguments.createMap();
        map.putDouble("cacheSize", cacheSize);
        promise.resolve(map);
    }

    @ReactMethod
    public void clearCacheDir(Promise promise) {

        // Both directories are always cleared, since each result is computed before they are
        // combined.
        boolean result1 = FileUtil.clearDir(App.ctx.getExternalCacheDir());
        boolean result2 = FileUtil.clearDir(new File(FileUtil.getVideoInternalDir()));
        // A partial failure resolves false instead of rejecting.
        if ((result1 && result2)) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    public void emitQuickCaptureResult(String local_path, boolean is_success) {
        WritableMap event = Arguments.createMap();
        event.putString("localPath", local_path);
        event.putBoolean("isSuccess", is_success);
        // JS listeners must use this exact event name.
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("QUICK_CAPTURE_RESLUT", event);
    }

    /**
     * Scores are sent as ints here, not as strings as in emitScoreMessage.
     */
    public void emitEndGameSectionResult(int scoreOurs, int scoreTheirs, String endType) {
        WritableMap event = Arguments.createMap();
        event.putInt("scoreOurs", scoreOurs);
        event.putInt("scoreTheirs", scoreTheirs);
        event.putString("endType", endType);
        mReactContext
                .getJSModule(RCTNativeAppEventEmitter.class)
                .emit("END_GAME_SECTION_RESULT", event);
    }

    @ReactMethod
    public void deleteLocalVideo(String videoUrl) {
        // The argument is used as a local file path; the file and the same path with ".png"
        // appended are both deleted.
        FileUtil.deleteFile(videoUrl);
        FileUtil.deleteFile(videoUrl + ".png");
    }

    @ReactMethod
    public void setupLeanCloud(final String leancloudAppId, final String leancloudAppKey) {
        if (getCurrentActivity() != null) {
            getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AVOSCloud.initialize(App.ctx, leancloudAppId, leancloudAppKey);
                            AVOSCloud.setLastModifyEnabled(true);
                            AVOSCloud.setDebugLogEnabled(false);

                            sIsLeanCloudInited = true;
                            _checkIfCanInitPushService();
                        }
                    }
            );
        }
    }

    @ReactMethod
    public void exitApp() {
        // Ends the process at once with status 0; onDestory and any pending upload or save
        // callbacks do not run.
        System.exit(0);
    }
}
