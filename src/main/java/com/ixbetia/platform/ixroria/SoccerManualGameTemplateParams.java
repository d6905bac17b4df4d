/*
 * Parameter set for CollectionMaker.makeSoccerManualGameCollection. It holds both teams as
 * NameAvatarPair, their scores, the game time, location and caption as strings, a list of
 * CollectionSubVideoInfo clips and a CollectionAudioInfo for background music. The constructor
 * stores every argument unchanged, and the getters return the same references.
 */
package com.ixbetia.platform.ixroria;

import java.util.ArrayList;

@SuppressWarnings("ALL")
public final class SoccerManualGameTemplateParams {

    public SoccerManualGameTemplateParams(
            NameAvatarPair hostTeamInfo,
            NameAvatarPair guestTeamInfo,
            String hostScore,
            String guestScore,
            String gameTime,
            String gameLocation,
            String caption,
            ArrayList<CollectionSubVideoInfo> subVideos,
            CollectionAudioInfo backgroundMusic) {
        this.hostTeamInfo = hostTeamInfo;
        this.guestTeamInfo = guestTeamInfo;
        this.hostScore = hostScore;
        this.guestScore = guestScore;
        this.gameTime = gameTime;
        this.gameLocation = gameLocation;
        this.caption = caption;
        // The list is stored as the same reference, not copied, so later edits by the caller show
        // up here.
        this.subVideos = subVideos;
        this.backgroundMusic = backgroundMusic;
    }

    public NameAvatarPair getHostTeamInfo() {
        return hostTeamInfo;
    }

    public NameAvatarPair getGuestTeamInfo() {
        return guestTeamInfo;
    }

    public String getHostScore() {
        return hostScore;
    }

    public String getGuestScore() {
        return guestScore;
    }

    public String getGameTime() {
        return gameTime;
    }

    public String getGameLocation() {
        return gameLocation;
    }

    public String getCaption() {
        return caption;
    }

    /**
     * Returns the stored list itself; final fixes only the reference, so anyone holding it can
     * still change its contents.
     */
    public ArrayList<CollectionSubVideoInfo> getSubVideos() {
        return subVideos;
    }

    public CollectionAudioInfo getBackgroundMusic() {
        return backgroundMusic;
    }

    final NameAvatarPair hostTeamInfo;

    final NameAvatarPair guestTeamInfo;

    final String hostScore;

    final String guestScore;

    final String gameTime;

    final String gameLocation;

    final String caption;

    /**
     * Package-private and final, like the other fields, so it can be read directly within the
     * package.
     */
    final ArrayList<CollectionSubVideoInfo> subVideos;

    final CollectionAudioInfo backgroundMusic;
}
