/*
 * Audio message declared under type code -3, with an errorId field that the app sets and reads.
 */
package com.ixroria.leancloud.entity;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.im.v2.AVIMMessageType;
import com.avos.avoscloud.im.v2.messages.AVIMAudioMessage;

import java.io.IOException;

/**
 * 自定义音频消息
 */
@AVIMMessageType(
        type = -3
)
public class KTAudioMessage extends AVIMAudioMessage {

    /**
     * Has no AVIMMessageField annotation, unlike the attrs maps in the typed messages.
     */
    long errorId;

    public KTAudioMessage() {
    }

    public KTAudioMessage(String localPath) throws IOException {
        super(localPath);
    }

    public KTAudioMessage(AVFile file) {
        super(file);
    }

    public long getErrorId() {
        return errorId;
    }

    public void setErrorId(long errorId) {
        this.errorId = errorId;
    }
}
