/*
 * Immutable wrapper pairing a CollectionSubVideoInfo with the game facts shown beside it; only the
 * clip has a getter, while the flags and names are read as package-private fields.
 */
package com.ixbetia.platform.ixroria;

/**
 * One clip of a personal highlight collection and the game it comes from.
 */
public final class PersonalHighlightVideoInfo {
    /**
     * Both flags are stored as passed; nothing here checks them against the other fields.
     */
    final boolean isLocalVideo;
    final boolean isValidScore;
    final String gameTime;
    final String hostTeamName;
    final String guestTeamName;
    final CollectionSubVideoInfo video;

    public PersonalHighlightVideoInfo(
            boolean isLocalVideo,
            boolean isValidScore,
            String gameTime,
            String hostTeamName,
            String guestTeamName,
            CollectionSubVideoInfo video) {
        this.isLocalVideo = isLocalVideo;
        this.isValidScore = isValidScore;
        this.gameTime = gameTime;
        this.hostTeamName = hostTeamName;
        this.guestTeamName = guestTeamName;
        this.video = video;
    }

    public CollectionSubVideoInfo getVideo() {
        return video;
    }
}
