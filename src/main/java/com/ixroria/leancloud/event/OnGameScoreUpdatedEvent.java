/*
 * Pairs a game room id with the score message for that room; both public fields are set by the
 * constructor.
 */
package com.ixroria.leancloud.event;

import com.ixroria.leancloud.entity.KTScoreMessage;

public class OnGameScoreUpdatedEvent {
    public String mGameRoomId;
    public KTScoreMessage mKTScoreMessage;

    public OnGameScoreUpdatedEvent(String gameRoomId, KTScoreMessage msg) {
        this.mGameRoomId = gameRoomId;
        this.mKTScoreMessage = msg;
    }
}
