/*
 * Keeps one ChatManager per IM client id, opens clients, and maps conversation ids to the client
 * that owns them. putChatManager stores a new manager as soon as it starts opening it. The open
 * callback updates the opened set and posts an IMClientEvent. On failure it removes the manager
 * and sends message 1, carrying the client id, conversation id and callback, to a background
 * handler after 2000 ms. Conversation ids registered with putConversationId resolve to userId plus
 * the conversation id for game or host rooms, and to userId alone otherwise, so setUserInfo must
 * set the user id first.
 */
package com.avoscloud.leanchatlib.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;
import com.avos.avoscloud.im.v2.AVIMConversationQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avoscloud.leanchatlib.model.Room;
import com.avoscloud.leanchatlib.utils.ThirdPartUserUtils;
import com.ixroria.App;
import com.ixroria.leancloud.ReOpenAVClientCallback;
import com.ixroria.leancloud.event.IMClientEvent;
import com.ixroria.leancloud.util.LCHandler;
import com.ixroria.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ChatManagerWrapper {
  private String TAG = ChatManagerWrapper.class.getSimpleName();

  private static ChatManagerWrapper sInstance;

  public static ChatManagerWrapper getInstance() {
    if (sInstance == null) {
      sInstance = new ChatManagerWrapper();
    }
    return sInstance;
  }

  /**
   * Runs on the HandlerThread started in the constructor; putChatManager sends it what 2 with an
   * opened conversation and what 1 after a failed open.
   */
  private Handler mHandler;

  private ConcurrentHashMap<String, ChatManager> mChatManagers = new ConcurrentHashMap<>();
  /**
   * Maps a conversation id to its flag, true for game or host rooms. Only ids put here resolve in
   * getAVClientId.
   */
  private ConcurrentHashMap<String, Boolean> mAllConversations = new ConcurrentHashMap<>();
  /**
   * Caches getAVClientId results; it is emptied whenever setUserInfo sets a user id.
   */
  private ConcurrentHashMap<String, String> mIdsCache = new ConcurrentHashMap<>();
  /**
   * Ids whose last open succeeded; they are removed on a failed open, on close, and on resume.
   */
  private Set<String> mIMClientOpened = new TreeSet();
  private String mUserId;
  private String mUserName;
  private String mUserAvatar;

  public ChatManagerWrapper() {
    HandlerThread ht = new HandlerThread("ChatManagerWrapper");
    ht.start();
    mHandler = new LCHandler(ht.getLooper());
  }

  /**
   * Null or empty ids return null without a lookup, since ConcurrentHashMap rejects a null key.
   */
  public ChatManager getChatManager(String clientId) {
    if (TextUtils.isEmpty(clientId)) {
      return null;
    }
    return mChatManagers.get(clientId);
  }

  public void putChatManager(String clientId, String conversationId) {
    putChatManager(clientId, conversationId, null);
  }

  public boolean isIMClientOpened(String clientId) {
    return mIMClientOpened.contains(clientId);
  }

  /**
   * Opens a client for the id unless one is already open; on failure a retry is scheduled.
   *
   * @param clientId
   */
  public void putChatManager(final String clientId, final String conversationId, final ReOpenAVClientCallback reCallback) {
    // A manager that exists but has a null client, as after a close, is replaced. One that is open
    // or still opening is kept, so repeated calls do not open again.
    if (mChatManagers.get(clientId) == null || mChatManagers.get(clientId).getImClient() == null) {
      ChatManager cm = new ChatManager();
      cm.setupManager(App.ctx, clientId);
      cm.openClient(new AVIMClientCallback() {
        @Override
        public void done(AVIMClient avimClient, AVIMException e) {
          if (e == null) {
            LogUtil.d(TAG, "testlcim putChatManager( ) openClient success clientId === " + clientId);
            mIMClientOpened.add(clientId);
            EventBus.getDefault().post(new IMClientEvent(clientId, true));
            if (reCallback != null) {
              reCallback.onSuccess();
            }
            // The conversation goes to the handler as what 2 only when a conversation id was
            // given.
            if (conversationId != null) {
              AVIMConversation avimConversation = avimClient.getConversation(conversationId);
              Message msg = mHandler.obtainMessage(2);
              msg.obj = avimConversation;
              mHandler.sendMessage(msg);
            }

          } else {
            mIMClientOpened.remove(clientId);
            EventBus.getDefault().post(new IMClientEvent(clientId, false));
            if (reCallback != null) {
              reCallback.onFail();
            }
            e.printStackTrace();
            LogUtil.d(TAG, clientId + " = clientId, testlcim, putChatManager( ) openClient faill!!! " + e.getMessage());
            // Removed so that a later putChatManager for this id finds no manager and opens a new
            // one.
            mChatManagers.remove(clientId);
            Message msg = mHandler.obtainMessage(1);
            LCHandler.AVClientMsgObject avClientMsgObject = new LCHandler.AVClientMsgObject();
            avClientMsgObject.mClientId = clientId;
            avClientMsgObject.mConversationId = conversationId;
            avClientMsgObject.mReCallback = reCallback;
            msg.obj = avClientMsgObject;
            mHandler.sendMessageDelayed(msg, 2000L);
          }

        }
      });
      // Stored right after opening starts, so calls made while the open is pending see it and do
      // not open a second client.
      mChatManagers.put(clientId, cm);
    }
  }

  public void putChatManagerByRoomId(String roomId) {
    // Example: user "u1" and room "r9" give client id "u1r9"; resumeAVClients later splits "r9"
    // back out.
    putChatManager(mUserId + roomId, roomId);
  }

  /**
   * Registers the typed-message handler, the client event handler and the signature factory
   * globally with the SDK.
   */
  public void init(Context context) {
    AVIMMessageManager.registerMessageHandler(AVIMTypedMessage.class, new MessageHandler(context));
    AVIMClient.setClientEventHandler(LeanchatClientEventHandler.getInstance());
    AVIMClient.setSignatureFactory(new SignatureFactory());
  }

  /**
   * An empty argument keeps the previous value. A new user id clears the id cache, because the
   * cached client ids embed the old one.
   */
  public void setUserInfo(String userId, String userName, String userAvatar) {
    if (!TextUtils.isEmpty(userId)) {
      mUserId = userId;
      mIdsCache.clear();
    }
    if (!TextUtils.isEmpty(userName)) {
      mUserName = userName;
    }
    if (!TextUtils.isEmpty(userAvatar)) {
      mUserAvatar = userAvatar;
    }
  }

  public String getUserId() {
    return mUserId;
  }

  public String getUserName() {
    // When unset, the name is fetched from ThirdPartUserUtils and stored; an empty result is
    // fetched again on the next call.
    if (TextUtils.isEmpty(mUserName)) {
      mUserName = ThirdPartUserUtils.getInstance().getUserName(mUserId);
    }
    return mUserName;
  }

  public String getUserAvatar() {
    if (TextUtils.isEmpty(mUserAvatar)) {
      mUserAvatar = ThirdPartUserUtils.getInstance().getUserAvatar(mUserId);
    }
    return mUserAvatar;
  }

  public void setConversationEventHandler(AVIMConversationEventHandler eventHandler) {
    AVIMMessageManager.setConversationEventHandler(eventHandler);
  }

  /**
   * A missing manager starts an open, and the conversation is then read from a client that may not
   * be connected yet. Empty ids give null.
   */
  public AVIMConversation getConversation(String avClientId, String conversationId) {
    AVIMConversation conversation = null;
    if (!TextUtils.isEmpty(avClientId) && !TextUtils.isEmpty(conversationId)) {
      ChatManager cm = getChatManager(avClientId);
      if (cm == null) {
        putChatManager(avClientId, conversationId);
      }
      cm = getChatManager(avClientId);
      if (cm != null && cm.getImClient() != null) {
        conversation = cm.getImClient().getConversation(conversationId);
      }
      LogUtil.d(TAG, avClientId+" ,,, getConversation() === " + conversation);
    } else {
      conversation = null;
    }
    return conversation;
  }

  /**
   * Gathers the rooms of every manager's table in map iteration order, with no sorting or removal
   * of duplicates.
   */
  public List<Room> findRecentRooms() {
    List<Room> rooms = new ArrayList<>();
    Set<String> keys = mChatManagers.keySet();
    for (String key : keys) {
      ChatManager cm = mChatManagers.get(key);
      if (cm != null) {
        rooms.addAll(cm.findRecentRooms());
      }
    }
    return rooms;
  }

  public RoomsTable getRoomsTable(String avClientId) {
    ChatManager cm = mChatManagers.get(avClientId);
    return cm != null ? cm.getRoomsTable() : null;
  }

  public void clearUnread(String avClientId, String conversationId) {
    RoomsTable rt = getRoomsTable(avClientId);
    if (rt != null) {
      rt.clearUnread(conversationId);
    }
  }

  public List<AVIMConversationQuery> getConversationQueries() {
    List<AVIMConversationQuery> result = new ArrayList();
    Set<String> keys = mChatManagers.keySet();
    for (String key : keys) {
      ChatManager cm = mChatManagers.get(key);
      if (cm != null) {
        AVIMConversationQuery query = cm.getConversationQuery();
        if (query != null) {
          result.add(query);
        }
      }
    }
    return result;
  }

  /**
   * An id leaves mIMClientOpened only when its close callback runs. Managers stay in the map with
   * a null client, so putChatManager will reopen them.
   */
  public void closeWithCallback() {
    Set<String> keys = mChatManagers.keySet();
    for (final String key : keys) {
      ChatManager cm = mChatManagers.get(key);
      LogUtil.d(TAG, "closeWithCallback()  clientId === " + key);
      if (cm != null) {
        cm.closeWithCallback(new AVIMClientCallback() {
          @Override
          public void done(AVIMClient avimClient, AVIMException e) {
            mIMClientOpened.remove(key);
          }
        });
      }
    }
  }

  /**
   * Drops and reopens every manager. A key that starts with the user id and is longer than it
   * counts as a per-room client, and its suffix becomes the conversation id: "u1r9" gives "r9",
   * while "u1" gives none. Does nothing until a user id is set.
   */
  public void resumeAVClients() {
    if (!TextUtils.isEmpty(mUserId)) {
      // A copy of the keys: a key put back while walking the live map can be met again, forever.
      Set<String> keys = new TreeSet<>(mChatManagers.keySet());
      for (String key : keys) {
        LogUtil.d(TAG, "resumeAVClients() av client id = " + key);
        mChatManagers.remove(key);
        mIMClientOpened.remove(key);
        String convId = null;
        if (key.startsWith(mUserId) && key.length() > mUserId.length()) {
          convId = key.substring(mUserId.length());
        }
        putChatManager(key, convId);
      }
    }

  }

  /**
   * 记录群的conversationId
   *
   * @param conversationId
   */
  public void putConversationId(String conversationId, boolean isGameOrHost) {
    mAllConversations.put(conversationId, isGameOrHost);
  }

  public boolean containsConversationId(String conversationId) {
    return mAllConversations.containsKey(conversationId);
  }

  /**
   * An unregistered id is not a team room; a registered one is a team room when its flag is false.
   */
  public boolean isTeamRoom(String conversationId) {
    return containsConversationId(conversationId) ? !(mAllConversations.get(conversationId)) : false;
  }

  /**
   * A true flag maps to userId plus conversationId and false to userId alone. The first result is
   * cached until setUserInfo sets a user id, so later changes to the flag are not seen.
   * Unregistered ids return null.
   */
  public String getAVClientId(String conversationId) {
    String avClientId = null;
    if (mIdsCache.containsKey(conversationId)) {
      avClientId = mIdsCache.get(conversationId);
    } else if (mAllConversations.containsKey(conversationId)) {
      boolean isGameOrHost = mAllConversations.get(conversationId);
      // Example: with user "u1" and conversation "c5", a true flag gives "u1c5" and a false flag
      // gives "u1".
      if (isGameOrHost) {
        avClientId = mUserId + conversationId;
        mIdsCache.put(conversationId, avClientId);
      } else {
        avClientId = mUserId;
        mIdsCache.put(conversationId, avClientId);
      }
    }
    return avClientId;
  }

  /**
   * Returns null when the conversation is unregistered or no manager exists for its client id.
   */
  public Room getRoomByConversationId(String conversationId) {
    String avClientId = getAVClientId(conversationId);
    if (avClientId != null) {
      RoomsTable rt = getRoomsTable(avClientId);
      if (rt != null) {
        return rt.getRoom(conversationId);
      }
    }
    return null;
  }

  /**
   * Drops pending handler messages, including scheduled reopen attempts, but leaves the handler
   * thread running.
   */
  public void removeCallbacksAndMessages() {
    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
    }
  }
}
