/*
 * Holds a conversation id and a message from it; both are public fields filled in by the only
 * constructor.
 */
package com.ixroria.leancloud.event;

import com.avos.avoscloud.im.v2.AVIMMessage;

public class ScrollToBottomEvent {
    public String mConversationId;
    public AVIMMessage mAvimMessage;

    public ScrollToBottomEvent(String conversationId, AVIMMessage avimMessage) {
        this.mConversationId = conversationId;
        this.mAvimMessage = avimMessage;
    }
}
