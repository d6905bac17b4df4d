/*
 * Keeps one process-wide HttpProxyCacheServer with a 1 GiB cache limit, created by the first
 * getInstance call.
 */
package com.ixroria.video.proxy;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

public class ProxyMananger {

    private static ProxyMananger sInstance;
    private static boolean sInited = false;

    private HttpProxyCacheServer mProxy;

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static ProxyMananger getInstance(Context context){
        if(sInstance == null){
            sInstance = new ProxyMananger(context);
            sInited = true;
        }
        return sInstance;
    }

    /**
     * Turns true once getInstance has built the instance; calling the public constructor directly
     * leaves it false.
     */
    public static boolean isInited(){
        return sInited;
    }

    public ProxyMananger(Context context){
        mProxy = new HttpProxyCacheServer.Builder (context)
                .maxCacheSize(1024 * 1024 * 1024)
                .build();
    }

    public HttpProxyCacheServer getProxy(){
        return mProxy;
    }
}
