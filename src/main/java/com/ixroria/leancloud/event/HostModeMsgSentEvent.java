/*
 * Plain holder pairing a game id with a typed message, filled in directly.
 */
package com.ixroria.leancloud.event;

import com.avos.avoscloud.im.v2.AVIMTypedMessage;

public class HostModeMsgSentEvent {
    public String gameId;
    public AVIMTypedMessage msg;
}
