/*
 * Holds one room's conversation id and unread count as read from a rooms table. getConversation
 * resolves the live conversation on every call through ChatManagerWrapper: it first maps the id to
 * its client id, then asks that client, so the room never stores a conversation object.
 */
package com.avoscloud.leanchatlib.model;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avoscloud.leanchatlib.controller.ChatManagerWrapper;

import java.util.List;

/**
 * One row of a client's rooms table: a conversation and its local unread count.
 */
public class Room {
  private String conversationId;
  private int unreadCount;

  public Room(String conversationId, int unreadCount) {
    this.conversationId = conversationId;
    this.unreadCount = unreadCount;
  }

  public String getConversationId() {
    return conversationId;
  }

  public int getUnreadCount() {
    return unreadCount;
  }

  /**
   * The conversation through the client this conversation is registered under; null when the id
   * is not registered or no client is held.
   */
  public AVIMConversation getConversation() {
    ChatManagerWrapper cmw = ChatManagerWrapper.getInstance();
    return cmw.getConversation(cmw.getAVClientId(conversationId), conversationId);
  }

  /**
   * Callback for lookups that yield many rooms; ConversationManager always passes the list with a
   * null exception.
   */
  public interface MultiRoomsCallback {
    void done(List<Room> roomList, AVException exception);
  }
}
