/*
 * Video message declared under type code -4. It adds two longs, errorId and a client-side creation
 * time, and each has its own getter and setter.
 */
package com.ixroria.leancloud.entity;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.im.v2.AVIMMessageType;
import com.avos.avoscloud.im.v2.messages.AVIMVideoMessage;

import java.io.IOException;

/**
 * 视频消息
 */
@AVIMMessageType(
        type = -4
)
public class KTVideoMessage extends AVIMVideoMessage {
    long errorId;
    /**
     * Stays 0 until setClientCreatedTime is called.
     */
    long mClientCreatedTime;
    public KTVideoMessage() {
    }

    public KTVideoMessage(String localPath) throws IOException {
        super(localPath);
    }

    public KTVideoMessage(AVFile file) {
        super(file);
    }

    public long getErrorId() {
        return errorId;
    }

    public void setErrorId(long errorId) {
        this.errorId = errorId;
    }

    public long getClientCreatedTime() {
        return mClientCreatedTime;
    }

    public void setClientCreatedTime(long clientCreatedTime) {
        this.mClientCreatedTime = clientCreatedTime;
    }
}
