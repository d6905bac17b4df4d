/*
 * Application entry point that sets up process-wide services before any activity runs: a
 * connectivity receiver, first-install and version-change checks, a background task that warms the
 * proxy and copies assets, the DAO session, chat user and message types, the image loader, the
 * chat manager and the update helper. It also hosts the React Native runtime with a fixed package
 * list. Static accessors (ctx, getDaoSession, getImagePickerPackage) are filled during startup, so
 * other classes should read them only after onCreate or React package creation has run. Order in
 * onCreate matters: ctx is set first because later steps and the background task read it.
 */
package com.ixroria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.multidex.MultiDexApplication;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;
import com.avoscloud.leanchatlib.controller.ConversationEventHandler;
import com.avoscloud.leanchatlib.utils.ThirdPartUserUtils;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.github.alinz.reactnativewebviewbridge.WebViewBridgePackage;
import com.github.yamill.orientation.OrientationPackage;
import com.i18n.reactnativei18n.ReactNativeI18n;
import com.ixroria.data.IxroRiaOpenHelper;
import com.ixroria.data.dao.DaoMaster;
import com.ixroria.data.dao.DaoSession;
import com.ixroria.imagepicker.ImagePickerPackage;
import com.ixroria.leancloud.IMViewPackage;
import com.ixroria.leancloud.entity.KTAudioMessage;
import com.ixroria.leancloud.entity.KTImageMessage;
import com.ixroria.leancloud.entity.KTScoreMessage;
import com.ixroria.leancloud.entity.KTSystemMessage;
import com.ixroria.leancloud.entity.KTTextMessage;
import com.ixroria.leancloud.entity.KTVideoMessage;
import com.ixroria.leancloud.entity.KTVideoTagMessage;
import com.ixroria.leancloud.entity.ZTUser;
import com.ixroria.util.AssetsFilesMd5;
import com.ixroria.util.FileUtil;
import com.ixroria.util.LogUtil;
import com.ixroria.util.PreferenceUtils;
import com.ixroria.util.ZTUserProvider;
import com.ixroria.video.proxy.ProxyMananger;
import com.kevinejohn.RNMixpanel.RNMixpanel;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.rt2zz.reactnativecontacts.ReactNativeContacts;
import com.ixbetia.updatehelper.UpdateHelper;

import java.util.Arrays;
import java.util.List;

public class App extends MultiDexApplication implements ReactApplication {

    private String TAG = App.class.getSimpleName();
    /**
     * Set at the start of onCreate and never cleared; it is null only before the application has
     * been created.
     */
    public static App ctx;
    public static boolean debug = false;

    /**
     * Filled by initDatabase during onCreate; getDaoSession returns null if called earlier.
     */
    private static DaoSession sDaoSession;

    /**
     * Assigned inside getPackages, so getImagePickerPackage returns null until the React host has
     * built its package list.
     */
    private static ImagePickerPackage sImagePickerPackage;

