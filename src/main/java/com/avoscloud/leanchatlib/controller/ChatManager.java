/*
 * Holds one IM client for one client id, together with that id's rooms table. setupManager must
 * run first: it stores the id and opens the table, and openClient throws IllegalStateException
 * without it. openClient reports the connection result to LeanchatClientEventHandler before
 * forwarding it to the caller's callback. closeWithCallback starts the close and drops the client
 * reference without waiting.
 */
package com.avoscloud.leanchatlib.controller;

import android.content.Context;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avoscloud.leanchatlib.model.Room;
import com.avoscloud.leanchatlib.utils.LogUtils;
import com.ixroria.util.LogUtil;

import java.util.List;

public class ChatManager {
  private String TAG = ChatManager.class.getSimpleName();
  private String mAVClientId;
  private RoomsTable roomsTable;

  /**
   * Null until openClient runs, and null again right after closeWithCallback; ChatManagerWrapper
   * treats a null client as a manager that needs reopening.
   */
  private volatile AVIMClient imClient;

  protected ChatManager() {
  }

  public void setupManager(Context context, String avClientId) {
    mAVClientId = avClientId;
    roomsTable = RoomsTable.getInstanceByUserId(context.getApplicationContext(), avClientId);
  }

  protected RoomsTable getRoomsTable() {
    return roomsTable;
  }

  public AVIMClient getImClient() {
    return imClient;
  }

  /**
   * 建立连接
   */
  public void openClient(final AVIMClientCallback callback) {
    if (mAVClientId == null) {
      throw new IllegalStateException("openClient() please call setupManager() first");
    }

    // Assigned before open completes, so getImClient returns non-null while the connection is
    // pending and also after it fails.
    imClient = AVIMClient.getInstance(mAVClientId);
    LogUtil.d(TAG, "openClient( ) avClient === " + imClient);
    if (imClient != null) {
      imClient.open(new AVIMClientCallback() {
        @Override
        public void done(AVIMClient avimClient, AVIMException e) {
          if (e != null) {
            LeanchatClientEventHandler.getInstance().setConnectAndNotify(false);
          } else {
            LeanchatClientEventHandler.getInstance().setConnectAndNotify(true);
          }
          if (callback != null) {
            callback.done(avimClient, e);
          }
        }
      });
    }
  }

  /**
   * 断开连接
   */
  public void closeWithCallback(final AVIMClientCallback callback) {
    LogUtil.d(TAG, mAVClientId + " === clientId, closeWithCallback imClient === " + imClient);
    if (imClient != null) {
      imClient.close(new AVIMClientCallback() {
        @Override
        public void done(AVIMClient avimClient, AVIMException e) {
          if (e != null) {
            LogUtils.logException(e);
          }
          if (callback != null) {
            callback.done(avimClient, e);
          }
        }
      });
    }
    // Cleared at once rather than in the callback, so getImClient reports null immediately after
    // this call.
    imClient = null;
  }

  public AVIMConversationQuery getConversationQuery() {
    AVIMConversationQuery conversationsQuery = null;
    if (imClient != null) {
      conversationsQuery = imClient.getQuery();
    } else {
      LogUtil.d(TAG, "getConversationQuery imClient === " + imClient);
    }
    return conversationsQuery;
  }

  /**
   * Reads the rooms table set by setupManager; calling this before setupManager throws
   * NullPointerException.
   */
  public List<Room> findRecentRooms() {
    return getRoomsTable().selectRooms();
  }

}
