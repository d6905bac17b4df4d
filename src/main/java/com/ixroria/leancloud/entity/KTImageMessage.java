/*
 * Image message declared under type code -2, with an errorId field that the app sets and reads.
 */
package com.ixroria.leancloud.entity;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.im.v2.AVIMMessageType;
import com.avos.avoscloud.im.v2.messages.AVIMImageMessage;

import java.io.IOException;

/**
 * 图像消息
 */
@AVIMMessageType(
        type = -2
)
public class KTImageMessage extends AVIMImageMessage {

    /**
     * Has no AVIMMessageField annotation, unlike the attrs maps in the typed messages.
     */
    long errorId;

    public KTImageMessage() {
    }

    public KTImageMessage(String localPath) throws IOException {
        super(localPath);
    }

    public KTImageMessage(AVFile file) {
        super(file);
    }

    public long getErrorId() {
        return errorId;
    }

    public void setErrorId(long errorId) {
        this.errorId = errorId;
    }
}
