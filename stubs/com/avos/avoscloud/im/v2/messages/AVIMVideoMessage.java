// Stands in for LeanCloud's IM video message (com.avos.avoscloud.im.v2.messages.AVIMVideoMessage).
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.im.v2.AVIMMessageType;

import java.io.IOException;

@AVIMMessageType(type = -4)
public class AVIMVideoMessage extends AVIMFileMessage {
    public AVIMVideoMessage() {
    }

    public AVIMVideoMessage(String localPath) throws IOException {
        super(localPath);
        putDuration();
    }

    public AVIMVideoMessage(AVFile file) {
        super(file);
        putDuration();
    }

    public double getDuration() {
        Object duration = getFileMetaData() == null ? null : getFileMetaData().get("duration");
        return duration instanceof Number ? ((Number) duration).doubleValue() : 0;
    }
}
