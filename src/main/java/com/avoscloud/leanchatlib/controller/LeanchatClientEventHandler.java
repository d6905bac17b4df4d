package com.avoscloud.leanchatlib.controller;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMClientEventHandler;
import com.ixroria.util.LogUtil;

/**
 * Hears whether the IM connection is up, from client opens and the SDK's connection events, and
 * logs it; nothing in the app reads the state.
 */
public class LeanchatClientEventHandler extends AVIMClientEventHandler {
  private String TAG = LeanchatClientEventHandler.class.getSimpleName();

  private static LeanchatClientEventHandler sInstance;

  public static synchronized LeanchatClientEventHandler getInstance() {
    if (sInstance == null) {
      sInstance = new LeanchatClientEventHandler();
    }
    return sInstance;
  }

  private LeanchatClientEventHandler() {
  }

  public void setConnectAndNotify(boolean isConnect) {
    LogUtil.d(TAG, "connect === " + isConnect);
  }

  @Override
  public void onConnectionPaused(AVIMClient client) {
    setConnectAndNotify(false);
  }

  @Override
  public void onConnectionResume(AVIMClient client) {
    setConnectAndNotify(true);
  }

  @Override
  public void onClientOffline(AVIMClient client, int code) {
    setConnectAndNotify(false);
  }
}
