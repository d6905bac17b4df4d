/*
 * Wraps a received video tag message; MessageHandlerRegister posts it on the EventBus.
 */
package com.ixroria.leancloud.event;

import com.ixroria.leancloud.entity.KTVideoTagMessage;

public class VideoTagReceivedEvent {
    public KTVideoTagMessage msg;

    public VideoTagReceivedEvent(KTVideoTagMessage msg) {
        this.msg = msg;
    }
}
