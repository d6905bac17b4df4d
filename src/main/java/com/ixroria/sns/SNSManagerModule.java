/*
 * Bridges React Native JavaScript to social features: checks whether WeChat, Weibo and QQ are
 * installed, runs WeChat login that returns an authorization code, shares to WeChat, Moments, QQ,
 * Weibo and SMS, and logs in an AVUser from third-party auth data. Each share method turns its
 * ReadableMap into a flat string map with getShareData and hands it to the SNSManager singleton.
 * The outcome reaches JS through invokeResult, which sends an empty map to the success or the fail
 * callback. Failures, WeChat login results and invokeJsSuccess also post a HideProgressEvent on
 * RxBus. State shared across calls is the logging share callback, one OkHttpClient and the user
 * held in mUser.
 */
package com.ixroria.sns;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.okhttp.OkHttpClient;
import com.avos.avoscloud.okhttp.Request;
import com.avos.avoscloud.okhttp.Response;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.ixroria.App;
import com.ixroria.rxbus.RxBus;
import com.ixroria.rxbus.event.HideProgressEvent;
import com.ixroria.util.AppUtils;
import com.ixbetia.bristol.SNSManager;
import com.ixbetia.bristol.model.SocialUser;
import com.ixbetia.bristol.wechat.WechatShareResultCallback;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 分享封装
 */
public class SNSManagerModule extends ReactContextBaseJavaModule {
    /**
     * JavaScript finds this module under this name, which getName returns.
     */
    private final String NAME = "SNSManager";

    // 用户信息
    private final String USER_NAME = "name";
    /**
     * Together with USER_NAME, these are the keys of the user map invokeJsSuccess sends to JS;
     * LeanCloudUser.type has no key here.
     */
    private final String TOKEN = "sessionToken";
    private final String AVATAR = "avatar";
    private final String GENDER = "gender";
    private final String ID = "id";

    /**
     * Only logs share outcomes; shareResult calls it before reporting to JS, so one instance
     * serves every WeChat and Moments share.
     */
    WechatShareResultCallback mWechatShareResultCallback;
    /**
     * A single client that every downloadFile call reuses.
     */
    OkHttpClient httpClient;

    /**
     * The React application context, passed to SNSManager for WeChat login and sharing.
     */
    private Context mContext;
    private final String TAG = getClass().getCanonicalName();

