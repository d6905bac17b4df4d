package com.avoscloud.leanchatlib.event;

/**
 * An audio file recorded on the input bar whose tag is given. Not an InputBottomBarEvent, so it
 * never reaches the bar-action subscribers.
 */
public class InputBottomBarRecordEvent {
  public String audioPath;
  public Object tag;

  public InputBottomBarRecordEvent(String audioPath, Object tag) {
    this.audioPath = audioPath;
    this.tag = tag;
  }
}
