// Stands in for LeanCloud's IM audio message (com.avos.avoscloud.im.v2.messages.AVIMAudioMessage).
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.im.v2.AVIMMessageType;

import java.io.IOException;

@AVIMMessageType(type = -3)
public class AVIMAudioMessage extends AVIMFileMessage {
    public AVIMAudioMessage() {
    }

    public AVIMAudioMessage(String localPath) throws IOException {
        super(localPath);
        putDuration();
    }

    public AVIMAudioMessage(AVFile file) {
        super(file);
        putDuration();
    }

    public double getDuration() {
        Object duration = getFileMetaData() == null ? null : getFileMetaData().get("duration");
        return duration instanceof Number ? ((Number) duration).doubleValue() : 0;
    }
}
