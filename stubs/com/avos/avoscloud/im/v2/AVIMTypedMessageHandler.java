// Stands in for LeanCloud's IM message handler (com.avos.avoscloud.im.v2.AVIMTypedMessageHandler), registered with AVIMMessageManager.
package com.avos.avoscloud.im.v2;

public class AVIMTypedMessageHandler<T extends AVIMTypedMessage> {
    public void onMessage(T message, AVIMConversation conversation, AVIMClient client) {
    }
}
