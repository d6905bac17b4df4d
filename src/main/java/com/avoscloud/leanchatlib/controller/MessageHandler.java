package com.avoscloud.leanchatlib.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avoscloud.leanchatlib.event.ImTypeMessageEvent;
import com.avoscloud.leanchatlib.utils.NotificationUtils;
import com.ixroria.MainActivity;
import com.ixroria.data.DBManager;
import com.ixroria.leancloud.entity.KTSystemMessage;
import com.ixroria.leancloud.util.IMUtils;
import com.ixroria.util.LogUtil;

import de.greenrobot.event.EventBus;

/**
 * Receives every typed message of every open client: keeps the room and its unread count in the
 * receiving client's rooms table, posts ImTypeMessageEvent, and shows a notification unless the
 * conversation is on screen.
 */
public class MessageHandler extends AVIMTypedMessageHandler<AVIMTypedMessage> {
  private String TAG = MessageHandler.class.getSimpleName();

  private Context mContext;

  public MessageHandler(Context context) {
    mContext = context.getApplicationContext();
  }

  @Override
  public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
    if (message == null || conversation == null || !IMUtils.isAVIMTypedMessageSupported(message)) {
      return;
    }
    String conversationId = conversation.getConversationId();
    LogUtil.d(TAG, client.getClientId() + " received message in " + conversationId);
    boolean isTransient = IMUtils.isTransientMessage(message);
    if (!isTransient) {
      RoomsTable roomsTable = ChatManagerWrapper.getInstance().getRoomsTable(client.getClientId());
      if (roomsTable != null) {
        roomsTable.insertRoom(conversationId);
        roomsTable.increaseUnreadCount(conversationId);
      }
    }
    EventBus.getDefault().post(new ImTypeMessageEvent(message, conversation));
    if (!isTransient && NotificationUtils.isShowNotification(conversationId)) {
      sendNotification(message, conversationId);
    }
  }

  /**
   * The notification opens MainActivity with the conversation id, and for a system message the
   * message itself, which MainActivity routes by its type.
   */
  private void sendNotification(AVIMTypedMessage message, String conversationId) {
    Intent intent = new Intent(mContext, MainActivity.class);
    intent.setAction("com.ixbetia.bristol.receivedimmsg");
    intent.putExtra("conversationId", conversationId);
    int type = 0;
    if (message instanceof KTSystemMessage) {
      intent.putExtra("systemPushMessage", (KTSystemMessage) message);
      type = ((KTSystemMessage) message).getType();
    }
    String title = IMUtils.getSimpleUserInfo(message).getUserName();
    if (TextUtils.isEmpty(title)) {
      title = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
    }
    NotificationUtils.showNotification(mContext, title, IMUtils.getMsgContentForShow(message), intent,
        DBManager.getInstance().queryConversationId(conversationId), type);
  }
}