    public SNSManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mWechatShareResultCallback = new WechatShareResultCallback() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "onSuccess");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel");
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure");
            }
        };

        httpClient = new OkHttpClient();
        mContext = reactContext;
    }

    /**
     * Return the native module name.
     */
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void isWechatInstalledWithCallback(Callback callback) {
        // The check goes by Android package name, and JS receives one boolean argument.
        boolean result = AppUtils.existPackage(App.ctx, "com.tencent.mm");
        callback.invoke(result);
    }

    /**
     * 同 isWechatInstalledWithCallback
     */
    @ReactMethod
    public void isWechatInstalledWithCallback_ForceQueryForiOS(Callback callback) {
        isWechatInstalledWithCallback(callback);
    }

    @ReactMethod
    public void isWeiBoInstalledWithCallback(Callback callback) {
        // Same check as for WeChat, applied to the Weibo package.
        boolean result = AppUtils.existPackage(App.ctx, "com.sina.weibo");
        callback.invoke(result);
    }

    @ReactMethod
    public void isQQInstalledWithCallback(Callback callback) {
        boolean result = AppUtils.existPackage(App.ctx, "com.tencent.mobileqq");
        callback.invoke(result);
    }


    /**
     * Holds the signed-in user: initLeanCloudUser fills it and invokeJsSuccess sends it to JS,
     * while type stays on the Java side.
     */
    class LeanCloudUser {
        public String userName;
        public String sessionToken;
        public String avatar;
        public String id;
        public int gender;
        public int type;
    }

    /**
     * 登录微信,返回授权 code
     */
    @ReactMethod
    public void loginToWechatWithSuccessCallback(final Callback callback, final Callback
            failCallback) {
        // The overrides below can run after this method returns, which is why both JS callbacks
        // are captured as final.
        SNSManager.getInstance().loginWeChat(mContext, new SNSManager.WechatSSoCallback() {
            @Override
            public void onGetCode(String code) {
                try {
                    // Progress is hidden before the code goes to JS, which gets a map such as
                    // {code: "abc"} for code "abc"; if building or delivering it throws,
                    // failCallback runs and a second HideProgressEvent is posted.
                    RxBus.getInstance().send(new HideProgressEvent());
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putString("code", code);
                    if (callback != null) {
                        callback.invoke(writableMap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    invokeJsFail(failCallback);
                }
            }

            @Override
            public void onFailure() {
                // A HideProgressEvent is posted here and again inside invokeJsFail.
                RxBus.getInstance().send(new HideProgressEvent());
                invokeJsFail(failCallback);
            }
        });
    }

    /**
     * QQ登录
     */
    @ReactMethod
    public void loginToQQWithSuccessCallback(final Callback successCallback,
                                             final Callback failCallback) {

    }

    /**
     * 微博登录
     */
    @ReactMethod
    public void loginToWeiboWithSuccessCallback(final Callback successCallback,
                                                final Callback failCallback) {

    }

    /**
     * 分享到微信
     */
    @ReactMethod
    public void shareToWeixinFriend(ReadableMap map, final Callback successCallback,
                                    final Callback failCallback) {
        // Type 2 keeps the image URL under the key imageurl.
        final Map<String, String> data = getShareData(map, 2);
        // The share finishes asynchronously, and shareResult forwards success, failure or cancel
        // to JS.
        SNSManager.getInstance().shareToWechat(shareResult(successCallback, failCallback), mContext, data);
    }

    /**
     * 分享到微信朋友圈
     */
    @ReactMethod
    public void shareToWeixinMoments(ReadableMap map, final Callback success, final Callback
            fail) {
        final Map<String, String> data = getShareData(map, 2);
        // Same flow as a friend share, but SNSManager posts to Moments.
        SNSManager.getInstance().shareToMoment(shareResult(success, fail), mContext, data);
    }

    /**
     * 直接发短信
     */
    @ReactMethod
    public void shareToContacts(ReadableMap map, final Callback success,
                                final Callback fail) {
        map.getString("title");
        String description = map.getString("description");
        String link = map.getString("link");
        // Opens the messaging app through the sms: scheme with the sms_body extra prefilled:
        // description "Join us" and link "L" give the body "Join us L". The title is read but does
        // not go into the message, and NEW_TASK lets the intent start outside an activity's task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("sms:"));
        intent.putExtra("sms_body", description + " " + link);
        // Success here means the composer opened, not that a message was sent; when no app handles
        // the intent, JS gets the failure callback.
        try {
            getCurrentActivity().startActivity(intent);
            invokeResult(true, success, fail);
        } catch (ActivityNotFoundException e) {
            invokeResult(false, success, fail);
        }
    }

    /**
     * 数据映射
     *
     * @param socialType 2 微信, 1 微博, 3 QQ
     */
    private Map<String, String> getShareData(ReadableMap map, int socialType) {
        // Only keys present in the JS map are copied, so an absent key never becomes a null entry,
        // and every value is read as a string.
        Map<String, String> data = new HashMap<String, String>();
        if (map.hasKey("title")) {
            data.put("title", map.getString("title"));
        }

        if (map.hasKey("description")) {
            data.put("description", map.getString("description"));
        }

        if (map.hasKey("webpage")) {
            data.put("webpage", map.getString("webpage"));
        }

        // Example: {title: "T", imageurl: "U"} with type 3 yields {title=T, imageUrl=U}, and with
        // type 2 the key stays imageurl. Type 1 and every other value take the same imageUrl key.
        if (map.hasKey("imageurl")) {
            String keyType;
            if (socialType == 2) {
                keyType = "imageurl";
            } else if (socialType == 1) {
                keyType = "imageUrl";
            } else {
                keyType = "imageUrl";
            }

            data.put(keyType, map.getString("imageurl"));
        }

        if (map.hasKey("file")) {
            data.put("file", map.getString("file"));
        }

        return data;
    }

    /**
     * 分享到QQ好友
     */
    @ReactMethod
    public void shareToQQFriends(ReadableMap map, final Callback success, final Callback fail) {
        Map<String, String> data = getShareData(map, 3);
        // QQ sharing is given the current Activity rather than the stored context; completion
        // reports success, while error and cancel both report failure.
        SNSManager.getInstance().shareToQQ(getCurrentActivity(), data, new IUiListener() {
            @Override
            public void onComplete(Object o) {
                invokeResult(true, success, fail);
            }

            @Override
            public void onError(UiError uiError) {
                invokeResult(false, success, fail);
            }

            @Override
            public void onCancel() {
                invokeResult(false, success, fail);
            }
        });
    }

    /**
     * 分享到新浪微博
     */
    @ReactMethod
    public void shareToSinaWeibo(ReadableMap map, final Callback success,
                                 final Callback fail) {

        // shareToWeibo returns a boolean at once, so the JS callback fires from that value and not
        // from a listener.
        invokeResult(SNSManager.getInstance().shareToWeibo(getCurrentActivity(), getShareData(map,
                1)), success, fail);
    }

    /**
     * 登陆
     */
    public void loginWithAuthData(Map<String, Object> userInfo, final LogInCallback<AVUser>
            callback) {
        // Lacks @ReactMethod, so only Java callers reach it; it delegates with AVUser as the user
        // class.
        loginWithAuthData(AVUser.class, userInfo, callback);
    }

    public <T extends AVUser> void loginWithAuthData(Class<T> clazz, Map<String, Object> userInfo,
                                                     LogInCallback<T> callback) {
        // Reads four entries from userInfo: a missing key passes null, and a value that is not a
        // String throws ClassCastException here.
        final AVUser.AVThirdPartyUserAuth auth = new AVUser.AVThirdPartyUserAuth((String) userInfo
                .get("access_token"), (String) userInfo.get("expires_at"), (String) userInfo.get
                ("snsType"), (String) userInfo.get("userId"));
        // The logged-in user or the error arrives through callback, typed as the requested
        // subclass.
        AVUser.loginWithAuthData(clazz, auth, callback);
    }

    /**
     * A share's outcome for JS, after the shared log callback.
     */
    private WechatShareResultCallback shareResult(final Callback success, final Callback fail) {
        return new WechatShareResultCallback() {
            @Override
            public void onSuccess() {
                // Each outcome is logged first and then reported to JS, and a cancel is reported
                // as a failure.
                mWechatShareResultCallback.onSuccess();
                invokeResult(true, success, fail);
            }

            @Override
            public void onFailure(Exception e) {
                mWechatShareResultCallback.onFailure(e);
                invokeResult(false, success, fail);
            }

            @Override
            public void onCancel() {
                mWechatShareResultCallback.onCancel();
                invokeResult(false, success, fail);
            }
        };
    }

    /**
     * On success JS gets an empty map and, unlike the failure path, no HideProgressEvent is
     * posted; a null success callback is skipped.
     */
    private void invokeResult(boolean ok, Callback success, Callback fail) {
        if (!ok) {
            invokeJsFail(fail);
        } else if (success != null) {
            success.invoke(Arguments.createMap());
        }
    }

    private void invokeJsFail(final Callback callback) {
        // The HideProgressEvent is posted even when callback is null.
        if (callback != null) {
            callback.invoke(Arguments.createMap());
        }
        RxBus.getInstance().send(new HideProgressEvent());
    }

    /**
     * Reads mUser, so initLeanCloudUser must run first, or these field reads throw
     * NullPointerException.
     */
    private void invokeJsSuccess(Callback callback) {
        WritableMap map = Arguments.createMap();
        map.putString(TOKEN, mUser.sessionToken);
        map.putString(USER_NAME, mUser.userName);
        map.putString(AVATAR, mUser.avatar);
        map.putString(ID, mUser.id);
        map.putInt(GENDER, mUser.gender);
        if (callback != null) {
            callback.invoke(map);
        }
        RxBus.getInstance().send(new HideProgressEvent());
    }

    private LeanCloudUser mUser;

    private void initLeanCloudUser(SocialUser info, AVUser user) {
        // Each call replaces mUser: avatar, gender, id and type come from the social profile, and
        // the session token comes from the AVUser.
        mUser = new LeanCloudUser();
        mUser.avatar = info.avatar;
        mUser.gender = info.gender;
        mUser.id = info.openId;
        mUser.sessionToken = user.getSessionToken();
        mUser.type = info.type;
    }

    /**
     * Result hooks for downloadFile, called on an OkHttp worker thread.
     */
    interface DownloadListener {
        void onSuccess(byte[] data);

        void onFail();
    }

    private void downloadFile(String url, final DownloadListener listener) {
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the request off the calling thread, so both overrides below run on an
        // OkHttp worker thread.
        httpClient.newCall(request).enqueue(new com.avos.avoscloud.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                if (listener != null) {
                    listener.onFail();
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only status 200 reaches onSuccess, with the whole body read into memory; any
                // other status calls neither listener method.
                if (response.code() == 200) {
                    byte[] avatarBytes = response.body().bytes();
                    if (listener != null) {
                        listener.onSuccess(avatarBytes);
                    }
                }
            }
        });
    }
}
