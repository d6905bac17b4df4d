package com.avoscloud.leanchatlib.event;

import com.avos.avoscloud.im.v2.AVIMMessage;

/**
 * Asks the chat of the message's conversation to send a failed message again.
 */
public class ImTypeMessageResendEvent {
  public AVIMMessage message;

  public ImTypeMessageResendEvent(AVIMMessage message) {
    this.message = message;
  }
}
