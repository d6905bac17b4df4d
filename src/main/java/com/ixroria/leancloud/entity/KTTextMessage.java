/*
 * Text message declared under type code -1, with an errorId field that the app sets and reads.
 */
package com.ixroria.leancloud.entity;

import com.avos.avoscloud.im.v2.AVIMMessageType;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

/**
 * 文本消息
 */
@AVIMMessageType(
        type = -1
)
public class KTTextMessage extends AVIMTextMessage {

    long errorId;

    public long getErrorId() {
        return errorId;
    }

    public void setErrorId(long errorId) {
        this.errorId = errorId;
    }
}
