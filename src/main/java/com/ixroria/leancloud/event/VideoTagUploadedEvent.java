/*
 * Wraps one video tag message in a public field that the constructor sets.
 */
package com.ixroria.leancloud.event;

import com.ixroria.leancloud.entity.KTVideoTagMessage;

public class VideoTagUploadedEvent {
    public KTVideoTagMessage msg;

    public VideoTagUploadedEvent(KTVideoTagMessage msg) {
        this.msg = msg;
    }

}
