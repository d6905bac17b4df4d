/*
 * Keeps one process-wide HttpProxyCacheServer, built from the Context of the first getInstance
 * call; later calls return that same instance and ignore the Context they pass.
 */
package com.brentvatne.react;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

public class ProxyMananger {
  private static ProxyMananger sInstance;
  private HttpProxyCacheServer mProxy;

  public static ProxyMananger getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new ProxyMananger(context);
    }
    return sInstance;
  }

  public ProxyMananger(Context context) {
    this.mProxy = new HttpProxyCacheServer(context);
  }

  public HttpProxyCacheServer getProxy() {
    return this.mProxy;
  }
}
