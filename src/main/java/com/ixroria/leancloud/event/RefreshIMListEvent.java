/*
 * Bundles an AVIMMessage with its conversation id and an int hash code, all set once through the
 * constructor and kept in public fields.
 */
package com.ixroria.leancloud.event;

import com.avos.avoscloud.im.v2.AVIMMessage;

public class RefreshIMListEvent {
    public AVIMMessage mAVIMMessage;
    public String mConversationId;
    public int mHashCode;

    public RefreshIMListEvent(AVIMMessage msg, String conversationId, int hashCode) {
        mAVIMMessage = msg;
        mConversationId = conversationId;
        mHashCode = hashCode;
    }
}