    public static ImagePickerPackage getImagePickerPackage(){
        return sImagePickerPackage;
    }

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected boolean getUseDeveloperSupport() {
            // Returning false means the bundled JavaScript is used instead of a development
            // server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // A fresh instance is stored on every call, so the static accessor always refers to
            // the instance in the most recent package list.
            sImagePickerPackage = new ImagePickerPackage();
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new OrientationPackage(),
                    sImagePickerPackage,
                    new KTReactPackage(),
                    new IMViewPackage(),
                    new ReactNativeI18n(),
                    new RNMixpanel(),
                    new RNDeviceInfo(),
                    new WebViewBridgePackage(),
                    new ReactNativeContacts()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public static void initImageLoader(Context context) {
        // Uses three worker threads at below-normal priority. LIFO ordering serves the most
        // recently queued image first, and only one size per image URI is kept in the memory
        // cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before everything else, because the background task and initImageLoader read
        // this static field.
        ctx = this;
        // The receiver field is initialised when the object is constructed, so it is already
        // non-null here even though it is declared further down.
        registerReceivers();
        checkFirstInstall();
        checkAppVersion();
        prepareOnBackground();
        initDatabase();

        // Makes the AV SDK create users as ZTUser, and registers each custom message class so that
        // incoming messages of those types map to them. This is done before initChatManager runs.
        AVUser.alwaysUseSubUserClass(ZTUser.class);
        AVIMMessageManager.registerAVIMMessageType(KTScoreMessage.class);
        AVIMMessageManager.registerAVIMMessageType(KTVideoTagMessage.class);
        AVIMMessageManager.registerAVIMMessageType(KTSystemMessage.class);
        AVIMMessageManager.registerAVIMMessageType(KTTextMessage.class);
        AVIMMessageManager.registerAVIMMessageType(KTAudioMessage.class);
        AVIMMessageManager.registerAVIMMessageType(KTVideoMessage.class);
        AVIMMessageManager.registerAVIMMessageType(KTImageMessage.class);
        initImageLoader(ctx);
        initBaiduMap();
        ThirdPartUserUtils.setThirdPartUserProvider(new ZTUserProvider());
        initChatManager();
        initCheckAppUpdate();
    }

    private void initCheckAppUpdate() {
        UpdateHelper.getInstance().initUpdateHelper(this);
    }

    private void prepareOnBackground() {
        // Runs off the main thread so proxy start-up and asset copying do not hold up app launch.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                ProxyMananger.getInstance(ctx).getProxy();
                // Copies assets into the resources directory incrementally, guided by a map of
                // asset MD5 values. This runs after onNewVersoin's synchronous file deletion has
                // already finished.
                FileUtil.incrementCopyAssets(AssetsFilesMd5.getMap(), FileUtil.getIxroRiaResourcesPath());
                return 0;
            }

            @Override
            protected void onPostExecute(Integer result) {
            }
        }.execute();
    }

    private void initChatManager() {
        ChatManagerWrapper chatManager = ChatManagerWrapper.getInstance();
        chatManager.init(this);
        chatManager.setConversationEventHandler(ConversationEventHandler.getInstance());
    }

    private void initDatabase() {
        // Opens or creates IxroRia.db. getWritableDatabase runs on the main thread here, so any
        // schema upgrade in the open helper delays startup.
        DaoMaster.OpenHelper helper = new IxroRiaOpenHelper(this, "IxroRia.db", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        sDaoSession = daoMaster.newSession();
    }

    private void initBaiduMap() {
    }

    public static DaoSession getDaoSession() {
        return sDaoSession;
    }

    private boolean checkFirstInstall() {
        boolean isFirstInstall = false;
        // The preference flag is cleared before onFirstInstall runs, so the hook does not repeat
        // on a later launch.
        if (PreferenceUtils.getInstance().isFirstInstall()) {
            PreferenceUtils.getInstance().setFirstInstallFalse();
            onFirstInstall();
            isFirstInstall = true;
        }
        return isFirstInstall;
    }

    private void checkAppVersion() {
        // The current version code is stored before the hook runs, so files are deleted once per
        // version change.
        if (PreferenceUtils.getInstance().isNewVersion()) {
            PreferenceUtils.getInstance().setVersionCode();
            onNewVersoin();
        }
    }

    public void onFirstInstall() {

    }

    public void onNewVersoin() {
        FileUtil.deleteFilesOnNewVersionInstalled();
    }

    private void registerReceivers() {
        registerReceiver(mNetworkStateChangedReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private BroadcastReceiver mNetworkStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the NetworkInfo extra from the broadcast. CONNECTED resumes the chat clients
            // and DISCONNECTED clears pending chat callbacks; other states, such as connecting,
            // change nothing.
            NetworkInfo intentNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            LogUtil.d(TAG, "NetworkInfo state = " + intentNetworkInfo.getState());
            if (intentNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                ChatManagerWrapper.getInstance().resumeAVClients();
            } else if (intentNetworkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                ChatManagerWrapper.getInstance().removeCallbacksAndMessages();
            }
        }
    };
}
