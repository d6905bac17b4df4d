package com.avoscloud.leanchatlib.controller;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;
import com.avoscloud.leanchatlib.event.ConversationChangeEvent;
import com.ixroria.util.LogUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Posts ConversationChangeEvent when members join, leave, are kicked or invited.
 */
public class ConversationEventHandler extends AVIMConversationEventHandler {
  private String TAG = ConversationEventHandler.class.getSimpleName();

  private static ConversationEventHandler sInstance;

  public static synchronized ConversationEventHandler getInstance() {
    if (sInstance == null) {
      sInstance = new ConversationEventHandler();
    }
    return sInstance;
  }

  private ConversationEventHandler() {
  }

  @Override
  public void onMemberLeft(AVIMClient client, AVIMConversation conversation, List<String> members, String kickedBy) {
    LogUtil.d(TAG, "onMemberLeft " + members);
    EventBus.getDefault().post(new ConversationChangeEvent(conversation));
  }

  @Override
  public void onMemberJoined(AVIMClient client, AVIMConversation conversation, List<String> members, String invitedBy) {
    LogUtil.d(TAG, "onMemberJoined " + members);
    EventBus.getDefault().post(new ConversationChangeEvent(conversation));
  }

  @Override
  public void onKicked(AVIMClient client, AVIMConversation conversation, String kickedBy) {
    LogUtil.d(TAG, "onKicked by " + kickedBy);
    EventBus.getDefault().post(new ConversationChangeEvent(conversation));
  }

  @Override
  public void onInvited(AVIMClient client, AVIMConversation conversation, String operator) {
    LogUtil.d(TAG, "onInvited by " + operator);
    EventBus.getDefault().post(new ConversationChangeEvent(conversation));
  }
}
