/*
 * Tests the "SNSManager" native module through the app's React instance manager: app-installed
 * checks, WeChat login, WeChat, QQ and Weibo shares, and an SMS share. A share app counts as
 * present only after install() adds its package to the shadow package manager. Intents the module
 * starts are pulled from the shadow application's started-activity queue. WeChat's replies are
 * played back by answer(), which delivers a response to the app's callback activity. Every
 * callback appends to mResults, so each test asserts the exact order of successes and failures as
 * one list.
 */
package com.ixroria.sns;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.WritableMap;
import com.ixbetia.bristol.wechat.WXCallbackActivity;
import com.ixroria.MainActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each test starts with MainActivity set up and the started-activity queue empty.
 */
@RunWith(RobolectricTestRunner.class)
public class SNSManagerModuleTest {

    private Application mApp;
    private ReactInstanceManager mRn;
    /**
     * Callback outcomes in call order; mOk writes "ok" plus its arguments, e.g. one map holding
     * code=code1 prints "ok[{code=code1}]", while mFail writes only "fail".
     */
    private final List<String> mResults = new ArrayList<>();
    private final Callback mOk = args -> mResults.add("ok" + Arrays.toString(args));
    private final Callback mFail = args -> mResults.add("fail");

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mRn = ((ReactApplication) mApp).getReactNativeHost().getReactInstanceManager();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears whatever activity setup started, so getNextStartedActivity returns only what the
        // module itself starts.
        shadowOf(mApp).clearNextStartedActivities();
    }

    @Test
    public void installedChecksFollowTheApps() {
        // Only WeChat is installed, so the three checks must answer true, false, false.
        install("com.tencent.mm");
        for (String method : new String[]{"isWechatInstalledWithCallback", "isQQInstalledWithCallback", "isWeiBoInstalledWithCallback"}) {
            mRn.callNativeMethod("SNSManager", method, (Callback) args -> mResults.add(method + " " + args[0]));
        }
        assertEquals(Arrays.asList("isWechatInstalledWithCallback true", "isQQInstalledWithCallback false",
                "isWeiBoInstalledWithCallback false"), mResults);
    }

    @Test
    public void wechatLoginGivesTheCodeBackToJs() {
        // The call before install must fail, which gives the leading "fail".
        mRn.callNativeMethod("SNSManager", "loginToWechatWithSuccessCallback", mOk, mFail);
        install("com.tencent.mm");
        mRn.callNativeMethod("SNSManager", "loginToWechatWithSuccessCallback", mOk, mFail);
        SendAuth.Req req = new SendAuth.Req();
        // Rebuilds the login request from the extras of the intent the module started, to check
        // what it asked WeChat for.
        req.fromBundle(shadowOf(mApp).getNextStartedActivity().getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        SendAuth.Resp resp = new SendAuth.Resp();
        // The response reuses the request's transaction, as WeChat's own answer would.
        resp.transaction = req.transaction;
        resp.code = "code1";
        answer(resp);
        assertEquals(Arrays.asList("fail", "ok[{code=code1}]"), mResults);
    }

    @Test
    public void wechatSharesGoToFriendsAndMoments() {
        mRn.callNativeMethod("SNSManager", "shareToWeixinFriend", shareData(), mOk, mFail);
        install("com.tencent.mm");
        for (String method : new String[]{"shareToWeixinFriend", "shareToWeixinMoments"}) {
            mRn.callNativeMethod("SNSManager", method, shareData(), mOk, mFail);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.fromBundle(shadowOf(mApp).getNextStartedActivity().getExtras());
            mResults.add(req.scene + " " + req.message.title);
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.transaction = req.transaction;
            // The friends share is answered ERR_OK and must report "ok[{}]"; the moments share is
            // answered user-cancel and must report "fail".
            resp.errCode = method.endsWith("Friend") ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            answer(resp);
        }
        // Each share records the scene and title first, then its outcome: friends go to
        // WXSceneSession and moments to WXSceneTimeline, both titled "Match".
        assertEquals(Arrays.asList("fail", SendMessageToWX.Req.WXSceneSession + " Match", "ok[{}]",
                SendMessageToWX.Req.WXSceneTimeline + " Match", "fail"), mResults);
    }

    @Test
    public void qqAndWeiboSharesHandTheDataToTheirApps() {
        mRn.callNativeMethod("SNSManager", "shareToQQFriends", shareData(), mOk, mFail);
        mRn.callNativeMethod("SNSManager", "shareToSinaWeibo", shareData(), mOk, mFail);
        install("com.tencent.mobileqq");
        install("com.sina.weibo");
        mRn.callNativeMethod("SNSManager", "shareToSinaWeibo", shareData(), mOk, mFail);
        // The Weibo intent is taken right after its call, before the QQ call can start another
        // activity.
        Intent weibo = shadowOf(mApp).getNextStartedActivity();
        mRn.callNativeMethod("SNSManager", "shareToQQFriends", shareData(), mOk, mFail);
        // QQ and Weibo need no reply: both fail before install and succeed once their apps are
        // present.
        assertEquals(Arrays.asList("fail", "fail", "ok[{}]", "ok[{}]"), mResults);
        assertEquals("com.sina.weibo", weibo.getPackage());
        assertEquals("Match Won 3:1 http://x/1", weibo.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToContactsOpensTheSmsComposer() {
        WritableMap map = Arguments.createMap();
        map.putString("description", "Hi");
        map.putString("link", "http://x/1");
        mRn.callNativeMethod("SNSManager", "shareToContacts", map, mOk, mFail);
        Intent sms = shadowOf(mApp).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        // The body is description and link joined by a space.
        assertEquals("Hi http://x/1", sms.getStringExtra("sms_body"));
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // second share must report "fail".
        shadowOf(mApp).checkActivities(true);
        mRn.callNativeMethod("SNSManager", "shareToContacts", map, mOk, mFail);
        assertEquals(Arrays.asList("ok[{}]", "fail"), mResults);
    }

    /**
     * Both package-name fields are filled so lookups by package find the app.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    /**
     * A new map for each call, so no call reuses a map an earlier call was given.
     */
    private static WritableMap shareData() {
        WritableMap map = Arguments.createMap();
        map.putString("title", "Match");
        map.putString("description", "Won 3:1");
        map.putString("webpage", "http://x/1");
        return map;
    }

    /**
     * WeChat's part: its answer is sent to the app's wxapi.WXEntryActivity.
     */
    private void answer(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = mApp.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // The wrapper reports WeChat's package name, so the message is sent as coming from WeChat.
        MMessageActV2.send(new ContextWrapper(mApp) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The intent MMessageActV2 started is taken from the queue and given the wx_token_key
        // extra before delivery.
        Intent intent = shadowOf(mApp).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // The intent must resolve to an activity alias whose target is WXCallbackActivity.
        assertEquals(WXCallbackActivity.class.getName(), mApp.getPackageManager().resolveActivity(intent, 0).activityInfo.targetActivity);
        // create() runs onCreate with this intent, which is where the stored callbacks are
        // expected to fire.
        Robolectric.buildActivity(WXCallbackActivity.class, intent).create();
    }
}
