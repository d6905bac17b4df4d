/*
 * Immutable per-clip record. Only videoPath has a getter; the captions, goal flag and players are
 * read through package-private fields. The players list is stored as passed rather than copied, so
 * later changes the caller makes to that list are seen here.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;

/**
 * One clip of a collection with its caption texts. players may be empty.
 */
public final class CollectionSubVideoInfo {
    final String videoPath;
    final String tagMessage;
    final String gameTime;
    final String hostScore;
    final String guestScore;
    final boolean isGoal;
    final ArrayList<NameAvatarPair> players;

    public CollectionSubVideoInfo(
            String videoPath,
            String tagMessage,
            String gameTime,
            String hostScore,
            String guestScore,
            boolean isGoal,
            ArrayList<NameAvatarPair> players) {
        this.videoPath = videoPath;
        this.tagMessage = tagMessage;
        this.gameTime = gameTime;
        this.hostScore = hostScore;
        this.guestScore = guestScore;
        this.isGoal = isGoal;
        this.players = players;
    }

    public String getVideoPath() {
        return videoPath;
    }
}
