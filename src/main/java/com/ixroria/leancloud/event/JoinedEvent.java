/*
 * Holds one public conversation id field, set directly after construction.
 */
package com.ixroria.leancloud.event;

public class JoinedEvent {
    public String conversationId;
}
