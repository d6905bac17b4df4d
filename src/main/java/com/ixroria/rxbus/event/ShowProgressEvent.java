package com.ixroria.rxbus.event;

/**
 * 显示Progress的Event
 */
public class ShowProgressEvent {
}
