package com.avoscloud.leanchatlib.event;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;

/**
 * A typed message received in a conversation, posted by MessageHandler.
 */
public class ImTypeMessageEvent {
  public AVIMTypedMessage message;
  public AVIMConversation conversation;

  public ImTypeMessageEvent(AVIMTypedMessage message, AVIMConversation conversation) {
    this.message = message;
    this.conversation = conversation;
  }
}
