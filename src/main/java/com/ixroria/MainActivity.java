/*
 * The single React Native host activity, which also routes system intents into JavaScript and
 * handles results from the camera, gallery and crop screens. Incoming intents are queued on
 * mHandler and retried every second until RNBridgeManagerModule reports that the JS runtime is
 * ready; processIntent then maps each action to a navigation event. An RxBus subscription shows or
 * hides one shared progress dialog. The update helper receives a callback that relaunches into the
 * updater and asks for storage permission. The static sActivity and transition fields expose the
 * live instance and the current lifecycle phase to other code.
 */
package com.ixroria;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.utils.NotificationUtils;
import com.avoscloud.leanchatlib.utils.ProviderPathUtils;
import com.crashlytics.android.Crashlytics;
import com.facebook.react.ReactActivity;
import com.ixroria.imagepicker.ImagePickerModule;
import com.ixroria.leancloud.entity.KTSystemMessage;
import com.ixroria.leancloud.entity.PushMessage;
import com.ixroria.leancloud.event.SendEvent;
import com.ixroria.leancloud.util.MessageHandlerRegister;
import com.ixroria.permission.PermissionManager;
import com.ixroria.rxbus.RxBus;
import com.ixroria.rxbus.event.HideProgressEvent;
import com.ixroria.rxbus.event.ShowProgressEvent;
import com.ixroria.util.LogUtil;
import com.ixbetia.updatehelper.UpdateHelper;
import com.ixbetia.updatehelper.ui.UpdateActivity;
import com.ixbetia.updatehelper.utils.Constants;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class MainActivity extends ReactActivity {
    private String TAG = MainActivity.class.getSimpleName();

    /**
     * Holds the current instance from onCreate until onDestroy; getActivity returns null outside
     * that window.
     */
    private static Activity sActivity;
    /**
     * Holds 1 while super.onResume runs, 2 while super.onPause runs, and 0 otherwise. Code called
     * from inside those super calls can use getTransition to tell which phase it is in.
     */
    private static int transition = 0;

    private ProgressDialog mDialog;
    private CompositeSubscription mSubscription;
    /**
     * The only message type mHandler acts on; msg.obj carries the Intent to route.
     */
    private final int MSG_INTENT = 0;
    /**
     * -1 means no flags have been saved yet. onPause stores the decor view's system UI flags so
     * that onResume can reapply them.
     */
    private int uiOptions = -1;

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "IxroRia";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        LogUtil.d(TAG, "onCreate()");
        Fabric.with(this, new Crashlytics());
        mDialog = new ProgressDialog(this);
        mSubscription = new CompositeSubscription();
        // Bus events can arrive on any thread, so dialog changes are posted to the UI thread.
        // Events other than the two progress types are ignored, and a hide event only dismisses a
        // dialog that is showing.
        mSubscription.add(RxBus.getInstance().toObserverable().subscribe(new Action1<Object>() {
            @Override
            public void call(final Object event) {
                LogUtil.d(TAG, "call " + event);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (event instanceof ShowProgressEvent) {
                            mDialog.show();
                        } else if (event instanceof HideProgressEvent) {
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        }
                    }
                });
            }
        }));
        final Intent intent = getIntent();
        // After one second the launch intent goes through the retrying handler. Separately, after
        // three seconds, the activity either opens the updater (when started with the updater
        // flag) or runs an update check if a chat user id exists.
        if (intent != null) {
            Message msg = mHandler.obtainMessage(MSG_INTENT);
            msg.obj = intent;
            mHandler.sendMessageDelayed(msg, 1000);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (intent.getBooleanExtra(Constants.PARAM_START_UPDATER, false)) {
                        startUpdateActivity(intent);
                        return;
                    }
                    String userId = ChatManagerWrapper.getInstance().getUserId();
                    if (!TextUtils.isEmpty(userId)) {
                        UpdateHelper.getInstance().check(userId);
                    }
                }
            }, 3000);
        }
        setUpdateHelperCallBack();

        // Starts with both bars hidden. The local uiOptions shadows the field, so the field stays
        // -1 until the first onPause saves real flags.
        View decorView = getWindow().getDecorView();
