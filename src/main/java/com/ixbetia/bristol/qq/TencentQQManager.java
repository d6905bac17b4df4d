/*
 * Shares a web page to QQ through the Tencent SDK, reusing one lazily created Tencent client.
 */
package com.ixbetia.bristol.qq;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.Map;

public class TencentQQManager {

    /**
     * Created on the first share with the context and app ID given then; later calls reuse it
     * whatever context they pass.
     */
    private static Tencent sTencent;

    private static Tencent getInstance(Context context, String appId){
        if(sTencent == null){
            sTencent = Tencent.createInstance(appId, context);
        }
        return sTencent;
    }

    /**
     * Share results are received but ignored when the caller gives no listener.
     */
    private static IUiListener sShareListener = new IUiListener(){

        @Override
        public void onComplete(Object o) {
        }

        @Override
        public void onError(UiError uiError) {
        }

        @Override
        public void onCancel() {
        }
    };


    public static void shareToQQ(Context context,Map<String,String> datas,IUiListener listener){
        // Does nothing unless the context is an Activity, because the SDK share call below needs
        // one; no listener fires in that case.
        if(context != null && context instanceof Activity){
            Bundle params = new Bundle();
            // The datas keys webpage, title, description, imageUrl and appName fill the request;
            // datas must not be null, and a missing key stores null.
            params.putInt("req_type", 1);
            params.putString("targetUrl", datas.get("webpage"));
            params.putString("title", datas.get("title"));
            params.putString("summary", datas.get("description"));
            params.putString("imageUrl", datas.get("imageUrl"));
            params.putString("appName", datas.get("appName"));
            Tencent tencent = getInstance(context, "YOUR_QQ_APP_ID");
            tencent.shareToQQ((Activity) context, params, listener != null ? listener : sShareListener);
        }
    }

}
