/*
 * Exposes one lazily created shared instance that passes login and sharing requests on to the
 * WeChat, QQ and Weibo helpers. Login builds a fresh SocialInfo, calls WeChatManager.login, and
 * turns its three outcomes into the simpler two-method callback. The share methods forward their
 * arguments unchanged and return whatever the helper returns.
 */
package com.ixbetia.bristol;

import android.content.Context;
import android.util.Log;

import com.ixbetia.bristol.model.SocialInfo;
import com.ixbetia.bristol.qq.TencentQQManager;
import com.ixbetia.bristol.wechat.WeChatManager;
import com.ixbetia.bristol.wechat.WechatSSoResultCallback;
import com.ixbetia.bristol.wechat.WechatShareResultCallback;
import com.tencent.tauth.IUiListener;

import java.util.Map;

public class SNSManager{

    private final String TAG = getClass().getCanonicalName();

    public interface WechatSSoCallback{
        void onGetCode(String code);
        void onFailure();
    }

    /**
     * The JVM initializes Holder, and so builds the single manager, only on the first getInstance
     * call, and class initialization runs once even across threads.
     */
    private static class Holder{
        public static SNSManager manager = new SNSManager();
    }

    public static SNSManager getInstance(){
        return Holder.manager;
    }

    public void loginWeChat(Context context,final WechatSSoCallback callback){
        SocialInfo info = new SocialInfo();
        WeChatManager.login(context, info, new WechatSSoResultCallback() {
            @Override
            public void onGetCodeSuccess(String code) {
                Log.d(TAG, "onGetCodeSuccess " + code);
                // The callback may be null, in which case the result is only logged.
                if (callback != null) {
                    callback.onGetCode(code);
                }
            }

            @Override
            public void onFailure(Exception e) {
                Log.d(TAG, "onFailure " + e.getMessage());
                if (callback != null) {
                    callback.onFailure();
                }
            }

            // A user cancel reaches the caller as onFailure, so callers cannot tell a cancel from
            // an error.
            @Override
            public void onCancel() {
                Log.d(TAG, "onCancel");
                if (callback != null) {
                    callback.onFailure();
                }
            }
        });
    }

    public void shareToWechat(WechatShareResultCallback callback,Context context,Map<String,String> datas){
        WeChatManager.shareToWechat(callback,context,datas);
    }

    public void shareToMoment(WechatShareResultCallback callback,Context context,Map<String,String> datas){
        WeChatManager.shareToMoment(callback,context,datas);
    }

    public void shareToQQ(Context context,Map<String,String> datas,IUiListener listener){
        TencentQQManager.shareToQQ(context, datas, listener);
    }

    public boolean shareToWeibo(Context context,Map<String,String> datas){
        return SinaWeiboManager.shareTo(context,datas);
    }

}
