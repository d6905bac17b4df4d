/*
 * Holds the AVIMConversation that changed as an event payload, set once by the constructor.
 */
package com.avoscloud.leanchatlib.event;

import com.avos.avoscloud.im.v2.AVIMConversation;

public class ConversationChangeEvent {
  private AVIMConversation conv;
  public ConversationChangeEvent(AVIMConversation conv){
    this.conv=conv;
  }
}
