/*
 * Carries the conversation id of a finished game; MessageHandlerRegister posts it on EventBus.
 */
package com.ixroria.leancloud.event;

public class GameOverEvent {
    public String mGameConversationId;
    public GameOverEvent(String gameConversationId) {
        mGameConversationId = gameConversationId;
    }
}
