package com.avoscloud.leanchatlib.event;

/**
 * Text the user sends from the input bar whose tag is given. Not an InputBottomBarEvent, so it
 * never reaches the bar-action subscribers.
 */
public class InputBottomBarTextEvent {
  public String sendContent;
  public Object tag;

  public InputBottomBarTextEvent(String sendContent, Object tag) {
    this.sendContent = sendContent;
    this.tag = tag;
  }
}
