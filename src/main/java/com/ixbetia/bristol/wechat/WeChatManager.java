/*
 * Sends WeChat login and share requests and routes each answer back to its caller. Every request
 * gets a transaction string made of a prefix plus the current time. send stores the caller's
 * callback under that string in a static map before calling sendReq. onResp, reached through
 * handleIntent when WeChat returns to the app, removes that callback and answers it. A request
 * WeChat refuses is removed again and failed at once, so each callback is answered at most once.
 */
package com.ixbetia.bristol.wechat;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixbetia.bristol.model.SocialInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat sign-in and sharing over the WeChat OpenSDK. Each request is sent to the WeChat app and
 * its callback waits, keyed by the request's transaction, until WeChat answers through
 * WXCallbackActivity (the app's wxapi.WXEntryActivity).
 */
public class WeChatManager {

    private static String TAG = WeChatManager.class.getSimpleName();
    /**
     * Edge length in pixels of the square share thumbnail.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * Maps a transaction to its callback, which is a WechatSSoResultCallback or a
     * WechatShareResultCallback. Entries leave only in onResp or after a refused send, and every
     * access holds the map's lock.
     */
    private static final Map<String, Object> sPending = new HashMap<>();

    private static IWXAPI getApi(Context context, SocialInfo info) {
        // A new api object is created and registered on each call; nothing is cached between
        // requests.
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), info.WECHAT_APP_ID, false);
        api.registerApp(info.WECHAT_APP_ID);
        return api;
    }

    public static void login(Context context, SocialInfo info, WechatSSoResultCallback callback) {
        IWXAPI api = getApi(context, info);
        if (!api.isWXAppInstalled()) {
            callback.onFailure(new Exception("WeChat is not installed"));
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = info.WeChatScope;
        req.state = "login";
        // The transaction is time-based, so the answer finds this request's callback in the
        // pending map.
        req.transaction = "login" + System.currentTimeMillis();
        send(api, req.transaction, req, callback);
    }

    public static void shareToWechat(WechatShareResultCallback callback, Context context, Map<String, String> datas) {
        share(callback, context, datas, SendMessageToWX.Req.WXSceneSession);
    }

    public static void shareToMoment(WechatShareResultCallback callback, Context context, Map<String, String> datas) {
        share(callback, context, datas, SendMessageToWX.Req.WXSceneTimeline);
    }

    private static void share(WechatShareResultCallback callback, Context context, Map<String, String> datas, int scene) {
        IWXAPI api = getApi(context, new SocialInfo());
        if (!api.isWXAppInstalled()) {
            callback.onFailure(new Exception("WeChat is not installed"));
            return;
        }
        WXMediaMessage msg = new WXMediaMessage();
        String webpage = datas.get("webpage");
        // A webpage makes a link share titled and described by the map; without one, the
        // description is sent as plain text.
        if (webpage != null) {
            msg.mediaObject = new WXWebpageObject(webpage);
        } else {
            msg.mediaObject = new WXTextObject(datas.get("description"));
        }
        msg.title = datas.get("title");
        msg.description = datas.get("description");
        // A file that is given and decodable is scaled to 150 by 150 whatever its aspect ratio. A
        // missing or unreadable file just leaves out the thumbnail.
        Bitmap thumb = datas.get("file") != null ? BitmapFactory.decodeFile(datas.get("file")) : null;
        if (thumb != null) {
            msg.setThumbImage(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        req.scene = scene;
        req.transaction = "share" + System.currentTimeMillis();
        send(api, req.transaction, req, callback);
    }

    private static void send(IWXAPI api, String transaction, BaseReq req, Object callback) {
        synchronized (sPending) {
            // Stored before sendReq, so the callback is already registered when an answer for it
            // comes in.
            sPending.put(transaction, callback);
        }
        // false means the request was not handed over, so the entry is removed and the caller is
        // failed right away.
        if (!api.sendReq(req)) {
            synchronized (sPending) {
                sPending.remove(transaction);
            }
            Exception e = new Exception("WeChat did not take the request");
            if (callback instanceof WechatSSoResultCallback) {
                ((WechatSSoResultCallback) callback).onFailure(e);
            } else {
                ((WechatShareResultCallback) callback).onFailure(e);
            }
        }
    }

    /**
     * Reads WeChat's answer from the intent WXCallbackActivity received.
     */
    static boolean handleIntent(Context context, Intent intent, IWXAPIEventHandler handler) {
        return getApi(context, new SocialInfo()).handleIntent(intent, handler);
    }

    /**
     * Hands WeChat's answer to the callback of the request it answers.
     */
    static void onResp(BaseResp resp) {
        Object callback;
        synchronized (sPending) {
            // The entry is removed rather than read, so a repeated answer for the same transaction
            // finds nothing and reaches no callback.
            callback = sPending.remove(resp.transaction);
        }
        Log.d(TAG, "onResp " + resp.transaction + " errCode " + resp.errCode + " " + callback);
        // An unknown transaction leaves callback null, and then no branch below runs; only the log
        // line is written.
        Exception error = new Exception("WeChat error " + resp.errCode + ": " + resp.errStr);
        if (callback instanceof WechatSSoResultCallback) {
            WechatSSoResultCallback sso = (WechatSSoResultCallback) callback;
            // Login success needs both an OK code and an auth response that carries the code. An
            // OK code on any other response type counts as failure.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp instanceof SendAuth.Resp) {
                sso.onGetCodeSuccess(((SendAuth.Resp) resp).code);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                sso.onCancel();
            } else {
                sso.onFailure(error);
            }
        } else if (callback instanceof WechatShareResultCallback) {
            WechatShareResultCallback share = (WechatShareResultCallback) callback;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                share.onSuccess();
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                share.onCancel();
            } else {
                share.onFailure(error);
            }
        }
    }
}
