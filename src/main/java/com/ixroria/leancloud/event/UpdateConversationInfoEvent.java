/*
 * Carries one IM message in a public field, set by the single constructor.
 */
package com.ixroria.leancloud.event;

import com.avos.avoscloud.im.v2.AVIMMessage;

/**
 * 更新会话信息
 */

public class UpdateConversationInfoEvent {
    public AVIMMessage mMessage;

    public UpdateConversationInfoEvent(AVIMMessage message) {
        this.mMessage = message;
    }
}