// Hide both the navigation bar and the status bar.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    private void startUpdateActivity(Intent intent) {
        // Copies the dialog type (default -1) and the serialized updateInfo from the triggering
        // intent into the UpdateActivity launch.
        Intent i = new Intent(this, UpdateActivity.class);
        i.putExtra(Constants.PARAM_SHOW_DIALOG_TYPE, intent.getIntExtra(Constants.PARAM_SHOW_DIALOG_TYPE, -1));
        i.putExtra("updateInfo", intent.getSerializableExtra("updateInfo"));
        startActivity(i);
    }

    private void setUpdateHelperCallBack() {
        // getStartActivity builds a new-task intent back into this activity that carries
        // PARAM_START_UPDATER; onCreate or onNewIntent then turns that flag into
        // startUpdateActivity.
        UpdateHelper.getInstance().setUpdateApkCallBack(new UpdateHelper.CallBack() {
            @Override
            public Intent getStartActivity() {
                Intent i = new Intent(App.ctx, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(Constants.PARAM_START_UPDATER, true);
                return i;
            }

            @Override
            public void requestPremission(final UpdateHelper.RequestPremission premission) {
                // Requests WRITE_EXTERNAL_STORAGE with a rationale string. Both onFail variants
                // map to the same failure, so the update helper only ever sees success or fail.
                PermissionManager.getInstance(MainActivity.this)
                        .requestPermissions(MainActivity.this, new PermissionManager.OnRequestListener() {
                            @Override
                            public void onSuccess() {
                                premission.success();
                            }

                            @Override
                            public void onFail() {
                                premission.fail();
                            }

                            @Override
                            public void onFail(String deniedPermissionName) {
                                premission.fail();
                            }
                        }, getString(com.ixbetia.updatehelper.R.string.allow_storage_permission_android),
                        "android.permission.WRITE_EXTERNAL_STORAGE");
            }
        });
    }

    @Override
    protected void onResume() {
        transition = 1;
        super.onResume();

        transition = 0;
        LogUtil.d(TAG, "onResume");

        // Reapplies the flags saved in onPause. setFlags with the FLAG_TRANSLUCENT_NAVIGATION mask
        // changes only that bit: it is set when the saved value equals exactly
        // SYSTEM_UI_FLAG_FULLSCREEN and cleared otherwise. For example, a saved
        // FULLSCREEN|HIDE_NAVIGATION is not equal, so the bit is cleared.
        if (uiOptions != -1) {
            Window w = getWindow();
            View decorView = w.getDecorView();
            decorView.setSystemUiVisibility(uiOptions);
            w.setFlags(uiOptions == View.SYSTEM_UI_FLAG_FULLSCREEN ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION : 0,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
    }

    @Override
    protected void onPause() {
        transition = 2;
        super.onPause();

        transition = 0;

        // Captured on every pause so that the next onResume reapplies the same flags.
        uiOptions = getWindow().getDecorView().getSystemUiVisibility();
    }

    /**
     * Maps each intent action to a single RNBridgeManagerModule emit. mHandler calls it only once
     * the JS runtime reports ready, so the JavaScript side is running when events are emitted.
     */
    private void processIntent(Intent intent) {
        if (intent != null) {
            if ("com.ixbetia.bristol.receivedimmsg".equals(intent.getAction())) {
                String conversationId = intent.getStringExtra("conversationId");
                // Without a system push payload the intent opens its conversation. With one, the
                // message type picks the game room or the recap, and otherwise falls back to the
                // conversation.
                KTSystemMessage pushMessage = intent.getParcelableExtra("systemPushMessage");
                if (pushMessage == null) {
                    RNBridgeManagerModule.getInstance().emitGotoConversation(conversationId);
                } else {
                    if (NotificationUtils.gotoGameRoom(pushMessage.getType())) {
                        RNBridgeManagerModule.getInstance().emitGoToGameRoom(pushMessage.getTeamId(), pushMessage.getGameId());
                    } else if (NotificationUtils.gotoRecap(pushMessage.getType())) {
                        RNBridgeManagerModule.getInstance().emitGoToGameRecap(pushMessage.getTeamId(), pushMessage.getGameId());
                    } else {
                        RNBridgeManagerModule.getInstance().emitGotoConversation(conversationId);
                    }
                }
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                String data = intent.getDataString();
                LogUtil.d(TAG, "process intent, data = " + data);
                // Deep links that start with this prefix have it removed, and the rest is sent to
                // JS as a URL. For example, the prefix followed by ?id=5 becomes ?id=5. VIEW data
                // without the prefix is ignored.
                String act = "zepp://ixroria/startapp/act";
                if (data.startsWith(act)) {
                    String url = data.replaceFirst(act, "");
                    LogUtil.d(TAG, "process intent, open url = " + url);
                    RNBridgeManagerModule.getInstance().emitHandleOpenUrl(url);
                }
            } else if ("com.ixbetia.bristol.receivedlcpushmsg".equalsIgnoreCase(intent.getAction())) {
                // The payload is a serialized PushMessage. Top-10 is checked before game room and
                // recap, and a type that matches none of them emits nothing.
                Object o = intent.getExtras().getSerializable("lcpush_message_data");
                if (o != null) {
                    PushMessage pushMessage = (PushMessage) o;
                    if (NotificationUtils.shouldGoToTop10(pushMessage.getType())) {
                        RNBridgeManagerModule.getInstance().emitGoToTop10(pushMessage);
                    } else if (NotificationUtils.gotoGameRoom(pushMessage.getType())) {
                        RNBridgeManagerModule.getInstance().emitGoToGameRoom(pushMessage.getTeamId(), pushMessage.getGameId());
                    } else if (NotificationUtils.gotoRecap(pushMessage.getType())) {
                        RNBridgeManagerModule.getInstance().emitGoToGameRecap(pushMessage.getTeamId(), pushMessage.getGameId());
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestory()");
        super.onDestroy();
        sActivity = null;
        // Unsubscribing stops bus events from touching this activity's dialog after it is
        // destroyed.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // Also releases the bridge module's state and unregisters the transient chat message
        // handlers.
        RNBridgeManagerModule.getInstance().onDestory();
        MessageHandlerRegister.getInstance().unregisterTransientMessageHandlers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePickerModule imagePickerModule = App.getImagePickerPackage().getModuleInstance();
        LogUtil.d(TAG, requestCode + " === requestCode ,,, resultCode === " + resultCode + " ,,, intent data === " + data);
        // Results that are not RESULT_OK are dropped for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        // Camera and library picks go through CropImageActivity first, and its REQUEST_CROP_IMAGE
        // result is handed to the picker module. Codes 101 and 102 are gallery picks and 100 is a
        // taken photo; each is posted on EventBus as a SendEvent.
        if (requestCode == ImagePickerModule.REQUEST_LAUNCH_CAMERA) {
            Uri captureUri = imagePickerModule.getCameraCaptureUri();
            if (captureUri != null && !TextUtils.isEmpty(captureUri.toString())) {
                startImageCrop(captureUri);
            }
        } else if (requestCode == ImagePickerModule.REQUEST_LAUNCH_IMAGE_LIBRARY) {
            startImageCrop(data.getData());
        } else if (requestCode == ImagePickerModule.REQUEST_CROP_IMAGE) {
            imagePickerModule.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 101 || requestCode == 102) {
            doGalleryRequest(requestCode, data);
        } else if (requestCode == 100) {
            EventBus.getDefault().post(new SendEvent(SendEvent.TYPE_TAKE_PHOTO, null));
        }

    }

    public void startImageCrop(Uri uri) {
        Intent intentCropFrom2PickImage = new Intent(this, CropImageActivity.class);
        // The URI travels as the uri extra. The crop screen's result returns to onActivityResult
        // under REQUEST_CROP_IMAGE.
        intentCropFrom2PickImage.putExtra("uri", uri);
        startActivityForResult(intentCropFrom2PickImage, ImagePickerModule.REQUEST_CROP_IMAGE);
    }

    public void doGalleryRequest(int requestCode, Intent data) {
        if (data != null) {
            Uri uri;
            if (requestCode == 101) {
                uri = data.getData();
            } else {
                uri = data.getData();
                // For code 102, the read and write grant bits carried by the result intent are
                // granted to this package before the path is resolved. Code 101 uses the URI as it
                // is.
                final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                grantUriPermission(getPackageName(), uri, takeFlags);
            }
            // Resolves the content URI to a local path and posts it as an image SendEvent.
            String localSelectPath = ProviderPathUtils.getPath(this, uri);
            EventBus.getDefault().post(new SendEvent(SendEvent.TYPE_IMAGE, localSelectPath));
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.d(TAG, "onNewIntent()");
        // An updater relaunch opens UpdateActivity straight away. Any other new intent is queued
        // immediately rather than after onCreate's one-second delay, and it still waits for JS
        // readiness.
        if (intent != null && intent.getBooleanExtra(Constants.PARAM_START_UPDATER, false)) {
            startUpdateActivity(intent);
        } else if (intent != null) {
            Message msg = mHandler.obtainMessage(MSG_INTENT);
            msg.obj = intent;
            mHandler.sendMessage(msg);
        }
    }

    public static Activity getActivity() {
        return sActivity;
    }

    @Override
    public void invokeDefaultOnBackPressed() {
        // Pressing back at the root sends the task to the background instead of finishing this
        // activity.
        moveTaskToBack(true);
    }

    public static int getTransition() {
        return transition;
    }

    /**
     * Created during construction on the main thread, so its messages are handled on the main
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_INTENT: {
                    // check js runtime status
                    RNBridgeManagerModule module = RNBridgeManagerModule.getInstance();
                    // If JS is not ready, any other queued message for the same intent is removed
                    // and a new one is posted one second later. Each intent therefore keeps at
                    // most one pending retry and is retried until the runtime is ready.
                    if (module.isJsRuntimeDidReady()) {
                        processIntent((Intent) msg.obj);
                    } else {
                        mHandler.removeMessages(msg.what, msg.obj);
                        Message msgNew = mHandler.obtainMessage(MSG_INTENT, msg.obj);
                        mHandler.sendMessageDelayed(msgNew, 1000);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

}
