// Stands in for LeanCloud's IM image message (com.avos.avoscloud.im.v2.messages.AVIMImageMessage).
package com.avos.avoscloud.im.v2.messages;

import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.im.v2.AVIMMessageType;

import java.io.IOException;

@AVIMMessageType(type = -2)
public class AVIMImageMessage extends AVIMFileMessage {
    public AVIMImageMessage() {
    }

    public AVIMImageMessage(String localPath) throws IOException {
        super(localPath);
    }

    public AVIMImageMessage(AVFile file) {
        super(file);
    }
}
